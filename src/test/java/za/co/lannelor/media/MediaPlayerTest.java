/*
 * Writes a 60-second silent MP3 over product 1006's download and opens the media player. The test
 * then shows the controls, pauses and plays, drags the seek bar, and loses and regains audio
 * focus. Closing stores the position in the product's metadata, and reopening resumes near it. A
 * second test writes bytes that are no MP3, so no player is kept and an error dialog shows. Its
 * button closes the screen without storing a position.
 */
package za.co.lannelor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import za.co.lannelor.R;
import za.co.lannelor.repository.ProductsUserMetaDataRepo;
import za.co.lannelor.ui.reader.MediaPlayerActivity;

/** The media player (product 1006, an MP3) as the library opens it. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    /**
     * Advances the main looper's clock by the given time, running whatever the player and its
     * progress updates have scheduled.
     */
    static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsPausesSeeksFollowsAudioFocusAndResumesWhereItWasClosed() throws Exception {
        Shelf shelf = new Shelf();
        // A longer recording in the downloaded file, so that the player's clock, which runs on
        // while the app works, stays inside it.
        Files.write(shelf.download(1006).getFile().toPath(), Shelf.mp3(60));
        MediaPlayerActivity player = (MediaPlayerActivity) shelf.open(1006);
        MediaPlayer media = player.mMediaPlayer;
        assertTrue(media.isPlaying());
        // Shelf.mp3 rounds up to whole frames: ceil(60 × 44100 / 1152) = 2297 frames, and 2297 ×
        // 1152 / 44100 ≈ 60.003 s, hence 60003.
        assertEquals(60003, media.getDuration());
        assertTrue(media.getCurrentPosition() < 10000);

        // A tap shows the controls with the elapsed and the total time.
        player.findViewById(R.id.media_background).performClick();
        play(600);
        String screen = shelf.host.screen();
        assertTrue(screen, screen.matches("(?s).*Morning Lecture\n  00:\\d\\d\n  01:00\n.*"));

        player.findViewById(R.id.btn_pause).performClick();
        assertFalse(media.isPlaying());
        player.findViewById(R.id.btn_play).performClick();
        assertTrue(media.isPlaying());

        // The user drags the seek bar to 30 s.
        SeekBar bar = player.findViewById(R.id.progress_seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(30000);
        drag.onStopTrackingTouch(bar);
        // play(0) runs what is already queued so the seek lands before the position is read. The
        // later 20 ms let the elapsed label show 00:30.
        play(0);
        assertEquals(30000, media.getCurrentPosition());
        play(20);
        assertTrue(shelf.host.screen(), shelf.host.screen().contains("00:30\n  01:00\n"));

        // Another app takes the audio focus for a moment, then a notification ducks it.
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // The listener is taken from the player's last focus request, so these calls reach the
        // player's own handler.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(media.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(media.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(media).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(media).getLeftVolume(), 0.001f);

        // Closing stores the position; opening again starts from it.
        player.onBackPressed();
        int saved = Integer.parseInt(ProductsUserMetaDataRepo.getProductMetaData(player.userLibraryItem).getLastPosition());
        // The saved value is plain milliseconds. It is at least the 30000 seek plus the 20 ms
        // played, and below 31000.
        assertTrue(saved + "", saved >= 30020 && saved < 31000);
        shelf.host.idle();
        MediaPlayerActivity again = (MediaPlayerActivity) shelf.open(1006);
        int at = again.mMediaPlayer.getCurrentPosition();
        assertTrue(again.mMediaPlayer.isPlaying());
        assertTrue(at + "", at >= saved && at < saved + 10000);
    }

    @Test
    public void mediaThatCannotBePlayedShowsTheAlertAndCloses() throws Exception {
        Shelf shelf = new Shelf();
        File file = shelf.download(1006).getFile();
        Files.write(file.toPath(), "not an mp3".getBytes());

        MediaPlayerActivity player = (MediaPlayerActivity) shelf.open(1006);
        // A null player shows that the unreadable file was rejected before playback.
        assertNull(player.mMediaPlayer);
        String screen = shelf.host.screen();
        assertTrue(screen, screen.contains("-- dialog\n  Error\n  The media could not be played.\n"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shelf.host.idle();
        assertTrue(player.isFinishing());
        // Because the media never played, no last position is written.
        assertNull(ProductsUserMetaDataRepo.getProductMetaData(player.userLibraryItem).getLastPosition());
    }
}
