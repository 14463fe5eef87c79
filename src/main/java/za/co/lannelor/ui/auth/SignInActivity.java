/*
 * Presents the sign-in screen. It shows or hides the native, API and web login areas according to
 * a JSON list in a string resource, and it validates the username as it is typed. Username and
 * password sign-in runs through SignInHelper, and a successful result opens a terms and privacy
 * dialog. Only accepting that dialog hands the credentials and a main-screen intent to
 * SignInUtil.one().completeSignIn, while cancelling it closes the screen. The Microsoft, Apple and
 * web buttons set the inherited provider field and call the inherited doAuth, which onCreate also
 * calls once; Google goes to doGoogleSignIn.
 */
package za.co.lannelor.ui.auth;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import java.util.ArrayList;

import net.khirr.android.privacypolicy.PrivacyPolicyDialog;

import org.json.JSONArray;
import org.json.JSONException;

import za.co.lannelor.R;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.auth.GoogleAuthActivity;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.util.Const;
import za.co.lannelor.util.SignInUtil;
import za.co.lannelor.util.UIUtil;
import za.co.lannelor.util.auth.SignInHelper;
import za.co.lannelor.util.dialogs.Dialogs;

public class SignInActivity extends GoogleAuthActivity {

    /**
     * Its error text, set by onUsernameChanged, blocks onSignIn for as long as it is present.
     */
    @BindView(R.id.signInUsernameText)
    EditText usernameText;

    /**
     * Pressing done or enter in this field triggers onSignIn through onEditorAction.
     */
    @BindView(R.id.signInPasswordText)
    EditText passwordText;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the views created afterwards pick it up.
        setTheme(R.style.Theme_Lannelor);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        configureView();
        // Requests that the soft keyboard be shown when the window takes input focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Combines the plain text class with the visible-password variation, set in code once the
        // layout has been inflated and configured.
        usernameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        // doAuth runs here once per creation with whatever provider value is current, separately
        // from the calls made by the provider buttons.
        doAuth();
    }

    /**
     * Check array list types of login mechanism and enable or disable the buttons
     */
    public final void configureView() {
        // AUTH_TYPES is parsed as a JSON array of strings; for example ["native","webflow"] shows
        // the native area and the web button and hides the API area.
        String configuredLoginMechanisms = getResources().getString(R.string.AUTH_TYPES);
        ArrayList<String> loginMechanisms = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(configuredLoginMechanisms);
            for (int i = 0; i < jsonArray.length(); i++) {
                loginMechanisms.add(jsonArray.getString(i));
            }
        } catch (JSONException err) {
            // On malformed JSON, entries parsed before the error stay in the list; if none were
            // parsed, all three areas below end up hidden.
            err.printStackTrace();
        }

        if (loginMechanisms.contains("native")) {
            findViewById(R.id.nativeLogin).setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the hidden area's space in the layout, so the other
            // controls do not shift.
            findViewById(R.id.nativeLogin).setVisibility(View.INVISIBLE);
        }

        if (loginMechanisms.contains("api")) {
            findViewById(R.id.apiLogin).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.apiLogin).setVisibility(View.INVISIBLE);
        }


        if (loginMechanisms.contains("webflow")) {
            findViewById(R.id.web_sign_in_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.web_sign_in_button).setVisibility(View.INVISIBLE);
        }

    }


    @OnClick(R.id.privacy_policy)
    public void showPrivacyPolicy() {
        // The policy page opens in whichever app handles ACTION_VIEW for this URL.
        String policyUrl = getString(R.string.pref_privacy_policy_url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl));
        startActivity(browserIntent);
    }


    @OnTextChanged(R.id.signInUsernameText)
    public void onUsernameChanged(CharSequence text) {
        // Any exception while validating is swallowed, leaving the field's previous error state as
        // it was.
        try {
            // matches() requires the whole text to fit the pattern; a full match clears the error
            // with null, and anything else shows the invalid-username message.
            String usernameError = Const.PATTERN_USERNAME.matcher(text).matches() ? null : getString(R.string.validation_username_invalid);
            usernameText.setError(usernameError);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Sign in if authentication is successful.
     * Used if button is clicked or instead of button click when return/enter is pressed.
     */
    @OnClick(R.id.sign_in_button)
    public void onSignIn() {
        String email = usernameText.getText().toString();
        String password = passwordText.getText().toString();

        // The form is rejected when either field is empty or either still shows an error; for
        // example, a filled form whose username failed the pattern only gets the toast.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || !(TextUtils.isEmpty(usernameText.getError()) && TextUtils.isEmpty(passwordText.getError()))) {
            Toast.makeText(this, R.string.validation_form_enter_required, Toast.LENGTH_SHORT).show();
        } else {
            // Hides the keyboard before authenticating; getSystemService can return null, hence
            // the check.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(usernameText.getWindowToken(), 0);
            }


            // A fresh helper is made per attempt; its callback receives the AuthCredentials and
            // chooses between the policy dialog and a failure dialog.
            SignInHelper signInHelper = new SignInHelper();
            signInHelper.authenticate(email, password, this, authCredentials -> {
                // Only an authenticated result goes on, and sign-in is not completed until the
                // policy dialog is accepted.
                if (authCredentials.isAuthenticated()) {
                    askPrivacyPolicy(authCredentials, signInHelper);
                } else {
                    AlertDialog loginFailDialog = Dialogs.SignInFailWithMessageWithAction(SignInActivity.this, getString(R.string.alert_dialog_sign_in_unsuccessful), null);
                    UIUtil.showActivityDialog(loginFailDialog, SignInActivity.this);
                }
            });
        }
    }

    /**
     * Builds the terms and privacy dialog from the two URL resources plus two extra text lines;
     * completing sign-in waits on the user's choice in it.
     */
    public final void askPrivacyPolicy(AuthCredentials authCredentials, SignInHelper signInHelper) {
        String policyUrl = getString(R.string.pref_privacy_policy_url);
        String tsUrl = getString(R.string.pref_TOS_policy_url);
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(this, tsUrl, policyUrl);
        dialog.addPoliceLine("This application sends error reports, installation " +
                "and send it to a server of the https://crashlyticsreports-pa.googleapis.com company" +
                " to analyze and process it.");
        dialog.addPoliceLine("All details about the use of data are available in our " +
                "Privacy Policies," +
                " as well as all Terms of Service links below.");
        dialog.setOnClickListener(new PrivacyPolicyDialog.OnClickListener() {
            @Override
            public void onAccept(boolean isFirstTime) {
                // isFirstTime is ignored, so every acceptance completes the sign-in.
                Toast.makeText(SignInActivity.this, R.string.account_successful_signin, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(SignInActivity.this, LannelorMainActivity.class);
                intent.putExtra("flag_show_startup_load", true);
                // NEW_TASK with CLEAR_TASK starts the main screen in a fresh task, removing this
                // screen and everything beneath it from the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The intent is passed to completeSignIn instead of being started here.
                SignInUtil.one().completeSignIn(SignInActivity.this, authCredentials, intent);
            }

            @Override
            public void onCancel() {
                // Declining closes the sign-in screen without completing sign-in.
                finish();
            }
        });
        dialog.show();
    }

    /** Start the ForgotPasswordActivity */
    @OnClick(R.id.sign_in_forgot_password_button)
    public void onForgotPassword() {
        Intent intent = new Intent(SignInActivity.this, ForgotPasswordActivity.class);
        startActivity(intent);
    }


    /**
     * Open the registration screen
     */
    @OnClick(R.id.sign_in_not_registered)
    public void onRegister() {
        Intent intent = new Intent(SignInActivity.this, RegisterActivity.class);
        startActivity(intent);
    }


    @OnEditorAction(R.id.signInPasswordText)
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // With no key event, the action must be DONE to be handled; returning here also keeps the
        // null event from being dereferenced below.
        if (event == null && actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }

        // When actionId is DONE, the short-circuit skips event, which may be null; in every other
        // case event is non-null because of the check above.
        if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            onSignIn();
        }

        // Always returns false, so the action is not reported as consumed and the editor's default
        // handling still runs.
        return false;
    }

    @OnClick(R.id.google_sign_in_button)
    public void onGoogleSignIn() {
        doGoogleSignIn();
    }

    @OnClick(R.id.microsoft_sign_in_button)
    public void onMicrosoftSignIn() {
        // provider is an inherited field, and each provider button assigns it before calling
        // doAuth.
        provider = "microsoft";
        doAuth();
    }

    @OnClick(R.id.apple_sign_in_button)
    public void onAppleSignIn() {
        provider = "apple";
        doAuth();
    }

    @OnClick(R.id.web_sign_in_button)
    public void onWebSignIn() {
        provider = "lannelor";
        doAuth();
    }

}
