package za.co.lannelor.ui.auth;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import za.co.lannelor.util.api.LannelorApiUtil;
import za.co.lannelor.util.helper.LannelorWebViewActivity;

/**
 * The registration screen: the API's registration page, opened in the in-app web view. This
 * activity finishes at once, so leaving the page returns to SignInActivity, where the new account
 * signs in.
 */
public class RegisterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LannelorWebViewActivity.launchURL(LannelorApiUtil.getOAuthApiEndpoint() + "/oauth/register", this);
        finish();
    }
}
