/*
 * Looks up the four BaseActivity views in source and stores them in the activity's fields; unbind
 * nulls them again.
 */
package za.co.lannelor.ui;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

import za.co.lannelor.R;

/**
 * Binds the views every BaseActivity may have. All four are optional, so a field stays null when
 * the layout lacks its id.
 */
public class BaseActivity_ViewBinding implements Unbinder {
  /**
   * Private, so subclass bindings keep their own target; it is nulled on unbind to mark the
   * bindings cleared.
   */
  private BaseActivity target;

  @UiThread
  public BaseActivity_ViewBinding(BaseActivity target, View source) {
    this.target = target;

    // Optional lookups give null for a missing id but still fail when a view with the id has
    // another type.
    target.mAppBar = Utils.findOptionalViewAsType(source, R.id.app_bar, "field 'mAppBar'", Toolbar.class);
    target.mDrawerLayout = Utils.findOptionalViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.mNavigationView = Utils.findOptionalViewAsType(source, R.id.nav_view, "field 'mNavigationView'", NavigationView.class);
    target.mAppBarLayout = Utils.findOptionalViewAsType(source, R.id.app_bar_layout, "field 'mAppBarLayout'", AppBarLayout.class);
  }

  /**
   * Subclasses must call this from their own unbind; calling it twice throws.
   */
  @Override
  @CallSuper
  public void unbind() {
    BaseActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAppBar = null;
    target.mDrawerLayout = null;
    target.mNavigationView = null;
    target.mAppBarLayout = null;
  }
}
