/*
 * Plays a library item's audio or video through a bound MediaPlayerService. onCreate reads the
 * item from the intent or from saved state, then, on a background executor, loads the user's
 * stored metadata and binds the service. The service reports back through onMediaPrepared or
 * onMediaError. Once prepared, the player is attached to the surface, sized, moved to the saved
 * position and started, and a self-reposting runnable keeps the play/pause buttons and seek bar in
 * step. finish writes the current position back to the metadata repo, and onDestroy unbinds and
 * stops the service; mMediaPlayer stays null until preparation and is cleared again on error,
 * disconnect or destroy.
 */
package za.co.lannelor.ui.reader;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import org.apache.commons.lang.StringUtils;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.domain.UserProductMeta;
import za.co.lannelor.repository.ProductsUserMetaDataRepo;
import za.co.lannelor.services.MediaPlayerService;
import za.co.lannelor.util.JacketImageUtil;
import za.co.lannelor.util.TrackingUtil;
import za.co.lannelor.util.UIUtil;
import za.co.lannelor.util.dialogs.Dialogs;

public class MediaPlayerActivity extends AppCompatActivity
        implements AudioManager.OnAudioFocusChangeListener, SurfaceHolder.Callback, AudioPlayerInterface {

    /**
     * Created on the main thread when the activity is constructed, so runnables posted here, such
     * as the seek-bar update loop, run on the UI thread.
     */
    public final Handler mSeekHandler = new Handler();
    @BindView(R.id.app_bar)
    protected Toolbar mAppBar;
    @BindView(R.id.image_layout)
    protected LinearLayout mImageLayout;
    @BindView(R.id.product_image)
    protected ImageView mImageView;
    @BindView(R.id.progress_time_total)
    protected TextView mProgressTotalText;
    @BindView(R.id.progress_time_elapsed)
    protected TextView mProgressElapsedText;
    @BindView(R.id.btn_play)
    protected ImageButton mBtnPlay;
    @BindView(R.id.btn_pause)
    protected ImageButton mBtnPause;
    @BindView(R.id.media_background)
    protected FrameLayout mMediaLayout;
    @BindView(R.id.media_tools)
    protected LinearLayout mMediaToolsLayout;
    @BindView(R.id.surface_view)
    protected SurfaceView mSurfaceView;

    public SurfaceHolder mSurfaceHolder;

    public Unbinder butterKnifeUnbinder;
    public UserLibraryItem userLibraryItem;
    public MediaPlayer mMediaPlayer;
    public UserProductMeta userProductMeta;

    /**
     * Tracks whether the app bar and media controls are visible; it starts false because onCreate
     * calls hideTools, and tapping the media area flips it.
     */
    public boolean isToolsShown = false;

    /**
     * Becomes true only in onServiceConnected; onDestroy checks it before calling unbindActivity.
     */
    public boolean mBound = false;
    public MediaPlayerService mService;
    /**
     * Stays null until the background task in onCreate requests the bind, so onDestroy uses it as
     * the sign that unbinding and stopping are needed.
     */
    public Intent mediaPlayerService;

    @BindView(R.id.progress_seekbar)
    SeekBar mSeekBar;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    public final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            // We've bound to MediaPlayerService, cast the IBinder and get the MediaPlayerService instance
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            mService = binder.getService();
            // The activity is registered with the service before initMediaPlayer, so the prepared
            // and error callbacks have a listener when they fire.
            mService.bindActivity(MediaPlayerActivity.this);
            mService.initMediaPlayer();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            if (mService != null)
                mService.unbindActivity();
            // Clearing the reference makes the button handlers skip their work and stops the
            // update runnable from reposting itself.
            mMediaPlayer = null;
            mBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_reader_media);

        butterKnifeUnbinder = ButterKnife.bind(this);

        setSupportActionBar(mAppBar);

        // On a first launch the item comes from the intent, and the activity closes at once if the
        // extra is absent; after recreation it comes from the bundle written in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            if (!intent.hasExtra("libraryItem")) {
                finish();
                return;
            }

            userLibraryItem = (UserLibraryItem) intent.getSerializableExtra("libraryItem");
        } else {
            userLibraryItem = (UserLibraryItem) savedInstanceState.getSerializable("libraryItem");
        }

        TrackingUtil.trackOpen(String.valueOf(userLibraryItem.getEntityId()));

        ActionBar bar = getSupportActionBar();

        if (bar != null) {
            bar.setTitle(userLibraryItem.getLabel());
            bar.setDisplayShowTitleEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
        }

        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        // Populate product image
        JacketImageUtil.with(this, userLibraryItem, 2, mImageView);

        // Play starts visible and pause hidden; once playback state is known, the update runnable
        // swaps them.
        mBtnPlay.setVisibility(View.VISIBLE);
        mBtnPlay.setOnClickListener(v -> {
            if (mMediaPlayer != null) {
                if (!mMediaPlayer.isPlaying()) mMediaPlayer.start();
            }
        });

        mBtnPause.setVisibility(View.GONE);
        mBtnPause.setOnClickListener(v -> {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) mMediaPlayer.pause();
            }
        });

        // Taps toggle the controls only once a player exists, so the screen stays in immersive
        // mode while loading.
        mMediaLayout.setOnClickListener(view -> {
            if (mMediaPlayer != null) {
                if (isToolsShown) {
                    hideTools();

                } else {
                    showTools();
                }
            }
        });

        hideTools();

        // The metadata lookup runs off the main thread, and userProductMeta is assigned before the
        // bind is requested; onMediaPrepared reads it later to find the resume position.
        LannelorApplication.mExecutor.execute(() -> {
            userProductMeta = ProductsUserMetaDataRepo.getProductMetaData(userLibraryItem);
            Bundle bundle = new Bundle();
            bundle.putSerializable("libraryItem", userLibraryItem);
            mediaPlayerService = new Intent(this, MediaPlayerService.class);
            mediaPlayerService.putExtras(bundle);
            bindService(mediaPlayerService, mConnection, Context.BIND_AUTO_CREATE);
        });
    }

    /**
     * Reached from back, up navigation, permanent audio focus loss and the error dialog. It stores
     * the position in milliseconds as a decimal string, which onMediaPrepared parses on the next
     * open.
     */
    @Override
    public void finish() {
        super.finish();
        if (mMediaPlayer != null) {
            int currentPosition = mMediaPlayer.getCurrentPosition();
            userProductMeta.setLastPosition(String.valueOf(currentPosition));
            ProductsUserMetaDataRepo.updateProductMetaData(userProductMeta);
        }
        overridePendingTransition(0, 0);
        if (userLibraryItem != null)
            TrackingUtil.trackClose(String.valueOf(userLibraryItem.getEntityId()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("libraryItem", userLibraryItem);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public final void hideTools() {
        isToolsShown = false;
        UIUtil.hideSystemUI(mMediaLayout);
        mAppBar.setVisibility(View.GONE);
        mMediaToolsLayout.setVisibility(View.GONE);
    }

    public final void showTools() {
        isToolsShown = true;
        UIUtil.showSystemUI(mMediaLayout);
        mAppBar.setVisibility(View.VISIBLE);
        mMediaToolsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Screen dimensions change on rotation, so the surface is fitted again.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        setupVideoSize();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds and stops the service whenever a bind was requested, connected or not.
        if (mBound && mService != null)
            mService.unbindActivity();
        if (mediaPlayerService != null) {
            // unbindService throws IllegalArgumentException when the connection is not registered;
            // it is logged so that stopService still runs.
            try {
                unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                Timber.w(e, "Service connection was not registered.");
            }
            stopService(mediaPlayerService);
        }

        // Gives up the audio focus requested in onMediaPrepared.
        UIUtil.dropAudioFocus(this);
        mMediaPlayer = null;
        // Nulls the bound view fields; the update runnable checks the buttons for null, so a tick
        // after destroy does nothing.
        butterKnifeUnbinder.unbind();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Fits the video inside the screen while keeping its aspect ratio, and shows the cover image
     * instead when the player reports no video size (aspect 0, or NaN for 0/0, which fails the > 0
     * test). For example, 1920x1080 video (aspect 1.778) on a 1080x2340 portrait screen (ratio
     * 0.46) takes the first branch and gets 1080x607. On a 2340x1080 landscape screen (ratio 2.17)
     * it takes the second branch and gets 1920x1080.
     */
    public final void setupVideoSize() {
        if (mMediaPlayer == null) {
            return;
        }
        float aspectRatio = (float) mMediaPlayer.getVideoWidth() / (float) mMediaPlayer.getVideoHeight();

        if (aspectRatio > 0) {
            mImageLayout.setVisibility(View.GONE);
            mSurfaceView.setVisibility(View.VISIBLE);
        } else {
            mImageLayout.setVisibility(View.VISIBLE);
            mSurfaceView.setVisibility(View.GONE);
        }

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        float cw = (float) screenWidth;
        float ch = (float) screenHeight;

        ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();

        if (aspectRatio > cw / ch) {
            layoutParams.width = screenWidth;
            layoutParams.height = (int) ((float) screenWidth / aspectRatio);
        } else {
            layoutParams.width = (int) (aspectRatio * ch);
            layoutParams.height = screenHeight;
        }
        mSurfaceView.setLayoutParams(layoutParams);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void onMediaError(int what, int extra) {
        Timber.w("Error occurred trying to play media. What: %s Extra: %s", what, extra);

        mMediaPlayer = null;

        new AlertDialog.Builder(this, R.style.WhiteDialogTheme)
                .setTitle(R.string.alert_dialog_error_title)
                .setMessage(R.string.alert_dialog_media_failed)
                .setPositiveButton(R.string.alert_dialog_ok, (dialogInterface, i) -> finish());

        // The dialog's button calls finish; mMediaPlayer was already cleared, so finish saves no
        // position.
        UIUtil.showActivityDialog(Dialogs.Dialog(
                this,
                R.string.alert_dialog_error_title,
                R.string.alert_dialog_media_failed,
                (dialog, which) -> finish()), this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Called once the holder set in onMediaPrepared has a size, so the layout is fitted again.
        setupVideoSize();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    /**
     * Formats milliseconds as m:ss-style text, padding minutes and seconds to two digits and
     * adding hours only when non-zero. For example, 3,725,000 ms gives "1:02:05" and 65,000 ms
     * gives "01:05". Hours wrap modulo 24, so whole days are dropped.
     */
    public final String milliSecondsToTimer(long milliseconds) {
        String finalTimerString = "";
        String secondsString;
        String minutesString;
        String hoursString = "";

        // Convert total duration into time
        int hours = (int) (milliseconds / (1000 * 60 * 60) % 24);
        int minutes = (int) (milliseconds / (1000 * 60) % 60);
        int seconds = (int) ((milliseconds / 1000) % 60);

        if (hours > 0) {
            hoursString = hours + ":";
        }

        minutesString = minutes < 10 ? "0" + minutes : "" + minutes;
        secondsString = seconds < 10 ? "0" + seconds : "" + seconds;

        finalTimerString = hoursString + minutesString + ":" + secondsString;

        return finalTimerString;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Permanent loss ends the activity, which saves the position. A transient loss pauses
        // playback, and a duckable loss lowers the volume to 0.1. A later gain restores full
        // volume and resumes, or finishes if the player is already gone.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (mMediaPlayer == null) {
                    finish();

                } else {
                    if (!mMediaPlayer.isPlaying()) mMediaPlayer.start();
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                finish();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    @Override
    public void onMediaPrepared(MediaPlayer mediaPlayer) {
        // The service hands over its prepared player here, and from this point the UI handlers and
        // the update loop act on it.
        mMediaPlayer = mediaPlayer;
        try {
            // Use the SurfaceView's holder as the video display
            mSurfaceHolder = mSurfaceView.getHolder();
            mMediaPlayer.setDisplay(mSurfaceHolder);

            // Call method to setup video size
            setupVideoSize();

            UIUtil.requestAudioFocus(this);

            String lastPosition = userProductMeta.getLastPosition();

            // The stored position is parsed as integer milliseconds. A non-numeric value throws
            // into the catch below, so the player is not started and the update loop is not
            // posted.
            if (!StringUtils.isEmpty(lastPosition)) {
                int position = Integer.valueOf(lastPosition);
                mediaPlayer.seekTo(position);
            }

            mMediaPlayer.start();

            // Starts the update loop that keeps the buttons and seek bar in step with playback.
            mSeekHandler.post(mUpdateSeekBarRunnable);
        } catch (Exception e) {
            Timber.w(e, "Error starting media of onMediaPrepared.");
        }
    }

    /**
     * Reposts itself every 15 ms for as long as mMediaPlayer is non-null, so clearing the player
     * ends the loop. Each tick shows pause while playing and play otherwise.
     */
    public final Runnable mUpdateSeekBarRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(() -> {
                if (mMediaPlayer != null && mBtnPause != null && mBtnPlay != null) {
                    boolean playing = false;

                    try {
                        playing = mMediaPlayer.isPlaying();
                    } catch (Exception e) {
                        //except when isPlaying is called it's in async mode and it can be in the wrong state
                        //So we either catch it here or check mMediaPlayer != null before trying to call it.
                    }

                    if (playing) {
                        mBtnPause.setVisibility(View.VISIBLE);
                        mBtnPlay.setVisibility(View.GONE);
                        // While the user drags, progress is not overwritten, so the thumb stays
                        // where the finger is.
                        if (!mIsSeeking && mSeekBar != null) {
                            mSeekBar.setMax(mMediaPlayer.getDuration());
                            mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
                        }

                    } else {
                        mBtnPause.setVisibility(View.GONE);
                        mBtnPlay.setVisibility(View.VISIBLE);
                    }
                }
            });

            if (mMediaPlayer != null) {
                mSeekHandler.postDelayed(this, 15); // Update seek bar regularly
            }
        }
    };

    // Only update the seekbar progress if the user isn't seeking.
    public boolean mIsSeeking = false;

    /**
     * The seek bar's max is the duration and its progress is the position, both in milliseconds.
     * The text labels therefore update on both user drags and the runnable's ticks.
     */
    public final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mProgressElapsedText.setText(milliSecondsToTimer(progress));
            mProgressTotalText.setText(milliSecondsToTimer(seekBar.getMax()));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Dropping the thumb at the very end pauses instead of playing to completion. Any
            // other spot resumes a paused player and posts the update loop before seeking to the
            // chosen millisecond.
            mIsSeeking = false;

            if (mMediaPlayer != null) {
                if (seekBar.getProgress() == seekBar.getMax()) {
                    // Our seekbar's progress is set to the max. This is trying moving to the end of the media file.
                    mMediaPlayer.pause();
                } else if (!mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                    mSeekHandler.post(mUpdateSeekBarRunnable);
                }
                mMediaPlayer.seekTo(seekBar.getProgress());
            }
        }
    };

    /**
     * Nothing happens on completion; the player stays at the end, and the update loop shows the
     * play button.
     */
    @Override
    public void onCompleted(MediaPlayer mediaPlayer) {
    }

}
