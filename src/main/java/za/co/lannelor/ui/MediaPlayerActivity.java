package za.co.lannelor.ui;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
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

/**
 * Hosts video or audio playback run by MediaPlayerService. It reacts to audio-focus changes and
 * saves the playback position when it closes. mMediaPlayer stays null until onMediaPrepared, and
 * every UI handler checks for null first.
 */
public class MediaPlayerActivity extends AppCompatActivity implements SurfaceHolder.Callback, AudioManager.OnAudioFocusChangeListener {
    public UserLibraryItem userLibraryItem;
    public UserProductMeta userProductMeta;
    public MediaPlayer mMediaPlayer;
    public MediaPlayerService mService;
    public final Handler mSeekHandler = new Handler();
    public boolean isToolsShown = false;
    public boolean mBound = false;
    public SurfaceHolder mSurfaceHolder;
    public Unbinder butterKnifeUnbinder;
    public Intent mediaPlayerService;

    @BindView(R.id.app_bar)
    public Toolbar mAppBar;
    @BindView(R.id.image_layout)
    public LinearLayout mImageLayout;
    @BindView(R.id.product_image)
    public ImageView mImageView;
    @BindView(R.id.progress_seekbar)
    public SeekBar mSeekBar;
    @BindView(R.id.progress_time_elapsed)
    public TextView mProgressElapsedText;
    @BindView(R.id.progress_time_total)
    public TextView mProgressTotalText;
    @BindView(R.id.btn_play)
    public ImageButton mBtnPlay;
    @BindView(R.id.btn_pause)
    public ImageButton mBtnPause;
    @BindView(R.id.media_background)
    public FrameLayout mMediaLayout;
    @BindView(R.id.media_tools)
    public LinearLayout mMediaToolsLayout;
    @BindView(R.id.surface_view)
    public SurfaceView mSurfaceView;

    /**
     * Binding only links the activity and asks the service to create its player. mMediaPlayer is
     * not set here; it arrives later through onMediaPrepared.
     */
    public final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Here we've bound to the service we expect, cast IBinder to
            // the service's LocalBinder
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;

            // Create a link between the activity and the service
            mService = binder.getService();
            // The activity is linked before initMediaPlayer is called, and mBound becomes true
            // only after both steps.
            mService.bindActivity(MediaPlayerActivity.this);

            // Create the Media Player object in the service
            mService.initMediaPlayer();

            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            if (mService != null) //if we were bound
                mService.unbindActivity(); //drop the link from activity to service
            // With mMediaPlayer null, the buttons and tap handler do nothing and the seek-bar loop
            // stops rescheduling itself.
            mMediaPlayer = null;
            mBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A zero transition disables the open animation; finish() does the same for closing.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_media);

        butterKnifeUnbinder = ButterKnife.bind(this);

        setSupportActionBar(mAppBar);

        // Get the library item from the Intent or the saved state
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // The "libraryItem" key must match onSaveInstanceState and the bundle sent to the
            // service.
            if (!intent.hasExtra("libraryItem")) {
                finish();
                return;
            }
            userLibraryItem = (UserLibraryItem) intent.getSerializableExtra("libraryItem");
        }
        else
            userLibraryItem = (UserLibraryItem) savedInstanceState.getSerializable("libraryItem");

        // userLibraryItem is used unconditionally from here on.
        TrackingUtil.trackOpen(String.valueOf(userLibraryItem.getEntityId()));

        // Display the Action Bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(userLibraryItem.getLabel());
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        // Set the Thumbnail Image
        JacketImageUtil.with(this, userLibraryItem, 3, mImageView);

        // Play Video
        mBtnPlay.setVisibility(View.VISIBLE);
        // Taps are ignored until onMediaPrepared has handed over the player.
        mBtnPlay.setOnClickListener(v -> {
            if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
        });

        // Pause Video
        mBtnPause.setVisibility(View.GONE);
        mBtnPause.setOnClickListener(v -> {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        });

        // Add event for clicking anywhere on the screen to show/hide the Media Player Tools
        mMediaLayout.setOnClickListener(v -> {
            // The tools cannot be toggled until a prepared player exists.
            if (mMediaPlayer != null) {
                if (isToolsShown)
                    hideTools();
                else
                    showTools();
            }
        });

        //Hide the Tools Bar
        hideTools();

        //This will take a while to execute so will give it a separate thread
        LannelorApplication.mExecutor.execute(() -> {
            //Get the product's metadata
            userProductMeta = ProductsUserMetaDataRepo.getProductMetaData(userLibraryItem);

            // Create an intent to create a Media Player Service for the library item
            Bundle bundle = new Bundle();
            // Metadata is fetched and the service bound in the same background task, so
            // userProductMeta is assigned before the service is bound. onMediaPrepared and
            // finish() both read it.
            bundle.putSerializable("libraryItem", userLibraryItem);
            mediaPlayerService = new Intent(this, MediaPlayerService.class);
            mediaPlayerService.putExtras(bundle);

            // Bind to the Player Service
            bindService(mediaPlayerService, mConnection, Context.BIND_AUTO_CREATE);
        });
    }

    /**
     * mMediaPlayer is cleared so that finish(), reached through the dialog's button, does not read
     * a position from the failed player.
     */
    public void onMediaError(int what, int extra) {
        Timber.e("Error occurred trying to play media. What: %s Extra: %s", what, extra);
        mMediaPlayer = null;

        // Show an Alert dialog warning the user an error has occurred
        AlertDialog mediaErrorDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.alert_dialog_error_title)
                .setMessage(R.string.alert_dialog_media_failed)
                .setNeutralButton(R.string.alert_dialog_ok,
                        (dialog, whichButton) -> finish())
                .create();
        UIUtil.showActivityDialog(mediaErrorDialog, this);
    }

    /**
     * Takes over the service's prepared player, attaches the surface, restores the saved position,
     * and starts playback. Any exception in the block, including a non-numeric saved position,
     * skips the start and the seek-bar loop.
     */
    public void onMediaPrepared(MediaPlayer mp) {
        // Copy the MediaPlayer Link from Service to Activity
        mMediaPlayer = mp;

        try {
            // Assign the video to the surface view
            mSurfaceHolder = mSurfaceView.getHolder();
            mMediaPlayer.setDisplay(mSurfaceHolder);
            setupVideoSize();

            // Request Audio Focus
            UIUtil.requestAudioFocus(this);

            // Seek to the last position
            String lastPosition = userProductMeta.getLastPosition();
            // A null or empty position means playback starts from the beginning. Positions are the
            // millisecond strings written by finish().
            if (!StringUtils.isEmpty(lastPosition))
                mp.seekTo(Integer.valueOf(lastPosition));

            // Start the player
            mMediaPlayer.start();

            // Start the seekbar handler
            mSeekHandler.post(mUpdateSeekBarRunnable);

        } catch (Exception e) {
            Timber.e(e, "Error starting media of onMediaPrepared.");
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // If focus returns with no player there is nothing to resume, so the screen closes.
            case AudioManager.AUDIOFOCUS_GAIN: // resume playback
                if (mMediaPlayer == null)
                    finish();
                else {
                    if (!mMediaPlayer.isPlaying())
                        mMediaPlayer.start();
                    // This restores full volume after a duck to 0.1.
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS: // Lost focus for an unbounded amount of time. Stop
                // playback
                // and release media player
                finish();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback is likely to resume
                if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                    mMediaPlayer.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) mMediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    /*
     * Show/Hide the Media Player user interface (Play button, toolbar and progress bar)
     */
    public final void showTools() {
        // isToolsShown must track visibility, because the background tap toggles on it.
        isToolsShown = true;
        UIUtil.showSystemUI(mMediaLayout);
        mAppBar.setVisibility(View.VISIBLE);
        mMediaToolsLayout.setVisibility(View.VISIBLE);
    }

    public final void hideTools() {
        isToolsShown = false;
        UIUtil.hideSystemUI(mMediaLayout);
        mAppBar.setVisibility(View.GONE);
        mMediaToolsLayout.setVisibility(View.GONE);
    }

    /*
     * If the Activity is destroyed, we want to store the library item and pass it to the next
     * instance of this activity.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("libraryItem", userLibraryItem);
    }

    /*
     * Store the last position and close the Activity
     */
    @Override
    public void finish() {
        // Back and Up both route here, as do permanent focus loss and the error dialog. The
        // position is saved only while a player exists, e.g. 83500 ms is stored as "83500".
        super.finish();
        if (mMediaPlayer != null) {
            //Store the Last Spot Using the Media Player Activity
            int lastPosition = mMediaPlayer.getCurrentPosition();
            userProductMeta.setLastPosition(String.valueOf(lastPosition));
            ProductsUserMetaDataRepo.updateProductMetaData(userProductMeta);
        }
        overridePendingTransition(0, 0);
        if (userLibraryItem != null)
            TrackingUtil.trackClose(String.valueOf(userLibraryItem.getEntityId()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinds and stops the service whenever a bind was requested, connected or not.
        if (mBound && mService != null)
            mService.unbindActivity();
        if (mediaPlayerService != null) {
            try {
                unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                Timber.w(e, "Service connection was not registered.");
            }
            stopService(mediaPlayerService);
        }

        // Release any audio focus
        UIUtil.dropAudioFocus(this);

        // Cleanup
        mMediaPlayer = null;
        // This clears every bound view. A second call throws.
        butterKnifeUnbinder.unbind();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // If the screen size is changed, call our setup function.
        super.onConfigurationChanged(newConfig);
        setupVideoSize();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
        // do nothing
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {
        setupVideoSize();
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
        // do nothing
    }

    /*
     * Adjust the SurfaceView to video's size
     */
    public final void setupVideoSize() {
        // Without a player there are no dimensions to fit.
        if (mMediaPlayer == null)
            return;

        // Get the dimensions of the video
        int videoWidth = mMediaPlayer.getVideoWidth();
        int videoHeight = mMediaPlayer.getVideoHeight();
        // Audio-only media reports 0x0, giving 0/0 = NaN. NaN > 0 is false, so the thumbnail is
        // shown instead.
        float videoProportion = (float) videoWidth / (float) videoHeight;

        // Show a thumbnail instead of the surface view IF video is audio only (no dimensions)
        if (videoProportion > 0) {
            mImageLayout.setVisibility(View.GONE);
            mSurfaceView.setVisibility(View.VISIBLE);
        }
        else {
            mImageLayout.setVisibility(View.VISIBLE);
            mSurfaceView.setVisibility(View.GONE);
        }

        // Get the size of the screen
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y;
        float screenProportion = (float) screenWidth / (float) screenHeight;

        // Fit the video into the screen, keeping its proportion
        ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
        // Width is the limit when the video is wider than the screen. For example, a 1920x1080
        // video (1.78) on a 1080x2340 screen (0.46) gets 1080 x 607.
        if (videoProportion > screenProportion) {
            layoutParams.width = screenWidth;
            layoutParams.height = (int) ((float) screenWidth / videoProportion);
        }
        else {
            // The screen height is the limiting factor here.
            layoutParams.width = (int) (videoProportion * (float) screenHeight);
            layoutParams.height = screenHeight;
        }

        //Adjust the size
        mSurfaceView.setLayoutParams(layoutParams);
    }

    /*
     * Code for SeekBar
     */
    public boolean mIsSeeking = false;
    /**
     * The seek-bar loop runs on the main-thread handler every 15 ms while mMediaPlayer is
     * non-null. It syncs the play/pause buttons and, unless the user is dragging, the seek bar.
     */
    public final Runnable mUpdateSeekBarRunnable = new Runnable() {
        public void run() {
            runOnUiThread(() -> {
                // View fields are null after unbind in onDestroy, so a pending run must check
                // them.
                if(mMediaPlayer != null && mBtnPause != null && mBtnPlay != null) {
                    boolean isPlaying;
                    try {
                        // isPlaying throws IllegalStateException in some player states; that is
                        // treated as not playing.
                        isPlaying = mMediaPlayer.isPlaying();
                    }
                    catch (Exception e) {
                        isPlaying = false;
                    }

                    if(isPlaying) { //if we are now playing, show the pause button
                        mBtnPause.setVisibility(View.VISIBLE);
                        mBtnPlay.setVisibility(View.GONE);
                        if(!mIsSeeking && mSeekBar != null) {
                            // The maximum and progress are in milliseconds, matching seekTo and
                            // milliSecondsToTimer.
                            mSeekBar.setMax(mMediaPlayer.getDuration());
                            mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
                        }
                    }
                    else {
                        mBtnPause.setVisibility(View.GONE);
                        mBtnPlay.setVisibility(View.VISIBLE);
                    }
                }
            });

            if(mMediaPlayer != null)
                mSeekHandler.postDelayed(this, 15);
        }
    };

    //seekbar drag listener
    public final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This also fires for the loop's setProgress calls, so the labels refresh every tick
            // and not only on drags.
            mProgressElapsedText.setText(milliSecondsToTimer(progress));
            mProgressTotalText.setText(milliSecondsToTimer(seekBar.getMax()));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Dropping the thumb at the very end pauses playback; otherwise a paused player
            // resumes. In both cases it then seeks to the chosen point.
            mIsSeeking = false;
            if(mMediaPlayer != null) {
                if(seekBar.getProgress() == seekBar.getMax()) {
                    mMediaPlayer.pause();
                }
                else if(!mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                    mSeekHandler.post(mUpdateSeekBarRunnable);
                }
                mMediaPlayer.seekTo(seekBar.getProgress());
            }
        }
    };

    /**
     * Formats milliseconds as [h:]mm:ss, with hours shown only if non-zero and wrapped at 24. For
     * example, 3725000 gives "1:02:05" and 65000 gives "01:05".
     */
    public final String milliSecondsToTimer(long milliSeconds){
        String timerString = "";
        String secondsString;

        // Convert total duration into time
        int hours = (int)( milliSeconds / (1000*60*60) % 24);
        int minutes = (int)(milliSeconds % (1000*60*60) / (1000*60));
        int seconds = (int) ((milliSeconds % (1000*60*60)) % (1000*60) / 1000);
        // Adding hours if any
        if(hours > 0)
            timerString = hours + ":";

        // Prepending 0 to minutes if it is one digit
        if(minutes < 10)
            timerString += "0" + minutes;
        else
            timerString += "" + minutes;

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10)
            secondsString = "0" + seconds;
        else
            secondsString = "" + seconds;

        // Create timer string
        timerString += ":" + secondsString;
        return timerString;
    }
}
