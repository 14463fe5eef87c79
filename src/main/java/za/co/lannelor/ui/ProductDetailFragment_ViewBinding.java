/*
 * Connects ProductDetailFragment's view fields and action-button click to views in an inflated
 * layout, and later disconnects them. The constructor looks up each required id under the source
 * view, casts it to the field's type and assigns it on the fragment, and routes action-button
 * clicks through a debouncing listener to onActionButton. unbind nulls those fields, removes the
 * listener and may run only once per instance; the fragment keeps this object as the Unbinder
 * returned by ButterKnife.bind.
 */
package za.co.lannelor.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import za.co.lannelor.R;

public class ProductDetailFragment_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind, which is how a second unbind is detected.
   */
  public ProductDetailFragment target;

  /**
   * Held only so unbind can remove its click listener.
   */
  public View actionBtnView;

  public ProductDetailFragment_ViewBinding(final ProductDetailFragment target, View source) {
    this.target = target;

    View view;
    // The description text is what the lookup reports in its error when the id is missing from the
    // layout.
    view = Utils.findRequiredView(source, R.id.action_btn, "field 'actionBtn' and method 'onActionButton'");
    target.actionBtn = Utils.castView(view, R.id.action_btn, "field 'actionBtn'", Button.class);
    actionBtnView = view;
    // The debouncing listener drops repeat taps that arrive before the current click has been
    // handled, so one tap starts one action.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionButton();
      }
    });
    target.progressTextStart = Utils.findRequiredViewAsType(source, R.id.download_progress_text1, "field 'progressTextStart'", TextView.class);
    target.progressTextEnd = Utils.findRequiredViewAsType(source, R.id.download_progress_text2, "field 'progressTextEnd'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    // Left as a plain View, so no cast or type check is made for it.
    target.progressLayout = Utils.findRequiredView(source, R.id.progress_layout, "field 'progressLayout'");
    target.imageView = Utils.findRequiredViewAsType(source, R.id.product_list_item_image, "field 'imageView'", ImageView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.product_title, "field 'titleView'", TextView.class);
    target.downloadSizeText = Utils.findRequiredViewAsType(source, R.id.download_size, "field 'downloadSizeText'", TextView.class);
    target.isbnText = Utils.findRequiredViewAsType(source, R.id.isbn, "field 'isbnText'", TextView.class);
    target.expiresText = Utils.findRequiredViewAsType(source, R.id.expires, "field 'expiresText'", TextView.class);
    target.summaryView = Utils.findRequiredViewAsType(source, R.id.summary, "field 'summaryView'", TextView.class);
    target.publisherView = Utils.findRequiredViewAsType(source, R.id.publisher, "field 'publisherView'", TextView.class);
    target.isbnLayout = Utils.findRequiredViewAsType(source, R.id.isbn_layout, "field 'isbnLayout'", LinearLayout.class);
    target.publisherLayout = Utils.findRequiredViewAsType(source, R.id.publisher_layout, "field 'publisherLayout'", LinearLayout.class);
    target.loadingLayout = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loadingLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ProductDetailFragment target = this.target;
    // A second unbind fails here because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actionBtn = null;
    target.progressTextStart = null;
    target.progressTextEnd = null;
    target.progressBar = null;
    target.progressLayout = null;
    target.imageView = null;
    target.titleView = null;
    target.downloadSizeText = null;
    target.isbnText = null;
    target.expiresText = null;
    target.summaryView = null;
    target.publisherView = null;
    target.isbnLayout = null;
    target.publisherLayout = null;
    target.loadingLayout = null;

    // Removing the listener drops its reference to the fragment along with the view fields.
    actionBtnView.setOnClickListener(null);
    actionBtnView = null;
  }
}
