/*
 * Shows three themed modal dialogs: a text prompt, a numeric prompt and an error message with one
 * OK button. Each prompt uses a fresh EditText as the dialog's view. Its contents go to the
 * caller's listener only when OK is pressed. Cancel goes straight to the caller's DialogInterface
 * listener. No state is kept between calls, so each call builds and shows a new dialog.
 */
package za.co.lannelor.util.input;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import za.co.lannelor.R;

public abstract class AlertHelper {

    public static void urlInputDialog(Context ctx, String title, String message,
                                      String textHint, TextOnClickListener onOK,
                                      DialogInterface.OnClickListener onCancel){

        final EditText textIn = new EditText(ctx);
        textIn.setHint(textHint);
        // The keyboard is asked for an email-address layout, but onOK still receives exactly what
        // was typed, including an empty string.
        textIn.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        new AlertDialog.Builder(ctx, R.style.WhiteDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setView(textIn)
                .setPositiveButton("OK", (dialog, which) ->
                        onOK.onClick(textIn.getText().toString()))
                .setNegativeButton("Cancel",onCancel)
                .show();
    }

    public static void pageInputDialog(Context ctx, String title,
                                      String textHint, NumberOnClickListener onOK,
                                      DialogInterface.OnClickListener onCancel){
        final EditText textIn = new EditText(ctx);
        textIn.setHint(textHint);
        textIn.setInputType(InputType.TYPE_CLASS_NUMBER );
        new AlertDialog.Builder(ctx, R.style.WhiteDialogTheme)
                .setTitle(title)
                .setView(textIn)
                .setPositiveButton("OK", (dialog, which) -> {
                    String pageNumber = textIn.getText().toString();
                    // Empty input is dropped: OK closes the dialog without calling onOK.
                    if(pageNumber.length() > 0){
                        // At most the first 8 digits are kept, so "1234567890" is passed on as
                        // "12345678".
                        pageNumber = pageNumber.substring(0,Math.min(8,pageNumber.length()));
                        onOK.onClick(pageNumber);
                    }
                })
                .setNegativeButton("Cancel",onCancel)
                .show();
    }

    public static void showError(Context ctx, String message) {
        new AlertDialog.Builder(ctx, R.style.WhiteDialogTheme)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

}
