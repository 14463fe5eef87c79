/*
 * Hosts the main browse screen: a ViewPager of three list tabs (library, reading, archived) linked
 * to a TabLayout, a navigation drawer whose category entries are rebuilt from the database, and a
 * search box that pushes a filter term to the lists. Tabs are identified by their title string
 * resource ids held in mTabs. The selected id is saved to preferences and to the intent, and
 * setTab maps an id back to a pager position. The category observer, the connectivity receiver and
 * the preference listener are registered in onResume and removed in onPause. onResume also starts
 * the download service and reconciles automatic downloads with the current setting, and
 * onSharedPreferenceChanged repeats that when the setting changes.
 */
package za.co.lannelor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.google.android.material.tabs.TabLayout;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.StreamSupport;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Category;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.CategoryRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.services.DownloadService;
import za.co.lannelor.ui.browse.AllListFragment;
import za.co.lannelor.ui.browse.ArchiveListFragment;
import za.co.lannelor.ui.browse.DownloadedListFragment;
import za.co.lannelor.ui.widget.WorkaroundTabLayoutOnPageChangeListener;
import za.co.lannelor.util.Category.CategoryHelper;
import za.co.lannelor.util.ConnectivityUtil;
import za.co.lannelor.util.SignInUtil;
import za.co.lannelor.util.SyncUtil;
import za.co.lannelor.util.UIUtil;
import za.co.lannelor.util.helper.ServiceHelper;

public class BrowseActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
  /**
   * Drawer menu items for the loaded categories, keyed by category id, plus the all-categories
   * item under key -1; they are kept so the next category load can remove exactly these items
   * before adding new ones.
   */
  public final LongSparseArray mCategoryMenuItems = new LongSparseArray();
  @BindView(R.id.pager)
  public ViewPager mPager;
  @BindView(R.id.tab_layout)
  public TabLayout mTabLayout;
  /**
   * Title string resource ids of the tabs in pager order; the ids double as tab identifiers in
   * preferences, intent extras and the adapter's switch.
   */
  public int[] mTabs;
  /**
   * Categories from the latest load; onSelectMenuCategory indexes this list by the selected menu
   * item's id.
   */
  public List categories;
  public CategoryContentObserver categoryContentObserver;
  public LoadCategoriesTask loadCategoriesTask;
  public Bundle mArgs;
  public MenuItem searchItem;
  public SearchView searchView;
  public EditText searchEditText;
  /**
   * Set in onPause and consumed by the next onResume, which then takes the tab from the intent's
   * FLAG_TAB extra.
   */
  public boolean mWasPaused = false;

  /**
   * Registered in onResume and unregistered in onPause; on a connectivity broadcast it syncs
   * catalogue and user content, but only when a connection is present.
   */
  public final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if(ConnectivityUtil.hasConnection(context)) {
        SyncUtil.syncAll();
        SyncUtil.syncUserContent();
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_browse);


    // Set up the view pager & tabs
    final List<Integer> tabs = new ArrayList<>();
    tabs.add(R.string.drawer_library_title);
    tabs.add(R.string.drawer_reading_title);
    tabs.add(R.string.drawer_archived_title);
    final SharedPreferences prefs = LannelorApplication.one().getPreferences();

    mTabs = Ints.toArray(tabs);

    mPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));

    mTabLayout.setupWithViewPager(mPager);

    // setupWithViewPager registers TabLayout's own page-change listener; clearing it and adding
    // the workaround subclass, which calls super, leaves a single listener that keeps the tabs in
    // step with the pager.
    mPager.clearOnPageChangeListeners();
    mPager.addOnPageChangeListener(new WorkaroundTabLayoutOnPageChangeListener(mTabLayout) {
      @Override
      public void onPageSelected(int position) {
        super.onPageSelected(position);
        Timber.d("Page selected %s | %s", position, tabs.get(position));
        // Stores the tab's string resource id, not its position; e.g. selecting position 1 saves
        // R.string.drawer_reading_title, which onResume turns back into a position through setTab.
        prefs.edit()
            .putInt("PREF_BROWSE_SECTION_INDEX", tabs.get(position))
            .apply();
        SyncUtil.syncAll();
      }
    });


    // Remember whether the drawer is opened or closed.
    if (mDrawerLayout != null) {
      mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerOpened(View view) {
          prefs.edit().putBoolean("PREF_BROWSE_DRAWER_IS_OPEN", true).apply();
        }

        @Override
        public void onDrawerClosed(View view) {
          prefs.edit().putBoolean("PREF_BROWSE_DRAWER_IS_OPEN", false).apply();
        }

        @Override
        public void onDrawerSlide(View view, float v) {

        }

        @Override
        public void onDrawerStateChanged(int i) {

        }
      });
    }

    // The observer is created once and fired immediately, so categories load before onResume
    // registers it for later changes.
    if (categoryContentObserver == null) {
      categoryContentObserver = new CategoryContentObserver(new Handler(Looper.getMainLooper()));
      categoryContentObserver.onChange(true);
    }

    //Set ALL categories as default
    LannelorApplication.one().setCategory(null, this);

  }



  @Override
  public void onPause() {
    super.onPause();
    mWasPaused = true;

    // These unregistrations pair with the registrations in onResume; Android throws if an
    // unregistered receiver is unregistered, so the two methods must stay symmetric.
    getContentResolver().unregisterContentObserver(categoryContentObserver);
    unregisterReceiver(networkChangeReceiver);
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    getContentResolver().registerContentObserver(LannelorContract.Categories.buildCategoryUri(),
        true, categoryContentObserver
    );

    // Setup receiver that will notify us when network connectivity
    // is (re)established
    registerReceiver(networkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

    final SharedPreferences prefs = LannelorApplication.one().getPreferences();
    // Defaults to the library tab when no tab has been stored yet.
    int selectedTab = prefs.getInt("PREF_BROWSE_SECTION_INDEX",
        R.string.drawer_library_title);

    // The drawer opens by default on first run; the flag is read before the reset below, so the
    // value in force at this resume still applies.
    if (mDrawerLayout != null &&
        prefs.getBoolean("PREF_BROWSE_DRAWER_IS_OPEN", true)) {
      mDrawerLayout.openDrawer(GravityCompat.START);
    }

    // Only a resume after a pause takes the tab from the intent's FLAG_TAB extra, which
    // onSaveInstanceState writes, falling back to the stored tab. It also records the drawer as
    // closed so the next resume does not reopen it.
    if (mWasPaused) {
      mWasPaused = false;
      mArgs = UIUtil.intentToFragmentArguments(getIntent());

      selectedTab = mArgs.getInt("FLAG_TAB", selectedTab);

      prefs.edit().putBoolean("PREF_BROWSE_DRAWER_IS_OPEN", false).apply();
    }

    final Uri uri = getIntent().getData();
    if (null != uri && null != uri.getScheme()) {
      setTab(0);
    } else {
      setTab(selectedTab);
    }

    // Start the download service only when downloads are enabled
    final SharedPreferences defaultSharedPrefs = PreferenceManager
        .getDefaultSharedPreferences(this);

    // The downloads setting counts as enabled when it has never been set.
    if (defaultSharedPrefs.getBoolean(getString(R.string.pref_downloads_enabled_key), true)) {
      ServiceHelper.startService(new Intent(this, DownloadService.class));
    }

    // Reconciles downloads with the auto-download setting on every resume, since the setting may
    // have changed while the activity was paused and not listening.
    handleAutoDownloads(defaultSharedPrefs.getBoolean(getString(
        R.string.pref_auto_downloads_key), true));

    // Registered last, after the reconciliation above, so changes made while the activity is in
    // front run handleAutoDownloads through onSharedPreferenceChanged.
    defaultSharedPrefs.registerOnSharedPreferenceChangeListener(this);

  }

  @Override
  public void goToNavDrawerItem(MenuItem item) {
    // Category entries share the menu_categories group and are handled before the item-id switch.
    // Library and reading items switch tabs, and every other item falls through to the base class.
    if (item.getGroupId() == R.id.menu_categories) {
      onSelectMenuCategory(item);
      return;
    }
    switch (item.getItemId()) {
      case R.id.drawer_library_item:
        setTab(R.string.drawer_library_title);
        return;
      case R.id.drawer_reading_item:
        setTab(R.string.drawer_reading_title);
        return;
    }
    super.goToNavDrawerItem(item);
  }

  @Override
  public void setupDrawerIconAction() {
    if (mAppBar == null) {
      return;
    }
    // Set hamburger icon on the toolbar.
    if (mDrawerLayout != null) {
      mAppBar.setNavigationIcon(R.drawable.ic_drawer);
      mAppBar.setNavigationOnClickListener(
          view -> mDrawerLayout.openDrawer(GravityCompat.START));
    } else {
      mAppBar.setNavigationIcon(R.drawable.ic_close);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.sign_in:
        SignInUtil.one().SignInIntent(this);
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  public final void onSelectMenuCategory(MenuItem item) {
    if (categories != null) {
      if (mNavigationView != null) {
        // The item id is used as an index into categories; a negative id selects no category,
        // which means all.
        Category category = item.getItemId() >= 0 ? (Category) categories.get(item.getItemId()) : null;
        LannelorApplication.one().setCategory(category, this);

        Timber.d("Category selected %s",
                category != null ? category.getId() : -1L);

        // Notifying the products URI makes observers of product lists reload under the new
        // category.
        getContentResolver().notifyChange(LannelorContract.Products.buildProductsUri(), null);
      }
    }
  }

  public final void setTab(int id) {
    // Maps a title resource id to its pager position; Ints.indexOf returns -1 for an id not in
    // mTabs.
    mPager.setCurrentItem(Ints.indexOf(mTabs, id));
  }

  /**
   * For each entitled product, a missing library item counts as AVAILABLE. When enabled, an
   * AVAILABLE product gets a download_automatically request. When disabled, a product in
   * DOWNLOADING_AUTOMATICALLY or PENDING_AUTOMATICALLY gets cancel_download. Any other status
   * sends nothing. For example, with the setting on, a product with no library item is queued.
   * Each request is a separate DownloadService intent carrying FLAG_ACTION and FLAG_PRODUCT_ID.
   */
  public final void handleAutoDownloads(Boolean enable) {
    StreamSupport.stream(ProductRepo.findAllEntitled())
        .forEach(entry -> {
          final Product product = (Product) entry;
          final UserLibraryItem item = UserLibraryItemRepo.findOneByProductId(product.getId());

          UserLibraryItem.STATUS status;

          if (item == null) {
            status = UserLibraryItem.STATUS.AVAILABLE;
          } else {
            status = item.getStatus();
          }

          String action = null;
          if (enable) {
            if (status == UserLibraryItem.STATUS.AVAILABLE) {
              action = "download_automatically";
            }
          }

          if (!enable) {
            if ((status == UserLibraryItem.STATUS.DOWNLOADING_AUTOMATICALLY ||
                status == UserLibraryItem.STATUS.PENDING_AUTOMATICALLY)) {
              action = "cancel_download";
            }
          }

          if (action != null) {
            final Intent intent = new Intent(this, DownloadService.class);
            intent.putExtra("FLAG_ACTION", action);
            intent.putExtra("FLAG_PRODUCT_ID", product.getId());
            ServiceHelper.startService(intent);
          }
        });
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The tab id goes into the activity's intent rather than outState, so the mWasPaused branch of
    // onResume can read it back through intentToFragmentArguments.
    getIntent().putExtra("FLAG_TAB", mTabs[mPager.getCurrentItem()]);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    if (intent != null) {
      // Replacing the intent lets onResume's URI check, the FLAG_TAB lookup and fragments built
      // later see the new extras.
      setIntent(intent);
      mArgs = UIUtil.intentToFragmentArguments(intent);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.browse, menu);

    //Set search providers

    searchItem = menu.findItem(R.id.action_search);
    if (searchItem != null) {

      // The search view and its text field are set up only once and reused when the menu is
      // inflated again, so the text watcher is attached a single time.
      if (searchView == null) {
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchView.setOnCloseListener(() -> {
          searchItem.collapseActionView();
          // Returning false lets SearchView still run its default close handling after the item is
          // collapsed.
          return false;
        });
      }

      if (searchEditText == null) {
        searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchEditText.setHintTextColor(ContextCompat.getColor(this, R.color.light_text_1));
        searchEditText.setHint(getString(R.string.search_label));

        setSearchListener();
      }
    }

    return super.onCreateOptionsMenu(menu);
  }


  public final void setSearchListener() {
    searchEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

      @Override
      public void afterTextChanged(Editable editable) {
        String filter = searchEditText.getText().toString();
        // Terms shorter than four characters are ignored. Typing "abc" does nothing, while "abcd"
        // notifies the filter-term URI and stores the term for fragments the adapter creates
        // afterwards.
        if(filter.length() < 4) return;
        getContentResolver().notifyChange(LannelorContract.Filter.buildFilterTermUri(filter), null);
        ((PagerAdapter) mPager.getAdapter()).setFilter(filter);
      }
    });
  }

  /**
   * Adapter for the viewpager, showing the main sections of the app.
   */
  public class PagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Last search term from setSearchListener, copied into the arguments of each fragment created
     * after it is set; it is null until then.
     */
    public String filterString = null;

    public PagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      Fragment f = null;
      switch (mTabs[position]) {
        case R.string.drawer_library_title:
          f = new AllListFragment();
          break;
        case R.string.drawer_reading_title:
          f = new DownloadedListFragment();
          break;
        case R.string.drawer_archived_title:
          f = new ArchiveListFragment();
          break;
      }

      // mArgs is one Bundle, built lazily from the intent and shared: every fragment created here
      // receives the same object, with the current filter put into it.
      if (mArgs == null) {
        mArgs = UIUtil.intentToFragmentArguments(getIntent());
      }

      mArgs.putString("filter", filterString);

      if (f != null) {
        f.setArguments(mArgs);
      }

      return f;
    }

    @Override
    public int getCount() {
      return mTabs.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return getString(mTabs[position]);
    }

    public void setFilter(String filterString){
      this.filterString = filterString;
    }
  }


  public void deselectMenuCategory() {

    // Acts only when a category is selected. Resetting to all and notifying both URIs reloads the
    // product lists and, through categoryContentObserver while it is registered, the drawer
    // categories.
    if (LannelorApplication.one().getCategoryId() != -1) {
      LannelorApplication.one().setCategory(null, this);

      getContentResolver().notifyChange(LannelorContract.Products.buildProductsUri(), null);
      getContentResolver().notifyChange(LannelorContract.Categories.buildCategoryUri(), null);
    }
  }


  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String s) {
    // Only the auto-download key is acted on; its value defaults to true, as in onResume.
    if (s.equals(getString(R.string.pref_auto_downloads_key))) {
      handleAutoDownloads(prefs.getBoolean(s, true));
    }
  }

  public class CategoryContentObserver extends ContentObserver {

    /**
     * Creates a content observer.
     *
     * @param handler The handler to run {@link #onChange} on, or null if none.
     */
    public CategoryContentObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
      onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
      //Cancel previous query if still running
      if (loadCategoriesTask != null && loadCategoriesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
        loadCategoriesTask.cancel(true);
      }

      loadCategoriesTask = new LoadCategoriesTask();
      // The thread-pool executor lets this task run without waiting behind other AsyncTasks on the
      // default serial executor.
      loadCategoriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  public class LoadCategoriesTask extends AsyncTask<Void, Void, List> {

    @Override
    public List doInBackground(Void... voids) {
      return CategoryRepo.findAllWithCounts();
    }

    @Override
    public void onPostExecute(List categories) {
      BrowseActivity.this.categories = categories;

      if (mNavigationView != null) {
        final Menu menu = mNavigationView.getMenu();

        // Previously added category items are removed by their saved ids and the map is cleared,
        // so a reload does not duplicate entries.
        for (int i = 0; i < mCategoryMenuItems.size(); i++) {
          menu.removeItem(((MenuItem) mCategoryMenuItems.valueAt(i)).getItemId());
        }

        mCategoryMenuItems.clear();

        final List<Category> cats = (List<Category>) categories;
        int i = 0;
        int allCount = 0;

        // Each category gets an item built with its position i, and the counts are summed for the
        // all entry; e.g. counts 3 and 5 pass 8 to the all item, which is stored under key -1.
        for (final Category c : cats) {
          final MenuItem item = CategoryHelper.forCategory(c, menu, i);
          mCategoryMenuItems.put(c.getId(), item);
          allCount += c.getCount();
          i++;
        }

        final MenuItem all = CategoryHelper.allCategory(menu, allCount);
        mCategoryMenuItems.put(-1L, all);

        // The group is checkable with one checked item at a time, and it is hidden when no
        // categories were loaded.
        menu.setGroupCheckable(R.id.menu_categories, true, true);
        menu.setGroupVisible(R.id.menu_categories, cats.size() > 0);
      }
    }
  }
}
