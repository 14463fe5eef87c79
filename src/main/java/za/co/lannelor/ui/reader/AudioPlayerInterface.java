/*
 * Callbacks for media playback completing, failing or becoming prepared.
 */
package za.co.lannelor.ui.reader;

import android.media.MediaPlayer;

public interface AudioPlayerInterface
{
    void onCompleted(MediaPlayer mediaPlayer);

    void onMediaError(int what, int extra);

    void onMediaPrepared(MediaPlayer mediaPlayer);
}
