/*
 * Keeps the system clipboard empty while started. A single shared instance registers a listener
 * that overwrites each new clip with empty text, and stop unregisters it. Both methods fetch the
 * clipboard through the application context.
 */
package za.co.lannelor.services;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import za.co.lannelor.LannelorApplication;

public class ClipboardService {

    public static ClipboardService instance;

    public ClipboardManager.OnPrimaryClipChangedListener primaryClipChangedListener = null;

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static ClipboardService one() {
        if (instance == null) {
            instance = new ClipboardService();
        }
        return instance;
    }

    public void start() {
        final Context context = LannelorApplication.one().getApplicationContext();
        final ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);

        // Removing any earlier listener first keeps repeated start calls from registering it
        // twice.
        if (primaryClipChangedListener != null) {
            clipboard.removePrimaryClipChangedListener(primaryClipChangedListener);
        }
        // clear anything that gets copied to the clipboard
        primaryClipChangedListener = () -> {
            final CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
            // Empty String text is left alone, so the empty clip set below does not trigger yet
            // another replacement when it fires this listener.
            if (text == null || !text.equals("")) {
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
            }
        };
        clipboard.addPrimaryClipChangedListener(primaryClipChangedListener);
    }

    public void stop() {
        final Context context = LannelorApplication.one().getApplicationContext();
        final ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (primaryClipChangedListener != null) {
            clipboard.removePrimaryClipChangedListener(primaryClipChangedListener);
        }
    }
}
