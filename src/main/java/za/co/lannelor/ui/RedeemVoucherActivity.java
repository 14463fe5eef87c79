/*
 * Lets the user type a voucher code and redeem it through the API. onRedeemVoucher checks that the
 * field is non-empty, hides the keyboard and runs RedeemVoucherTask on the thread pool. The task
 * shows a non-cancelable progress dialog, calls the redeem endpoint in the background, turns a
 * response reporting "valid": false into a failure carrying the server's error_message, and hands
 * the result to onTaskCompleted, or to onTaskCancelled if cancelled, on the main thread. Success
 * requests a content sync and closes the screen, while failure shows an error dialog.
 */
package za.co.lannelor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.JsonObject;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.UIUtil;
import za.co.lannelor.util.api.LannelorApiUtil;

public class RedeemVoucherActivity extends BaseActivity {
    @BindView(R.id.redeemVoucherCodeText)
    EditText voucherCodeText;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_voucher);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @OnClick(R.id.redeemVoucherBtn)
    public void onRedeemVoucher() {
        // Only a truly empty field is rejected; whitespace-only text passes and is sent as the
        // code.
        if (!TextUtils.isEmpty(voucherCodeText.getText().toString())) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(voucherCodeText.getWindowToken(), 0);
            new RedeemVoucherTask(voucherCodeText.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // The field's hint is formatted into the validation message to name the missing input.
            Toast.makeText(this, String.format(getString(R.string.validation_invalid_input), voucherCodeText.getHint()), Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.cancel_button)
    public void onCancelActivity() {
        finish();
    }

    public final void onTaskCompleted(JsonResponse jsonResponse) {
        // Success here already reflects the "valid" check made in doInBackground, not just the
        // HTTP call.
        if (jsonResponse.getSuccess()) {
            Toast.makeText(this, getString(R.string.redeeming_voucher_success_summary), Toast.LENGTH_LONG).show();
            Bundle extras = new Bundle();
            // The sync is requested with SYNC_ENTITLEMENTS set before the screen closes.
            extras.putBoolean("SYNC_ENTITLEMENTS", true);
            LannelorApplication.getContentManager().syncContent(extras);

            finish();
        } else {
            String errorString = jsonResponse.getErrorString();
            // Falls back to the generic summary when the server sent no message or the call failed
            // without one.
            if (TextUtils.isEmpty(errorString)) {
                errorString = getString(R.string.redeeming_voucher_error_summary);
            }
            UIUtil.showActivityDialog(new AlertDialog.Builder(this, R.style.WhiteDialogTheme)
                    .setTitle(R.string.redeem_voucher_error)
                    .setMessage(errorString)
                    .setPositiveButton(R.string.alert_dialog_ok, null)
                    .create(), this);
        }
    }

    /**
     * Shows the same error dialog as a failed redemption, always with the generic summary.
     */
    public final void onTaskCancelled() {
        UIUtil.showActivityDialog(new AlertDialog.Builder(this, R.style.WhiteDialogTheme)
                .setTitle((R.string.redeem_voucher_error))
                .setMessage(R.string.redeeming_voucher_error_summary)
                .setPositiveButton(R.string.alert_dialog_ok, null)
                .create(), this);
    }

    /**
     * As an inner class it holds the activity, and its pre and post callbacks run on the main
     * thread while doInBackground runs on the pool.
     */
    public class RedeemVoucherTask extends AsyncTask<Void, Void, JsonResponse> {
        public final String voucherCode;
        public ProgressDialog dialog;

        public RedeemVoucherTask(String voucherCode) {
            this.voucherCode = voucherCode;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(RedeemVoucherActivity.this);
            dialog.setOwnerActivity(RedeemVoucherActivity.this);
            // Not cancelable, so the dialog closes only in onPostExecute or onCancelled.
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.show();
        }

        @Override
        public JsonResponse doInBackground(Void... params) {
            final String redeemVoucherEndpoint = LannelorApiUtil.getRedeemVoucherEndpoint(voucherCode);
            final JsonResponse jsonResponse = LannelorApiUtil.getWithJsonResponseWithSecurity(getApplicationContext(), redeemVoucherEndpoint);

            final JsonObject obj = jsonResponse.getJsonObject();
            // The validity check runs only when the call succeeded and returned a JSON object;
            // otherwise the response is passed on unchanged.
            if ((obj != null) && jsonResponse.getSuccess()) {
                // A missing "valid" key leaves success standing; {"valid": false} becomes a
                // failure, and its error_message is copied only when present and not JSON null.
                if (obj.has("valid") && !obj.get("valid").getAsBoolean()) {
                    jsonResponse.setSuccess(Boolean.FALSE);
                    if (obj.has("error_message") && !obj.get("error_message").isJsonNull())
                        jsonResponse.setErrorString(obj.get("error_message").getAsString());
                }
            }
            return jsonResponse;
        }

        @Override
        public void onPostExecute(JsonResponse jsonResponse) {
            super.onPostExecute(jsonResponse);
            // The dialog is dismissed before the result callback, which may finish the activity or
            // open another dialog.
            UIUtil.dismissActivityDialog(dialog, RedeemVoucherActivity.this);
            onTaskCompleted(jsonResponse);
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            UIUtil.dismissActivityDialog(dialog, RedeemVoucherActivity.this);
            onTaskCancelled();
        }
    }
}
