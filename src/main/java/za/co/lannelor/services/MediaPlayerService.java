package za.co.lannelor.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import timber.log.Timber;

import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.ui.reader.AudioPlayerInterface;
import za.co.lannelor.ui.reader.audiobook.AudioBookChapter;
import za.co.lannelor.util.audio.AudioChapterDataSource;

/**
 * Bound service that plays one library item: its downloaded file, or a single chapter of an
 * audiobook when the bind intent carries a "chapter". The bound activity gets the prepared player
 * and the error and completion events through {@link AudioPlayerInterface}, always on the main
 * thread.
 */
public class MediaPlayerService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    public final IBinder mBinder = new LocalBinder();
    public final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public UserLibraryItem userLibraryItem;
    public AudioBookChapter chapter;
    public MediaPlayer mMediaPlayer;
    public AudioPlayerInterface mActivity;

    /**
     * Returned to the binding activity, which casts it to reach this service.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // "chapter" is only sent for audiobooks; without it the whole downloaded file is played.
        userLibraryItem = (UserLibraryItem) intent.getSerializableExtra("libraryItem");
        chapter = (AudioBookChapter) intent.getSerializableExtra("chapter");
        return mBinder;
    }

    public void bindActivity(AudioPlayerInterface activity) {
        mActivity = activity;
    }

    public void unbindActivity() {
        mActivity = null;
    }

    /**
     * Sets the source and prepares asynchronously; onPrepared hands the player to the activity.
     */
    public void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnCompletionListener(this);

        try {
            if (chapter != null) {
                mMediaPlayer.setDataSource(new AudioChapterDataSource(userLibraryItem, chapter));
            } else {
                mMediaPlayer.setDataSource(userLibraryItem.getFile().getAbsolutePath());
            }
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Timber.w(e, "Could not set the media source.");
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mMainHandler.post(() -> {
            if (mActivity != null) mActivity.onMediaPrepared(mediaPlayer);
        });
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        mMainHandler.post(() -> {
            if (mActivity != null) mActivity.onMediaError(what, extra);
        });
        // Handled here, so the player does not also report completion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mMainHandler.post(() -> {
            if (mActivity != null) mActivity.onCompleted(mediaPlayer);
        });
    }

    public final void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        mMainHandler.removeCallbacksAndMessages(null);
        mActivity = null;
        releaseMediaPlayer();
        super.onDestroy();
    }
}
