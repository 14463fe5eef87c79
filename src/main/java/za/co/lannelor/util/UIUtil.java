package za.co.lannelor.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import za.co.lannelor.LannelorApplication;

/**
 * Helpers for dialogs, the system bars, audio focus and fragment arguments.
 */
public abstract class UIUtil {

    /**
     * Shows the dialog only while the activity is alive, since a finishing or destroyed activity
     * can no longer hold a window.
     */
    public static void showActivityDialog(final Dialog dialog, final Activity activity) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
    }

    /**
     * Dismisses a showing dialog while its activity is still alive.
     */
    public static void dismissActivityDialog(final Dialog dialog, final Activity activity) {
        if (dialog != null && dialog.isShowing() && activity != null && !activity.isDestroyed()) {
            dialog.dismiss();
        }
    }

    /**
     * Hides the status and navigation bars (immersive, they come back on a swipe).
     */
    public static void hideSystemUI(final View view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Shows the system bars again, keeping the layout where hideSystemUI put it.
     */
    public static void showSystemUI(final View view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Asks for lasting audio focus for music playback; focus changes go to the listener.
     */
    public static boolean requestAudioFocus(final AudioManager.OnAudioFocusChangeListener listener) {
        return getAudioManager().requestAudioFocus(listener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public static void dropAudioFocus(final AudioManager.OnAudioFocusChangeListener listener) {
        getAudioManager().abandonAudioFocus(listener);
    }

    private static AudioManager getAudioManager() {
        return (AudioManager) LannelorApplication.one().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Converts an intent into a {@link Bundle} suitable for use as fragment arguments: its extras,
     * and its data URI under "_uri".
     */
    public static Bundle intentToFragmentArguments(final Intent intent) {
        final Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }

        final Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable("_uri", data);
        }

        final Bundle extras = intent.getExtras();
        if (extras != null) {
            arguments.putAll(extras);
        }

        return arguments;
    }
}
