/*
 * Plays an audiobook chapter by chapter through a bound MediaPlayerService and shows its progress.
 * onCreate loads the library item and its saved metadata, builds the chapter list and calls
 * configureMediaPlayer. configureMediaPlayer releases any earlier binding, marks the chosen
 * chapter as playing and binds the service off the main thread. onMediaPrepared then seeks to the
 * remembered offset and starts a 200 ms loop. That loop swaps play and pause, moves the seek bar
 * and saves "listPosition:milliseconds", which configureChapters reads back on the next open. A
 * list tap, next, previous or chapter completion resets the offset and reruns
 * configureMediaPlayer.
 */
package za.co.lannelor.ui.reader.audiobook;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import java.util.List;

import org.apache.commons.lang.StringUtils;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.domain.UserProductMeta;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.ProductsUserMetaDataRepo;
import za.co.lannelor.services.MediaPlayerService;
import za.co.lannelor.ui.reader.AudioPlayerInterface;
import za.co.lannelor.util.JacketImageUtil;
import za.co.lannelor.util.TrackingUtil;
import za.co.lannelor.util.UIUtil;
import za.co.lannelor.util.dialogs.Dialogs;
import za.co.lannelor.util.helper.AudioBookHelper;
import za.co.lannelor.util.helper.FormatHelper;

/**
 * Receives player results through AudioPlayerInterface and audio focus changes from the system, so
 * playback reacts both to the service and to other apps claiming audio output.
 */
public class AudioBookActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener, AudioPlayerInterface {
    public Unbinder butterKnifeUnbinder;

    @BindView(R.id.media_background) protected FrameLayout mMediaLayout;
    @BindView(R.id.app_bar) protected Toolbar mAppBar;
    @BindView(R.id.image_layout) protected LinearLayout mImageLayout;
    @BindView(R.id.progress_time_total) protected TextView mProgressTotalText;
    @BindView(R.id.progress_time_elapsed) protected TextView mProgressElapsedText;
    @BindView(R.id.btn_play) protected ImageButton mBtnPlay;
    @BindView(R.id.btn_pause) protected ImageButton mBtnPause;
    @BindView(R.id.media_tools) protected LinearLayout mMediaToolsLayout;
    @BindView(R.id.chapters) protected ListView mChapters;
    @BindView(R.id.progress_seekbar) SeekBar mSeekBar;
    @BindView(R.id.product_image) ImageView mProductImage;
    @BindView(R.id.title) TextView mTitle;
    @BindView(R.id.author) TextView mAuthor;
    @BindView(R.id.description) TextView mDescription;
    @BindView(R.id.total_duration) TextView mTotalDuration;

    /**
     * Chapter currently sent to the service; its isPlaying flag drives the list highlight, and its
     * index minus one is treated as its position in the adapter.
     */
    public AudioBookChapter currentChapter;
    public UserLibraryItem userLibraryItem;
    public UserProductMeta userProductMeta;
    public ChapterAdapter mChapterAdapter;
    /**
     * Player handed over in onMediaPrepared; it is null before that and after an error or
     * disconnect, so the code that uses it checks for null first.
     */
    public MediaPlayer mMediaPlayer;
    /**
     * Becomes non-null once any bind has been requested; stopMediaPlayer relies on it to unbind
     * and stop the service.
     */
    public Intent mediaPlayerIntent;

    public MediaPlayerService mService;
    public final Handler mSeekHandler = new Handler();

    /**
     * Set only in onServiceConnected and cleared on disconnect, so it stays false while a bind
     * request is still pending.
     */
    public boolean mBound = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0,0);
        setContentView(R.layout.activity_reader_audiobook);
        butterKnifeUnbinder = ButterKnife.bind(this);

        setSupportActionBar(mAppBar);

        // A fresh start reads the item from the launching Intent and closes at once without it; a
        // recreation reads the copy stored by onSaveInstanceState under the same key.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // Check if we have required data
            if (!intent.hasExtra("libraryItem")) {
                finish();
                return;
            }

            userLibraryItem = (UserLibraryItem) intent.getSerializableExtra("libraryItem");
        } else {
            userLibraryItem = (UserLibraryItem) savedInstanceState.getSerializable("libraryItem");
        }
        // Must run before configureChapters, which reads the saved position from this metadata.
        loadUserProductMeta();

        TrackingUtil.trackOpen(String.valueOf(userLibraryItem.getEntityId()));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(userLibraryItem.getLabel());
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        mBtnPlay.setVisibility(View.VISIBLE);
        // These buttons only start or pause the player; which one is visible is switched by
        // mUpdateSeekBarRunnable on its next tick. IllegalStateException from a player in the
        // wrong state is ignored.
        mBtnPlay.setOnClickListener(view -> {
            try{
                if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                }
            }catch (IllegalStateException ignored) {}
        });

        mBtnPause.setVisibility(View.GONE);
        mBtnPause.setOnClickListener(view -> {
            try{
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
            }catch (IllegalStateException ignored) {}
        });

        // Chapters are configured first so currentChapter and currentPosition are set before
        // configureMediaPlayer passes them to the service.
        configureChapters();
        configureMediaPlayer();
        configureHeader();
    }

    public final void loadUserProductMeta() {
        userProductMeta = ProductsUserMetaDataRepo.getProductMetaData(userLibraryItem);
    }

    /**
     * Millisecond offset inside currentChapter where playback resumes; restored from metadata,
     * reset to 0 on a chapter change and refreshed by the seek-bar loop.
     */
    public int currentPosition = 0;
    public final void configureChapters() {
        // At least one chapter is required, because the first one is picked below without a size
        // check.
        List<AudioBookChapter> chapters = AudioBookHelper.getChapters(userLibraryItem);
        long totalDuration = 0;
        for(AudioBookChapter chapter: chapters){
            totalDuration += chapter.durationMs;
        }
        mTotalDuration.setText(String.format("Duration - %s", FormatHelper.durationFormat(totalDuration)));

        String savedPosition = "";
        // With no metadata record the call throws NullPointerException, which leaves savedPosition
        // empty, so playback begins at the first chapter from 0.
        try {
            savedPosition = userProductMeta.getLastPosition();
        } catch (NullPointerException e) {
        }
        currentChapter = chapters.get(0);
        if (!StringUtils.isEmpty(savedPosition)) {
            // For example "2:45000" selects list position 2 and resumes 45000 ms in; a value
            // without exactly one colon is ignored.
            String[] split = savedPosition.split(":");
            if (split.length == 2) {
                currentChapter = chapters.get(Integer.parseInt(split[0]));
                currentPosition = Integer.parseInt(split[1]);
            }
        }

        mChapterAdapter = new ChapterAdapter(this, chapters);
        mChapters.setAdapter(mChapterAdapter);
        mChapters.setVisibility(View.VISIBLE);

        // Tapping any row, even the current chapter, restarts it from 0 with a fresh service bind.
        mChapters.setOnItemClickListener((parent, chaptersView, position, id) -> {
            if (chapters.size() > position) {
                currentChapter.isPlaying = false;
                currentChapter = chapters.get(position);
                currentPosition = 0;
                configureMediaPlayer();
            }
        });
    }

    public final void configureHeader() {
        // When no product matches the entity id, the header views keep their layout defaults.
        Product product = ProductRepo.findOneByEntityId(userLibraryItem.getEntityId());

        if (product != null) {
            //
            // Set the jacket image.
            //
            JacketImageUtil.with(this, product, 3, mProductImage);
            mTitle.setText(product.getLabel());
            mAuthor.setText(product.getAuthors());
            mDescription.setText(product.getProductDescription());
        }

    }

    /**
     * From {@link AudioPlayerInterface}
     *
     * @param what MediaPlayer error
     * @param extra MediaPlayer error.
     */
    @Override
    public void onMediaError(int what, int extra) {
        Timber.w("Error occurred trying to play media. What: %s Extra: %s",
                  what,  extra);

        // Dropping the player makes the seek-bar loop and the buttons skip it until a new one is
        // prepared.
        mMediaPlayer = null;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.WhiteDialogTheme)
                .setTitle(R.string.alert_dialog_error_title)
                .setMessage(R.string.alert_dialog_media_failed)
                .setPositiveButton(R.string.alert_dialog_ok, (dialog, which) -> finish());

        // The listener passed in finishes the activity when the dialog is answered.
        UIUtil.showActivityDialog(Dialogs.Dialog(this,
                R.string.alert_dialog_error_title,
                R.string.alert_dialog_media_failed,
                (dialog, which) -> finish()), this);
    }

    /**
     * Clean up. Stop playback and close modal
     */
    @Override
    public void finish() {
        super.finish();

        // Releasing here means back, up, focus loss and the error dialog all stop audio; the
        // service itself is stopped later by stopMediaPlayer in onDestroy.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        overridePendingTransition(0,0);

        if (userLibraryItem != null) {
            TrackingUtil.trackClose(String.valueOf(userLibraryItem.getEntityId()));
        }
    }

    @Override
    public void onMediaPrepared(MediaPlayer mp) {
        mMediaPlayer = mp;
        // Redraws the list so the row whose isPlaying was set in configureMediaPlayer shows as
        // highlighted.
        mChapterAdapter.notifyDataSetInvalidated();

        try {
            UIUtil.requestAudioFocus(this);

            // The seek bar works in milliseconds, like getDuration and seekTo, so its progress
            // maps directly to a player position.
            mSeekBar.setMax(mMediaPlayer.getDuration());
            // currentPosition is either the restored offset or 0 after a chapter change.
            mMediaPlayer.seekTo(currentPosition);
            mMediaPlayer.start();
            // Starts the refresh loop, which reposts itself every 200 ms.
            mSeekHandler.post(mUpdateSeekBarRunnable);
        } catch (Exception e) {
            // Handle error from service.
            Timber.w(e, "Error starting media of onMediaPrepared.");
        }
    }

    @Override
    public void onCompleted(MediaPlayer mp) {
        // When a chapter ends playback moves to the next one; after the last chapter nothing
        // changes.
        nextChapter();
    }

    @OnClick(R.id.btn_next)
    public void nextChapter() {
        // next is the current list position, so next + 1 is the following row; for index 3 the row
        // at position 3 loads only when the adapter holds more than 3 items.
        int next = currentChapter.index - 1;
        if (mChapterAdapter.getCount() > next + 1) {
            currentChapter.isPlaying = false;
            currentChapter = (AudioBookChapter) mChapterAdapter.getItem(next + 1);
            currentPosition = 0;
            configureMediaPlayer();
        }
    }

    public final void configureMediaPlayer() {
        // The previous player, binding and service are released before a new bind is requested.
        stopMediaPlayer();

        // Prepare a bundle with the current libraryItem and chapter as arguments
        Bundle bundle = new Bundle();
        bundle.putSerializable("libraryItem", userLibraryItem);
        bundle.putSerializable("chapter", currentChapter);
        // Set before binding so the highlight is already correct when onMediaPrepared refreshes
        // the list.
        currentChapter.isPlaying = true;

        // Create the intent
        mediaPlayerIntent = new Intent(AudioBookActivity.this, MediaPlayerService.class);
        mediaPlayerIntent.putExtras(bundle);
        final Intent bindIntent = mediaPlayerIntent;

        // bindService runs on the app executor, so the connection may not be registered yet when
        // stopMediaPlayer next runs; stopMediaPlayer catches that case.
        LannelorApplication.mExecutor.execute(() -> {
            // Bind to the media player service. Everything else will be taken care of by onServiceConnected.
            bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
        });
    }

    public final void stopMediaPlayer() {
        if (mMediaPlayer != null) {
            try {
                // stop on a player in the wrong state throws IllegalStateException, which is
                // ignored so the rest of the teardown still runs.
                mMediaPlayer.stop();
            } catch (IllegalStateException ignored) { }
        }

        // Detaches the activity from the service before dropping the binding and stopping the
        // service, whenever a bind was requested, connected or not.
        if (mBound && mService != null)
            mService.unbindActivity();
        if (mediaPlayerIntent != null) {
            try {
                // Unbinding a connection that was never registered throws
                // IllegalArgumentException; it is logged and the service is stopped anyway.
                unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                Timber.w(e, "Service connection was not registered.");
            }
            stopService(mediaPlayerIntent);
        }
    }

    public final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            // The cast to the local binder type works only while the service runs in this process.
            mService = binder.getService();
            // The activity is registered with the service before initMediaPlayer is asked to set
            // up playback.
            mService.bindActivity(AudioBookActivity.this);
            mService.initMediaPlayer();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            if (mService != null) {
                mService.unbindActivity();
            }
            // The player belonged to the lost service, so it is dropped and the refresh loop stops
            // using it.
            mMediaPlayer = null;
            mBound = false;
        }
    };

    /**
     * True while the user drags the seek bar, so the refresh loop neither moves the thumb nor
     * overwrites currentPosition under the finger.
     */
    public boolean mIsSeeking = false;

    public final Runnable mUpdateSeekBarRunnable = new Runnable() {
        @Override
        public void run() {

            // The repost at the end runs on every tick, even with no player, so the loop continues
            // until onDestroy removes it.
            runOnUiThread(() -> {
                // View fields are checked because unbinding sets them to null.
                if (        (mMediaPlayer != null)
                            && (AudioBookActivity.this.mBtnPause != null)
                            && (AudioBookActivity.this.mBtnPlay != null) ) {

                    boolean isPlaying = false;

                    try {
                        // isPlaying can throw on a released player; any failure is treated as not
                        // playing.
                        isPlaying = mMediaPlayer.isPlaying();
                    } catch (Exception ignored) {}
                    if (isPlaying) {
                        mBtnPause.setVisibility(View.VISIBLE);
                        mBtnPlay.setVisibility(View.GONE);
                        if (!mIsSeeking && (mSeekBar != null)) {
                            // While playing, the position is read, saved and shown about five
                            // times a second, so a reopened book resumes close to where it
                            // stopped.
                            currentPosition = mMediaPlayer.getCurrentPosition();
                            saveCurrentPosition();
                            mSeekBar.setProgress(currentPosition);
                        }
                    } else {

                        mBtnPause.setVisibility(View.GONE);
                        mBtnPlay.setVisibility(View.VISIBLE);
                    }
                }

                mSeekHandler.postDelayed(this, 200);
            });
        }
    };

    public final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener
            = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Fires for user drags and for programmatic setProgress alike, so the time labels
            // follow playback as well.
            mProgressElapsedText.setText(milliSecondsToTimer(progress));
            mProgressTotalText.setText(milliSecondsToTimer(seekBar.getMax()));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mIsSeeking = false;

            if (mMediaPlayer != null) {
                int progress = seekBar.getProgress();
                // If we were playing, pause, seek and resume. Otherwise, if we were not playing
                // don't resume.
                boolean shouldResume = false;

                if (mMediaPlayer.isPlaying()) {
                    shouldResume = true;
                    mMediaPlayer.pause();
                }

                // currentPosition is not changed here; while playing, the next refresh tick reads
                // it back from the player.
                mMediaPlayer.seekTo(progress);

                if (shouldResume) {
                    mMediaPlayer.start();
                }
            }
        }
    };

    /**
     * Each call writes "listPosition:milliseconds", read here, on a new thread, e.g. chapter index 3 at 45000
     * ms stores "2:45000". configureChapters reads this back.
     */
    public final void saveCurrentPosition() {
        // Without metadata there is nowhere to keep the position, so nothing is saved.
        if (userProductMeta == null) {
            return;
        }
        String value = (currentChapter.index - 1) + ":" + currentPosition;
        // The repository write runs off the UI thread, and the string is built first so the thread
        // stores this tick's values.
        new Thread(() -> {
            userProductMeta.setLastPosition(value);
            ProductsUserMetaDataRepo.updateProductMetaData(userProductMeta);
        }).start();
    }

    @OnClick(R.id.btn_prev)
    public void previousChapter() {
        // prev is the current list position; prev > 0 blocks stepping back from the first chapter,
        // and for index 3 the row at position 1 is loaded.
        int prev = currentChapter.index - 1;
        if (mChapterAdapter.getCount() > prev && prev > 0) {
            currentChapter.isPlaying = false;
            currentChapter = (AudioBookChapter) mChapterAdapter.getItem(prev - 1);
            currentPosition = 0;
            configureMediaPlayer();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // A short interruption only pauses; a later AUDIOFOCUS_GAIN resumes playback.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                // Regaining focus with no player closes the screen.
                if (mMediaPlayer == null) {
                    finish();
                } else {
                    try {
                        if(!mMediaPlayer.isPlaying()) {
                            mMediaPlayer.start();
                        }
                        // Full volume undoes the 0.1 set while ducking.
                        mMediaPlayer.setVolume(1f, 1f);
                    }catch (IllegalStateException ignored) {}
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss closes the activity, and finish releases the player.
                finish();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    // Ducking lowers volume to a tenth instead of pausing.
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save instance state of the activity to keep between rotations and pause/resumes
        outState.putSerializable("libraryItem", userLibraryItem);
        outState.putSerializable("chapter", currentChapter);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The refresh loop is removed before teardown, and the views are unbound last.
        mSeekHandler.removeCallbacks(mUpdateSeekBarRunnable);
        stopMediaPlayer();
        UIUtil.dropAudioFocus(this);
        mMediaPlayer = null;

        butterKnifeUnbinder.unbind();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Formats milliseconds as [h:]mm:ss; 3725000 gives "1:02:05" and 65000 gives "01:05". Hours
     * are taken modulo 24, so 25 hours shows as "1:00:00".
     */
    public final String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString;

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60) % 24);
        int minutes = (int)(milliseconds % (1000*60*60) / (1000*60));
        int seconds = (int) ((milliseconds % (1000*60*60) % (1000*60) / 1000));
        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}

        finalTimerString = finalTimerString + (minutes < 10 ? "0" + minutes : "" + minutes) + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

}
