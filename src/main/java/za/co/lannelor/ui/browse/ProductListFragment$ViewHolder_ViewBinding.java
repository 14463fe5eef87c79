/*
 * Attaches the views of one product list item to the fields of a ProductListFragment.ViewHolder,
 * and detaches them again. The constructor looks up each view by id in the given item view and
 * stores it in the holder. unbind nulls those same fields and also clears its own target, so it
 * works only once.
 */
package za.co.lannelor.ui.browse;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.R;

public class ProductListFragment$ViewHolder_ViewBinding implements Unbinder {
  public ProductListFragment.ViewHolder target;

  public ProductListFragment$ViewHolder_ViewBinding(ProductListFragment.ViewHolder target,
      View source) {
    this.target = target;

    // Required lookups (image, text1 label, menu icon, entitlement badge) throw an exception
    // naming the field when the item layout lacks the id. Optional lookups leave the field null,
    // which is why the adapter null-checks itemFoot, the three progress views and subLineView
    // before using them.
    target.imageView = Utils.findRequiredViewAsType(source, R.id.product_list_item_image, "field 'imageView'", ImageView.class);
    target.itemFoot = Utils.findOptionalViewAsType(source, R.id.product_list_item_foot, "field 'itemFoot'", LinearLayout.class);
    target.progressLayout = Utils.findOptionalViewAsType(source, R.id.progress_layout, "field 'progressLayout'", LinearLayout.class);
    target.progressLabel = Utils.findOptionalViewAsType(source, R.id.progress_label, "field 'progressLabel'", TextView.class);
    target.progressBar = Utils.findOptionalViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.subLineView = Utils.findOptionalViewAsType(source, android.R.id.text2, "field 'subLineView'", TextView.class);
    target.labelView = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'labelView'", TextView.class);
    target.itemMenu = Utils.findRequiredViewAsType(source, R.id.product_list_item_menu, "field 'itemMenu'", ImageView.class);
    target.entitlementBadge = Utils.findRequiredViewAsType(source, R.id.entitlementBadge, "field 'entitlementBadge'", TextView.class);
  }

  @Override
  public void unbind() {
    ProductListFragment.ViewHolder target = this.target;
    // Because target is cleared before the fields, a second unbind call fails here rather than
    // silently repeating the work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.itemFoot = null;
    target.progressLayout = null;
    target.progressLabel = null;
    target.progressBar = null;
    target.subLineView = null;
    target.labelView = null;
    target.itemMenu = null;
    target.entitlementBadge = null;
  }
}
