/*
 * Lets a user ask for a new password by email. Every text change checks the field against
 * Const.PATTERN_EMAIL and sets or clears the field's error text. The reset button refuses an empty
 * or invalid field; otherwise it hides the keyboard and runs ForgotPasswordTask, which sends a GET
 * to the ForgotPassword endpoint with appId, uuid and email. On success a toast appears and
 * SignInActivity opens; on failure a dialog shows the server's error_message or a default text.
 * The cancel button just finishes.
 */
package za.co.lannelor.ui.auth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.google.gson.JsonObject;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.ui.BaseActivity;
import za.co.lannelor.util.Const;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.UIUtil;
import za.co.lannelor.util.api.LannelorApiUtil;

public class ForgotPasswordActivity extends BaseActivity {
    @BindView(R.id.forgotPasswordEmailText) EditText emailText;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The soft keyboard opens with the screen, so the email field can be typed into at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @OnClick(R.id.cancel_button)
    void onCancelActivity() {
        finish();
    }

    /**
     * Example: an untouched field has no error but is empty, so the first check blocks it; "user@"
     * shows an error after typing, so the second check blocks it.
     */
    @OnClick(R.id.resetPasswordBtn)
    void onForgotPasswordReset() {
        // The field's error text doubles as its validation state and is set on every text change.
        // Only a field that is empty or currently shows an error is blocked here.
        if (TextUtils.isEmpty(emailText.getText()) || !TextUtils.isEmpty(emailText.getError())) {
            Toast.makeText(this, R.string.validation_form_enter_required, Toast.LENGTH_SHORT).show();
        } else {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the progress dialog appears over the form.
            imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);

            // The email is captured now, and the task runs on the thread pool rather than the
            // serial default executor.
            new ForgotPasswordTask(emailText.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @OnTextChanged(R.id.forgotPasswordEmailText)
    void onEmailTextChanged(final CharSequence s) {
        // A match clears the error with null; any other text, including an empty field, shows
        // validation_field_invalid formatted with the field's hint.
        emailText.setError(Const.PATTERN_EMAIL.matcher(s).matches() ? null : getString(R.string.validation_field_invalid, emailText.getHint()));
    }

    private void onTaskCompleted(final JsonResponse response) {
        if(response.getSuccess()) {
            Toast.makeText(this, getString(R.string.new_password_sent), Toast.LENGTH_LONG).show();

            final Intent i = new Intent(this, SignInActivity.class);
            // Sign-in opens in place of this screen, which then finishes.
            startActivity(i);

            finish();
        } else {
            final JsonObject jsonObject = response.getJsonObject();
            // The default text is replaced only when error_message is present and not JSON null.
            String message = getString(R.string.unable_to_send_new_password);
            if(jsonObject != null && jsonObject.has("error_message") && !jsonObject.get("error_message").isJsonNull() && jsonObject.get("error_message").getAsString() != null) {
                message = jsonObject.get("error_message").getAsString();
            }

            final AlertDialog dialog = new AlertDialog.Builder(ForgotPasswordActivity.this, R.style.WhiteDialogTheme)
                    .setTitle(R.string.new_password_error_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.alert_dialog_ok, null)
                    .create();
            UIUtil.showActivityDialog(dialog, ForgotPasswordActivity.this);
        }
    }

    private void onTaskCancelled() {
        // A cancelled task gets the fixed failure text, because it has no server message to show.
        final AlertDialog dialog = new AlertDialog.Builder(ForgotPasswordActivity.this, R.style.WhiteDialogTheme)
                .setTitle(R.string.new_password_error_title)
                .setMessage(R.string.unable_to_send_new_password)
                .setPositiveButton(R.string.alert_dialog_ok, null)
                .create();
        UIUtil.showActivityDialog(dialog, ForgotPasswordActivity.this);
    }

    private class ForgotPasswordTask extends AsyncTask<String, String, JsonResponse> {
        private final String       email;
        private       ProgressDialog dialog;

        private ForgotPasswordTask(final String email) {
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(ForgotPasswordActivity.this);
            dialog.setOwnerActivity(ForgotPasswordActivity.this);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.user_forgot_password_task));
            dialog.show();
        }

        @Override
        protected JsonResponse doInBackground(final String... params) {
            final Uri.Builder uriBuilder = Uri.parse(LannelorApiUtil.getAuthenticationApiEndpoint()).buildUpon();
            uriBuilder.appendPath("ForgotPassword")
                      .appendQueryParameter("appId", LannelorApplication.APP_ID)
                      .appendQueryParameter("uuid", LannelorApplication.APP_UUID)
                      .appendQueryParameter("email", email);

            // Runs on the background thread; onPostExecute passes the result to onTaskCompleted.
            return LannelorApiUtil.getWithJsonResponseWithSecurity(getApplicationContext(), uriBuilder.toString());
        }

        @Override
        protected void onPostExecute(final JsonResponse result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the result is handled, so the error dialog or the
            // next activity is not covered by it.
            UIUtil.dismissActivityDialog(dialog, ForgotPasswordActivity.this);
            onTaskCompleted(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            UIUtil.dismissActivityDialog(dialog, ForgotPasswordActivity.this);
            onTaskCancelled();
        }
    }
}
