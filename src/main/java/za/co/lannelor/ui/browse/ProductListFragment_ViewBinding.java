/*
 * Fills ProductListFragment's view fields from an inflated layout in the constructor, and sets
 * them back to null in unbind. The list, loading and empty-state views are looked up as required
 * views, and Butter Knife throws if any of them is missing. The refresh button is optional: it is
 * found with findViewById, and its click handler is attached only when the button exists. unbind
 * may be called only once per binding.
 */
package za.co.lannelor.ui.browse;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import za.co.lannelor.R;

public class ProductListFragment_ViewBinding implements Unbinder {
  public ProductListFragment target;

  /**
   * Keeps the refresh button that got a listener, so unbind can detach it; it stays null when the
   * layout has no such button.
   */
  public View view7f09056a;

  @UiThread
  public ProductListFragment_ViewBinding(final ProductListFragment target, View source) {
    this.target = target;

    View view;
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListView'", RecyclerView.class);
    target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.loading, "field 'mLoadingView'", ProgressBar.class);
    view = source.findViewById(R.id.refresh_button);
    target.mButtonRefresh = Utils.castView(view, R.id.refresh_button, "field 'mButtonRefresh'", Button.class);
    if (view != null) {
      view7f09056a = view;
      // The debouncing listener suppresses rapid repeated clicks before it forwards a click to the
      // fragment's onRefreshBtnClick.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onRefreshBtnClick();
        }
      });
    }
    target.emptyListView = Utils.findRequiredViewAsType(source, R.id.empty_list_view, "field 'emptyListView'", RelativeLayout.class);
    target.emptyDescription = Utils.findRequiredViewAsType(source, R.id.empty_description, "field 'emptyDescription'", TextView.class);
    target.emptyAction = Utils.findRequiredViewAsType(source, R.id.empty_action, "field 'emptyAction'", TextView.class);
  }

  @Override
  public void unbind() {
    ProductListFragment target = this.target;
    // A second call finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mLoadingView = null;
    target.mButtonRefresh = null;
    target.emptyListView = null;
    target.emptyDescription = null;
    target.emptyAction = null;

    // Removing the listener stops the button from keeping a reference to the fragment after
    // unbinding.
    if (view7f09056a != null) {
      view7f09056a.setOnClickListener(null);
      view7f09056a = null;
    }
  }
}
