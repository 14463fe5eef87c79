/*
 * Connects AudioBookActivity to its layout: the constructor looks up each bound view by id and
 * type and stores it in the activity's field. It also wires the btn_next and btn_prev clicks to
 * nextChapter and previousChapter through debouncing listeners. unbind clears those fields and
 * listeners and may be called only once per instance.
 */
package za.co.lannelor.ui.reader.audiobook;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import za.co.lannelor.R;

public class AudioBookActivity_ViewBinding implements Unbinder {
  public AudioBookActivity target;

  /**
   * Holds the btn_next view so unbind can detach its click listener.
   */
  public View view7f0900e8;

  /**
   * Holds the btn_prev view so unbind can detach its click listener.
   */
  public View view7f0900eb;

  public AudioBookActivity_ViewBinding(final AudioBookActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup requires the view to exist with the given type; the quoted text names the field
    // in the library's failure message.
    target.mAppBar = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'mAppBar'", Toolbar.class);
    target.mImageLayout = Utils.findRequiredViewAsType(source, R.id.image_layout, "field 'mImageLayout'", LinearLayout.class);
    target.mProgressTotalText = Utils.findRequiredViewAsType(source, R.id.progress_time_total, "field 'mProgressTotalText'", TextView.class);
    target.mProgressElapsedText = Utils.findRequiredViewAsType(source, R.id.progress_time_elapsed, "field 'mProgressElapsedText'", TextView.class);
    target.mBtnPlay = Utils.findRequiredViewAsType(source, R.id.btn_play, "field 'mBtnPlay'", ImageButton.class);
    target.mBtnPause = Utils.findRequiredViewAsType(source, R.id.btn_pause, "field 'mBtnPause'", ImageButton.class);
    target.mMediaLayout = Utils.findRequiredViewAsType(source, R.id.media_background, "field 'mMediaLayout'", FrameLayout.class);
    target.mMediaToolsLayout = Utils.findRequiredViewAsType(source, R.id.media_tools, "field 'mMediaToolsLayout'", LinearLayout.class);
    target.mChapters = Utils.findRequiredViewAsType(source, R.id.chapters, "field 'mChapters'", ListView.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.progress_seekbar, "field 'mSeekBar'", SeekBar.class);
    target.mProductImage = Utils.findRequiredViewAsType(source, R.id.product_image, "field 'mProductImage'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mAuthor = Utils.findRequiredViewAsType(source, R.id.author, "field 'mAuthor'", TextView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'mDescription'", TextView.class);
    target.mTotalDuration = Utils.findRequiredViewAsType(source, R.id.total_duration, "field 'mTotalDuration'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_next, "method 'nextChapter'");
    view7f0900e8 = view;
    // DebouncingOnClickListener drops rapid repeat taps, so a double tap does not skip two
    // chapters at once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextChapter();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_prev, "method 'previousChapter'");
    view7f0900eb = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.previousChapter();
      }
    });
  }

  @Override
  public void unbind() {
    AudioBookActivity target = this.target;
    // A second call fails because target was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the activity's null checks, such as those in the seek-bar loop, see
    // that the views are gone.
    target.mAppBar = null;
    target.mImageLayout = null;
    target.mProgressTotalText = null;
    target.mProgressElapsedText = null;
    target.mBtnPlay = null;
    target.mBtnPause = null;
    target.mMediaLayout = null;
    target.mMediaToolsLayout = null;
    target.mChapters = null;
    target.mSeekBar = null;
    target.mProductImage = null;
    target.mTitle = null;
    target.mAuthor = null;
    target.mDescription = null;
    target.mTotalDuration = null;

    // Listeners are removed so the views no longer hold callbacks into the activity.
    view7f0900e8.setOnClickListener(null);
    view7f0900e8 = null;
    view7f0900eb.setOnClickListener(null);
    view7f0900eb = null;
  }
}
