/*
 * Hooks a WebView's browser callbacks to start fullscreen video and to route page console output
 * to the log. When a custom view arrives holding a focused VideoView, this client becomes that
 * video's completion and error listener and starts playback. Console errors are logged as
 * warnings, and other levels as debug lines tagged with TAG.
 */
package za.co.lannelor.epub.ui.widget;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import timber.log.Timber;

public class EpubChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final String TAG = "EpubChromeClient";

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Timber.tag(TAG).d("onShowCustomView: "+ view);
        super.onShowCustomView(view, callback);

        if (view instanceof FrameLayout) {
            FrameLayout frame = (FrameLayout) view;
            Timber.tag(TAG).d("frame.getFocusedChild(): " + frame.getFocusedChild ());

            // Only a focused VideoView child is handled; any other custom view is left as the base
            // class shows it.
            if (frame.getFocusedChild() instanceof VideoView) {
                VideoView vv = (VideoView) frame.getFocusedChild();
                vv.setOnCompletionListener(this);
                vv.setOnErrorListener (this);
                vv.start();
            }
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
            Timber.w("EPUB JAVASCRIPT ERROR: " + message.message() + " -- From line " + message.lineNumber() + " of " + message.sourceId());
        else
            Timber.tag(TAG).d(message.message() + " -- From line " + message.lineNumber() + " of " + message.sourceId());
        // Returning true tells the WebView that the message was handled here.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Timber.tag(TAG).d("Video completed");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Timber.tag(TAG).w("MediaPlayer onError: " + what + ", " + extra);
        // Returning false lets MediaPlayer go on to call onCompletion after the error.
        return false;
    }
}
