/*
 * Shows products from a cursor loader in a grid and lets the user open, download, cancel, archive,
 * unarchive or remove them. Subclasses supply the list layout, the loader id and the loader
 * itself. onCreateView binds the views, builds the grid, starts the loader and registers a filter
 * observer, while onResume and onPause add and remove the sync receiver and the app bar listener.
 * Each load result goes to ProductRecyclerAdapter, which binds rows from the cursor and wires
 * their click handlers. A long press or a tap on the item menu records that item in the
 * longClicked fields. onCreateContextMenu builds its entries from those fields, and
 * onContextItemSelected dispatches on the chosen entry's title.
 */
package za.co.lannelor.ui.browse;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.google.android.material.appbar.AppBarLayout;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.HighlightRepo;
import za.co.lannelor.repository.LibraryItemRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.ProductsUserMetaDataRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.services.DownloadService;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.OpenReaderActivity;
import za.co.lannelor.ui.ProductDetailActivity;
import za.co.lannelor.ui.widget.CursorRecyclerAdapter;
import za.co.lannelor.ui.widget.RecyclerImageOnScrollListener;
import za.co.lannelor.util.JacketImageUtil;
import za.co.lannelor.util.SyncUtil;
import za.co.lannelor.util.TrackingUtil;
import za.co.lannelor.util.UIUtil;
import za.co.lannelor.util.helper.ServiceHelper;

/**
 * This class is the parent for all the fragments that have a list view that have the ability to filter products.
 */
public abstract class ProductListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AppBarLayout.OnOffsetChangedListener {

    @BindView(R.id.list_view)
    protected RecyclerView mListView;
    @BindView(R.id.loading)
    protected ProgressBar mLoadingView;
    @BindView(R.id.refresh_button)
    protected Button mButtonRefresh;
    /**
     * Created once, on the first load result, and reused after that; later results only swap its
     * cursor with changeCursor.
     */
    public CursorRecyclerAdapter mCursorAdapter;

    public GridLayoutManager mLayoutManager;

    @BindView(R.id.empty_list_view)
    protected RelativeLayout emptyListView;
    @BindView(R.id.empty_description)
    protected TextView emptyDescription;
    @BindView(R.id.empty_action)
    protected TextView emptyAction;
    public ViewGroup mRootView;

    /**
     * Last cursor delivered by the loader. onLoadFinished compares each new result against it, and
     * the adapter reads the STATUS, download byte and REMOVED columns from it while binding.
     */
    public Cursor mCursor;

    /**
     * Inflated as the fragment's root in onCreateView; it must contain the list, loading, refresh
     * and empty-state views bound by the fields above.
     */
    public abstract int getProductListLayout();

    /**
     * Id used by every initLoader and restartLoader call in this class. onCreateLoader is not
     * implemented here, so each concrete subclass provides the loader for this id.
     */
    public abstract int getLoaderId();

    /**
     * Row layout inflated by the adapter. An override must still contain the ids the ViewHolder
     * requires: the image, text1, the menu icon and the entitlement badge.
     */
    public int getProductItemLayout() {
        return R.layout.product_cell;
    }

    /**
     * The button label follows the same test as onRefreshBtnClick. With no category selected it
     * reads refresh, and a click syncs; with a category selected it reads reset, and a click
     * deselects the category.
     */
    public void showEmptyView() {
        mLoadingView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        emptyListView.setVisibility(View.VISIBLE);

        if (mButtonRefresh != null) {
            if (LannelorApplication.one().getCategory() == null) {
                mButtonRefresh.setText(getString(R.string.refresh));
            } else {
                mButtonRefresh.setText(getString(R.string.reset));
            }
        }
    }

    /**
     * Called at the end of onCreateView; empty here, so a subclass can fill in emptyDescription
     * and emptyAction.
     */
    public void configureEmptyView() {

    }

    //Whether to show the "remove this item" context menu option
    public boolean showRemoveThisItemOption = false;

    /**
     * Null means unfiltered. It is set from the "filter" argument in onCreateView and by filter(),
     * always just before a loader restart, so the loader built for getLoaderId can read the
     * current value.
     */
    public String filterString;

    /**
     * Created by registerFilterListener in onCreateView and unregistered in onDestroyView, so it
     * lives only as long as the view.
     */
    public FilterObserver filterObserver;

    //A filter observer listens for when a filter was applied on another fragment.
    public class FilterObserver extends ContentObserver{
        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on.
         */
        public FilterObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Passing a null URI sends callers that give no URI down the branch that clears the
            // filter.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri){
            // The filter text is the last path segment, taken only when the URI has more than one
            // segment. For example, segments [x, shoes] filter by shoes, while a URI with a single
            // segment, or no URI, resets to unfiltered.
            if(uri != null && uri.getPathSegments().size() > 1){
                String segment = uri.getLastPathSegment();
                filter(segment);
            }else{
                filter(null);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The filter is read from the arguments, so a tab built after a search starts filtered;
        // without arguments the view starts unfiltered.
        if (getArguments() != null) {
            // A Bundle without a "filter" key also yields null here.
            filterString = getArguments().getString("filter");
        } else {
            filterString = null;
        }

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        mRootView = (ViewGroup) inflater.inflate(
                getProductListLayout(), container, false);

        // Must run before the grid setup below, since mListView and the other bound fields are
        // null until this call.
        ButterKnife.bind(this, mRootView);

        // The column count comes from a resource integer, so it can vary with screen
        // configuration.
        int gridColumnCount = getResources().getInteger(R.integer.lannelor_grid_count);
        mLayoutManager = new GridLayoutManager(getContext(), gridColumnCount);
        mListView.setLayoutManager(mLayoutManager);

        mListView.addOnScrollListener(new RecyclerImageOnScrollListener());

        // Initialise CursorLoader
        if (savedInstanceState != null) {
            // When restoring from saved state, initLoader reuses an existing loader and its last
            // result. On a fresh start, restartLoader discards any earlier loader so the query
            // runs against the filterString just read.
            getLoaderManager().initLoader(getLoaderId(), null, this);
        } else {
            getLoaderManager().restartLoader(getLoaderId(), null, this);
        }

        this.registerForContextMenu(mRootView);
        registerFilterListener();
        //Configure the empty view
        configureEmptyView();

        return mRootView;
    }

    public final void registerFilterListener(){
        // A handler on the main looper makes onChange, and therefore filter() and the loader
        // restart, run on the UI thread.
        filterObserver = new FilterObserver(new Handler(Looper.getMainLooper()));

        // notifyForDescendants is true, so a change to any URI below the filter URI, such as one
        // with a filter segment appended, also reaches the observer.
        getActivity().getContentResolver()
                .registerContentObserver(
                        LannelorContract.Filter.buildFilterUri(),
                        true,
                        filterObserver);
    }

    @Override
    public void onDestroyView() {
        // Pairs with registerFilterListener. Without this, the observer would keep restarting the
        // loader for a fragment whose views are gone.
        getActivity().getContentResolver().unregisterContentObserver(filterObserver);
        super.onDestroyView();
    }

    /**
     * Set in onPause and consumed in onResume, so the list reloads on each return to the
     * foreground and picks up changes missed while the sync receiver was unregistered.
     */
    public boolean mWasPaused = false;

    @Override
    public void onResume() {
        super.onResume();

        // The cast limits this fragment to a BrowseActivity host; any other activity causes a
        // ClassCastException here and in onPause.
        BrowseActivity browseActivity = (BrowseActivity) getActivity();
        // While resumed, any local API_SYNC broadcast restarts the loader.
        LocalBroadcastManager.getInstance(browseActivity).registerReceiver(dataSyncReceiver,
                new IntentFilter("za.co.lannelor.intent.action.API_SYNC"));

        if (mWasPaused) {
            mWasPaused = false;
            // restartLoader rather than initLoader, so the query actually runs again instead of
            // handing back the cached result.
            getLoaderManager().restartLoader(getLoaderId(), null, this);
        }

        //Listens for when the app bar expands
        if(browseActivity.mAppBarLayout != null) {
            browseActivity.mAppBarLayout.addOnOffsetChangedListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        BrowseActivity browseActivity = (BrowseActivity) getActivity();
        LocalBroadcastManager.getInstance(browseActivity).unregisterReceiver(dataSyncReceiver);

        mWasPaused = true;

        //unregister the listener
        if(browseActivity.mAppBarLayout != null) {
            // Mirrors the add in onResume; otherwise the app bar would keep a reference to this
            // fragment while it is paused.
            browseActivity.mAppBarLayout.removeOnOffsetChangedListener(this);
        }
    }

    /**
     * A single final instance, so the receiver onPause unregisters is the same one onResume
     * registered.
     */
    public final BroadcastReceiver dataSyncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            getLoaderManager().restartLoader(getLoaderId(), null, ProductListFragment.this);
        }
    };

    /**
     * Empty here; a subclass can override it to react to the app bar offset, which arrives only
     * between onResume and onPause.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The first result builds the adapter with its cursor directly, so no changeCursor is
        // needed on that pass.
        if (mCursorAdapter == null) {
            mCursorAdapter = new ProductRecyclerAdapter(data);
        }
        // Attaches the adapter only when the list doesn't already hold it. This happens, for
        // example, when onCreateView has built a new RecyclerView while the adapter field still
        // holds the earlier adapter.
        if (mListView.getAdapter() != mCursorAdapter) {
            mListView.setAdapter(mCursorAdapter);
        }

        // On the first result mCursor is null and the adapter already holds data. After that, a
        // different cursor is swapped in, while the same cursor delivered again is left alone.
        if (mCursor != null && mCursor != data) {
            mCursorAdapter.changeCursor(data);
        }
        mCursor = data;

        // A null result leaves all the views as they were.
        if (data == null)
            return;

        // An empty result shows the empty view, and a non-empty one goes to checkRefresh.
        // showListView is not called anywhere in this class.
        if (data.getCount() == 0) {
            showEmptyView();
        } else {
            checkRefresh();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (null != mCursorAdapter) {
            // Releases the cursor the loader is about to close, so the adapter no longer reads
            // from it.
            mCursorAdapter.changeCursor(null);
        }
    }

    /**
     * Hook for non-empty results; empty here.
     */
    public void checkRefresh() {

    }

    public void showLoadingView() {
        mLoadingView.setVisibility(View.VISIBLE);
        emptyListView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
    }

    public void showListView() {
        mLoadingView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        emptyListView.setVisibility(View.GONE);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.product_list_item_image)
        ImageView imageView;
        @BindView(R.id.product_list_item_foot)
        @Nullable
        LinearLayout itemFoot;
        @BindView(R.id.progress_layout)
        @Nullable
        LinearLayout progressLayout;
        @BindView(R.id.progress_label)
        @Nullable
        TextView progressLabel;
        @BindView(R.id.progress_bar)
        @Nullable
        ProgressBar progressBar;
        @BindView(android.R.id.text2)
        @Nullable
        TextView subLineView;
        @BindView(android.R.id.text1)
        TextView labelView;
        @BindView(R.id.product_list_item_menu)
        ImageView itemMenu;
        @BindView(R.id.entitlementBadge)
        TextView entitlementBadge;

        public ViewHolder(View v) {
            super(v);
            // Fills the fields through the matching binding class; a layout missing a required id
            // fails here.
            ButterKnife.bind(this, v);
        }
    }

    /**
     * Show the values of either, the product document type, the reference code, the
     * authors, the publisher or the category in that order or priority.
     *
     * @param product The product to show the sub line of.
     * @return The value to show in the product list.
     */
    public static String showProductSubLine(Product product){
        // The document type must be non-null, since toString is called on it. The code falls back
        // in this order: document type, reference code, publisher, authors, category. For example,
        // with empty type and code, publisher P and authors A, the result is P.
        String subLine = product.getDocumentType().toString();
        String code = product.getReferenceCode();
        String authors = product.getAuthors();
        String publisher = product.getPublisher();
        String category = product.getCategory();

        if (TextUtils.isEmpty(subLine)) {
            if (TextUtils.isEmpty(code)) {
                if (TextUtils.isEmpty(publisher)) {
                    if (TextUtils.isEmpty(authors)) {
                        subLine = category;
                    } else {
                        subLine = authors;
                    }
                } else {
                    subLine = publisher;
                }
            } else {
                subLine = code;
            }
        }

        return subLine;
    }

    public class ProductRecyclerAdapter extends CursorRecyclerAdapter<ViewHolder> {

        public final LayoutInflater layoutInflater;

        public ProductRecyclerAdapter(Cursor cursor){
            super(cursor);
            // getContext is read once, at construction, which happens in onLoadFinished while the
            // fragment is attached.
            layoutInflater = LayoutInflater.from(getContext());
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = layoutInflater.inflate(getProductItemLayout(), parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onViewRecycled(@NonNull ViewHolder holder) {
            // Clears the listeners so a holder in the recycle pool cannot fire callbacks that
            // captured its previous product.
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setOnClickListener(null);
            super.onViewRecycled(holder);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, Cursor cursor) {
            Product product = LannelorContract.Products.fromCursor(cursor);
            String productLabel = product.getLabel();

            // The STATUS column must hold the exact name of a STATUS constant. valueOf throws for
            // any other text and for null, which would stop binding.
            UserLibraryItem.STATUS productStatus =
                    UserLibraryItem.STATUS.valueOf(mCursor.getString(
                    mCursor.getColumnIndexOrThrow("STATUS")));

            // Link items are always treated as complete. As a result, a tap opens the reader, the
            // context menu offers open, and the progress area falls to the default case and is
            // hidden.
            if (product.getDocumentType() == Product.DOCUMENT_TYPE.LINK && productStatus !=
                    UserLibraryItem.STATUS.COMPLETE) {
                productStatus = UserLibraryItem.STATUS.COMPLETE;
            }

            // Copied to a final local so the click lambdas below can capture it.
            final UserLibraryItem.STATUS status = productStatus;
            long downloadBytes = mCursor.getLong(
                    mCursor.getColumnIndexOrThrow("DOWNLOAD_BYTES"));
            long totalBytes = mCursor.getLong(
                    mCursor.getColumnIndexOrThrow("DOWNLOAD_TOTAL_BYTES"));

            // Only the value 1 counts as removed; every other value means entitled.
            final boolean removed = mCursor.getInt(
                    mCursor.getColumnIndexOrThrow("REMOVED")) == 1;
            // Queried on every bind. The result decides whether the long-press menu offers the
            // journal entry.
            final boolean hasHighlights = HighlightRepo.hasHighlightsForProduct(
                    product.getEntityId());

            holder.labelView.setText(productLabel);

            if (holder.subLineView != null) {
                holder.subLineView.setText(showProductSubLine(product));
            }

            JacketImageUtil.with(getActivity(), product, 2, holder.imageView);

            holder.itemView.setOnClickListener(v -> {
                long productId = product.getId();

                onProductSelected(productId, status, removed);
            });

            // Records the item, then returns false so the long click is not consumed; the view
            // then goes on to show its context menu, now built from the fields just set.
            holder.itemView.setOnLongClickListener(v -> {
                long productId = product.getId();

                onProductLongSelect(productId, status, removed, hasHighlights);

                return false;
            });

            // The item must be recorded before showContextMenu, because onCreateContextMenu builds
            // its entries from the recorded fields.
            holder.itemMenu.setOnClickListener(v -> {
                onProductLongSelect(product.getId(), status, removed, hasHighlights);

                v.showContextMenu();

            });

            // Made visible on every bind, because a recycled holder may have hidden it for a
            // removed item.
            if (null != holder.itemFoot) {
                holder.itemFoot.setVisibility(View.VISIBLE);
            }

            // The progress area is handled only when the row layout has all three optional
            // progress views.
            if (holder.progressLayout != null &&
                    holder.progressLabel != null &&
                    holder.progressBar != null) {
                // Reset to visible because the removed branch below may have hidden it on a
                // recycled holder.
                holder.progressBar.setVisibility(View.VISIBLE);
                switch (status) {
                    case ERROR:
                        holder.progressBar.setProgress(100);
                        holder.progressBar.setIndeterminate(false);

                        holder.progressLabel.setText(R.string.download_item_failed);

                        holder.progressLayout.setVisibility(View.VISIBLE);
                        break;
                    case PROCESSING:
                        holder.progressBar.setProgress(0);
                        holder.progressBar.setIndeterminate(true);

                        holder.progressLabel.setText(R.string.download_item_processing);

                        holder.progressLayout.setVisibility(View.VISIBLE);
                        break;
                    case DOWNLOADING_AUTOMATICALLY:
                    case DOWNLOADING:
                        // The multiplication by 100 happens before the long division. For example,
                        // 2,500,000 of 10,000,000 bytes gives 25, shown as a determinate 25. Zero
                        // total bytes or zero downloaded gives 0, shown as an indeterminate bar.
                        // 100 or more shows an indeterminate bar labelled completing.
                        int progress = totalBytes > 0
                                ? (int) (downloadBytes * 100 / totalBytes) : 0;
                        if (progress <= 0) {
                            holder.progressBar.setProgress(0);
                            holder.progressBar.setIndeterminate(true);

                            holder.progressLabel.setText(R.string.download_item_downloading);
                        } else if (progress < 100) {
                            holder.progressBar.setProgress(progress);
                            holder.progressBar.setIndeterminate(false);

                            holder.progressLabel.setText(R.string.download_item_downloading);
                        } else if (progress >= 100) {
                            holder.progressBar.setProgress(100);
                            holder.progressBar.setIndeterminate(true);

                            holder.progressLabel.setText(R.string.download_item_completing);
                        }

                        holder.progressLayout.setVisibility(View.VISIBLE);
                        break;
                    case PENDING_AUTOMATICALLY:
                    case PENDING:
                        holder.progressBar.setProgress(0);
                        holder.progressBar.setIndeterminate(true);

                        holder.progressLabel.setText(R.string.download_item_downloading);

                        holder.progressLayout.setVisibility(View.VISIBLE);
                        break;
                    // Every other status, including COMPLETE and AVAILABLE, hides the progress
                    // area.
                    default:
                        holder.progressLayout.setVisibility(View.GONE);
                        break;
                }

                // Removed overrides every status above: the foot and bar are hidden and the label
                // reads not entitled.
                if (removed) {
                    if (null != holder.itemFoot) {
                        holder.itemFoot.setVisibility(View.GONE);
                    }

                    holder.progressLayout.setVisibility(View.VISIBLE);

                    holder.progressLabel.setText(R.string.download_item_not_entitled);
                    holder.progressBar.setVisibility(View.GONE);
                }
            }

            product.configureEntitlementBadge(holder.entitlementBadge);
        }
    }

    /**
     * The longClicked fields are written only by onProductLongSelect and read when building and
     * handling the context menu. An id of -1 means no item has been recorded yet.
     */
    public UserLibraryItem.STATUS longClickedProductStatus;
    public long longClickedProductId = -1;
    public boolean longClickedProductRemoved = false;
    public boolean longClickedProductHasJournal = false;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No entries are added until an item with a known status has been recorded.
        if (longClickedProductId > -1 && null != longClickedProductStatus) {
            // Every entry carries the product id, cast to int, as its item id, so
            // onContextItemSelected can check that it matches the recorded item. An id above
            // Integer.MAX_VALUE changes in the cast and then never matches.
            menu.add(0, (int) longClickedProductId, 0, R.string.details);

            // For example, a complete, entitled item with highlights gets Details, Open, Journal,
            // Remove when showRemoveThisItemOption is set, and then Archive or Unarchive.
            if (longClickedProductStatus.equals(UserLibraryItem.STATUS.COMPLETE)) {
                if(!longClickedProductRemoved) {
                    menu.add(0, (int) longClickedProductId, 0, R.string.open_this_item);
                    if(longClickedProductHasJournal){
                        menu.add(0, (int) longClickedProductId, 0, R.string.item_journal);
                    }
                }
                if(showRemoveThisItemOption) {
                    menu.add(0, (int) longClickedProductId, 0, R.string.remove_this_item);
                }
            } else if (longClickedProductStatus.equals(UserLibraryItem.STATUS.AVAILABLE)) {
                menu.add(0, (int) longClickedProductId, 0, R.string.tool_title_download);
            } else if (longClickedProductStatus.equals(UserLibraryItem.STATUS.DOWNLOADING) ||
                    longClickedProductStatus.equals(UserLibraryItem.STATUS.DOWNLOADING_AUTOMATICALLY) ||
                    longClickedProductStatus.equals(UserLibraryItem.STATUS.PENDING) ||
                    longClickedProductStatus.equals(UserLibraryItem.STATUS.PENDING_AUTOMATICALLY)) {
                menu.add(0, (int) longClickedProductId, 0, R.string.tool_title_cancel);
            }

            //Add the archive options
            Product lstProduct = LibraryItemRepo.findOneById(
                    longClickedProductId);
            // The archive entries appear only when the library item is found; toggleArchive relies
            // on that lookup succeeding.
            if(lstProduct != null){
                if (lstProduct.isArchived()) {
                    menu.add(0, (int) longClickedProductId, 0, R.string.unarchive);
                } else {
                    menu.add(0, (int) longClickedProductId, 0, R.string.archive);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // All entries share one item id, so the action is chosen by comparing the title with each
        // string resource; the resource texts must therefore stay distinct.
        String title = item.getTitle().toString();
        long productId = item.getItemId();
        // Selections for a different product fall through and return false, which leaves them for
        // other handlers.
        if (productId == longClickedProductId) {
            if (title.equals(getString(R.string.details))) {
                Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
                intent.putExtra("library_item_id", productId);
                startActivity(intent);
                return true;
            } else if (title.equals(getString(R.string.open_this_item))) {
                onProductSelected(productId, longClickedProductStatus, longClickedProductRemoved);
                return true;
            } else if (title.equals(getString(R.string.remove_this_item))) {
                removeLibraryItem(productId);
                return true;
            } else if (title.equals(getString(R.string.tool_title_download))) {
                DownloadService.downloadLibraryItem(productId, getActivity());
                return true;
            } else if (title.equals(getString(R.string.tool_title_cancel))) {
                cancelDownloadLibraryItem(productId);
                return true;
            } else if (title.equals(getString(R.string.archive))) {
                archiveLibraryItem(productId);
                return true;
            } else if (title.equals(getString(R.string.unarchive))) {
                unarchiveLibraryItem(productId);
                return true;
            } else if(title.equals(getString(R.string.item_journal))){
                openJournal(productId);
                return true;
            }
        }

        return false;
    }

    public void onProductSelected(long productId, UserLibraryItem.STATUS status, boolean removed){
        // Opens without a reader location.
        onProductSelected(productId, status, removed, null);
    }

    public final void removeLibraryItem(long productId) {
        // Passes the user's metadata record for this product to updateProductMetaData, then asks
        // DownloadService to run its delete action on the product.
        int userId = LannelorApplication.getAuthCredentials().getUserId();

        ProductsUserMetaDataRepo.updateProductMetaData(
                ProductsUserMetaDataRepo.findOneByProductIdAndUserId(productId, userId));
        Intent i = new Intent(getActivity(), DownloadService.class);
        i.putExtra("FLAG_ACTION", "delete");
        i.putExtra("FLAG_PRODUCT_ID", productId);
        ServiceHelper.startService(i);
    }

    public final void cancelDownloadLibraryItem(long productId) {
        Intent i = new Intent(getActivity(), DownloadService.class);
        i.putExtra("FLAG_ACTION", "cancel_download");
        i.putExtra("FLAG_PRODUCT_ID", productId);
        ServiceHelper.startService(i);
    }

    public final void archiveLibraryItem(long productId) {
        toggleArchive(productId, true);
    }

    public final void unarchiveLibraryItem(long productId) {
        toggleArchive(productId, false);
    }

    public final void openJournal(long productId){
        Intent intent = new Intent(getActivity(), OpenReaderActivity.class);
        // FLAG_ACTIVITY_NO_HISTORY keeps the reader off the back stack once the user leaves it.
        intent.addFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("id", productId);
        intent.putExtra("action", "journal");
        startActivity(intent);
    }

    public void onProductSelected(final long productId, final UserLibraryItem.STATUS status, final boolean removed, final String location) {
        // Checks run in order: removed wins and asks whether to remove the item; then COMPLETE
        // opens the reader, with the location when given; anything else, including a null status,
        // opens the detail screen. Any exception is logged as a warning and dropped.
        try {
            if (removed) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity(),  R.style.WhiteDialogTheme)
                        .setMessage(R.string.alert_dialog_entitlement_removed)
                        .setPositiveButton(R.string.alert_dialog_yes, (dialog1, which1) -> removeLibraryItem(productId))
                        .setNegativeButton(R.string.alert_dialog_no, null)
                        .create();
                UIUtil.showActivityDialog(dialog, getActivity());
            } else if (status != null && status.equals(UserLibraryItem.STATUS.COMPLETE)) {
                Intent intent = new Intent(getActivity(), OpenReaderActivity.class);
                intent.addFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.putExtra("id", productId);
                if(location != null){
                    intent.putExtra("location", location);
                }
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
                intent.putExtra("library_item_id", productId);
                startActivity(intent);
            }
        } catch (Exception e) {

            Timber.w(e, "Error selecting product");
        }
    }

    public final void toggleArchive(long productId, boolean archived) {
        ContentResolver resolver = getContext().getContentResolver();

        // The lookup result is dereferenced, so the item must exist; the context menu offers
        // archiving only when it does.
        Product lstProduct = LibraryItemRepo.findOneById(productId);
        lstProduct.setArchived(archived);

        if (archived) {
            TrackingUtil.trackArchive(String.valueOf(lstProduct.getEntityId()));
        } else {
            TrackingUtil.trackUnarchive(String.valueOf(lstProduct.getEntityId()));
        }
        ProductRepo.saveProduct(lstProduct);

        // Saves the library item with its existing status, or with AVAILABLE when the user has no
        // library entry for it.
        UserLibraryItem userLibraryItem = UserLibraryItemRepo.findOneByProductId(lstProduct.getId());

        if(userLibraryItem == null){
            LibraryItemRepo.save(lstProduct, UserLibraryItem.STATUS.AVAILABLE);
        }else {
            LibraryItemRepo.save(lstProduct, userLibraryItem.getStatus());
        }

        // Notifies both the library and product URIs so loaders watching either list reload.
        resolver.notifyChange(LannelorContract.Products.buildLibraryProductsUri(), null);
        //Lets the app reflect the changes
        resolver.notifyChange(LannelorContract.Products.buildProductsUri(), null);
    }

    public final void filter(String filter){
        // An empty string is treated as no filter; whitespace is not trimmed, so " " stays a
        // filter.
        if(null != filter && filter.equalsIgnoreCase("")){
            filter = null;
        }
        filterString = filter;

        //Don't process the request if the context is null
        if(getContext() == null){
            // When detached, only the new value is stored and no loader is restarted.
            return;
        }

        getLoaderManager().restartLoader(getLoaderId(), null, this);
    }

    public final void onProductLongSelect(long productId, UserLibraryItem.STATUS status, boolean removed, boolean hasHighlights) {
        // Only records the item; showing the menu is left to the long-click fall-through or to
        // showContextMenu.
        longClickedProductId = productId;
        longClickedProductStatus = status;
        longClickedProductRemoved = removed;
        longClickedProductHasJournal = hasHighlights;
    }

    @OnClick(R.id.refresh_button)
    @Optional
    public void onRefreshBtnClick() {

        BrowseActivity activity = (BrowseActivity) getActivity();

        if (LannelorApplication.one().getCategory() == null) {
            SyncUtil.syncAll();
            SyncUtil.syncUserContent();
        } else {
            activity.deselectMenuCategory();
        }
    }
}
