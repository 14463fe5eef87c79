/*
 * Builds AlertDialogs in the WhiteDialogTheme style for an Activity, each with a single OK or Yes
 * button that runs a caller-supplied click listener. The sign-in variants all pass through
 * SignInFailWithMessageWithAction, which fixes the error title, and the two shorter ones make the
 * listener finish the activity. Every method returns the dialog without showing it, so callers
 * must call show() themselves.
 */
package za.co.lannelor.util.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import za.co.lannelor.R;

public abstract class Dialogs {

    /**
     * Uses the sign-in failure string resource as the message, so pressing OK closes the calling
     * activity.
     */
    public static AlertDialog SignInFail(Activity activity) {
        return SignInFailWithMessageWithAction(activity, activity.getString(R.string.alert_dialog_cannot_signin),
                (dialog, which) -> activity.finish());
    }

    public static AlertDialog SignInFailWithMessageWithAction(Activity activity, String message, DialogInterface.OnClickListener action) {
        return new AlertDialog.Builder(activity, R.style.WhiteDialogTheme)
                .setTitle(R.string.user_signing_in_error_title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_ok, action)
                .create();
    }

    public static AlertDialog SignInFailWithMessage(Activity activity, String message) {
        return SignInFailWithMessageWithAction(activity, message, (dialog, which) -> activity.finish());
    }

    public static AlertDialog Dialog(Activity activity, String title, String message, DialogInterface.OnClickListener action) {
        return new AlertDialog.Builder(activity, R.style.WhiteDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_ok, action)
                .create();
    }

    /**
     * Takes string resource ids instead of text, and otherwise matches the String overload.
     */
    public static AlertDialog Dialog(Activity activity, int title, int message, DialogInterface.OnClickListener action) {
        return new AlertDialog.Builder(activity, R.style.WhiteDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_ok, action)
                .create();
    }

    /**
     * Only the Yes button runs action; No gets a null listener, so it just dismisses the dialog.
     */
    public static AlertDialog YesNoDialog(Activity activity, int title, int message, DialogInterface.OnClickListener action)
    {
        return new AlertDialog.Builder(activity, R.style.WhiteDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_yes, action)
                .setNegativeButton(R.string.alert_dialog_no, null)
                .create();
    }
}
