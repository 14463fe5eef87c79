/*
 * Connects MediaPlayerActivity's view fields to the views in its layout and releases them again.
 * The constructor looks up each view by id under the given root and assigns it to the matching
 * field. unbind nulls those same fields and forgets the target. The activity keeps this object as
 * its Unbinder and calls unbind in onDestroy.
 */
package za.co.lannelor.ui.reader;

import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.R;

public class MediaPlayerActivity_ViewBinding implements Unbinder {
  public MediaPlayerActivity target;

  /**
   * findRequiredViewAsType throws if a view is missing or of another class; the quoted field name
   * goes into that error message.
   */
  public MediaPlayerActivity_ViewBinding(MediaPlayerActivity target, View source) {
    this.target = target;

    target.mAppBar = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'mAppBar'", Toolbar.class);
    target.mImageLayout = Utils.findRequiredViewAsType(source, R.id.image_layout, "field 'mImageLayout'", LinearLayout.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.product_image, "field 'mImageView'", ImageView.class);
    target.mProgressTotalText = Utils.findRequiredViewAsType(source, R.id.progress_time_total, "field 'mProgressTotalText'", TextView.class);
    target.mProgressElapsedText = Utils.findRequiredViewAsType(source, R.id.progress_time_elapsed, "field 'mProgressElapsedText'", TextView.class);
    target.mBtnPlay = Utils.findRequiredViewAsType(source, R.id.btn_play, "field 'mBtnPlay'", ImageButton.class);
    target.mBtnPause = Utils.findRequiredViewAsType(source, R.id.btn_pause, "field 'mBtnPause'", ImageButton.class);
    target.mMediaLayout = Utils.findRequiredViewAsType(source, R.id.media_background, "field 'mMediaLayout'", FrameLayout.class);
    target.mMediaToolsLayout = Utils.findRequiredViewAsType(source, R.id.media_tools, "field 'mMediaToolsLayout'", LinearLayout.class);
    target.mSurfaceView = Utils.findRequiredViewAsType(source, R.id.surface_view, "field 'mSurfaceView'", SurfaceView.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.progress_seekbar, "field 'mSeekBar'", SeekBar.class);
  }

  @Override
  public void unbind() {
    MediaPlayerActivity target = this.target;
    // Because the target is cleared on the first call, a second unbind throws instead of passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAppBar = null;
    target.mImageLayout = null;
    target.mImageView = null;
    target.mProgressTotalText = null;
    target.mProgressElapsedText = null;
    target.mBtnPlay = null;
    target.mBtnPause = null;
    target.mMediaLayout = null;
    target.mMediaToolsLayout = null;
    target.mSurfaceView = null;
    target.mSeekBar = null;
  }
}
