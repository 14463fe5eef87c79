package za.co.lannelor.ui;

import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;

/**
 * Base of the app's screens. setContentView binds the subclass's views, installs the app_bar
 * Toolbar as the action bar and wires the navigation drawer, when the layout has them. Started
 * activities are counted for LannelorApplication.isAppInForeground.
 */
public class BaseActivity extends AppCompatActivity {
    @Nullable
    @BindView(R.id.app_bar)
    public Toolbar mAppBar;
    @Nullable
    @BindView(R.id.drawer_layout)
    public DrawerLayout mDrawerLayout;
    @Nullable
    @BindView(R.id.nav_view)
    public NavigationView mNavigationView;
    @Nullable
    @BindView(R.id.app_bar_layout)
    public AppBarLayout mAppBarLayout;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ButterKnife.bind(this);

        if (mAppBar != null) {
            setSupportActionBar(mAppBar);
        }

        setupDrawerIconAction();

        if (mNavigationView != null) {
            mNavigationView.setNavigationItemSelectedListener(item -> {
                goToNavDrawerItem(item);
                return true;
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LannelorApplication.one().incActivities();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LannelorApplication.one().decActivities();
    }

    /**
     * With a drawer, the toolbar's navigation button opens it. Subclasses set their own icon and
     * action.
     */
    public void setupDrawerIconAction() {
        if (mAppBar != null && mDrawerLayout != null) {
            mAppBar.setNavigationOnClickListener(view -> mDrawerLayout.openDrawer(GravityCompat.START));
        }
    }

    /**
     * Handles a drawer item the subclass did not handle: the drawer closes.
     */
    public void goToNavDrawerItem(MenuItem item) {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * The Up button the subclasses enable goes back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
