package za.co.lannelor.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import za.co.lannelor.R;

/**
 * Extends the base binding so the drawer, navigation view and app bar are bound first, then binds
 * the pager and its tabs. Both are required.
 */
public class BrowseActivity_ViewBinding extends BaseActivity_ViewBinding {
  public BrowseActivity target;

  public BrowseActivity_ViewBinding(BrowseActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'mTabLayout'", TabLayout.class);
  }

  @Override
  public void unbind() {
    BrowseActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPager = null;
    target.mTabLayout = null;

    super.unbind();
  }
}
