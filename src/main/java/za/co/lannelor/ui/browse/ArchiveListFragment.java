/*
 * Lists the user's archived entitled products through a cursor loader on the entitled-products
 * URI, with the same free-text filter as the main library list. Creating the view shows the
 * loading state and decides whether rows offer a remove option. Every refresh rewinds the cursor
 * and shows the list.
 */
package za.co.lannelor.ui.browse;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.util.SyncUtil;

/**
 * Fragment used to list all the archived products related to the current user.
 */

public class ArchiveListFragment extends ProductListFragment {

    @SuppressWarnings("ConstantConditions")
    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        // Uses the same entitlement condition as the library list but keeps only rows with
        // archived = 1, so NULL and 0 are excluded.
        Long lastSync = SyncUtil.LAST_SYNC_ENTITLEMENTS;
        String where;
        String whereArgs[];

        if (null == filterString || filterString.equalsIgnoreCase("")) {
            where = "(" +
                    "entitlements._updated >= " + lastSync +
                    " OR entitlements._updated = -2" +
                    ") AND (" +
                    "products.archived = 1" +
                    ")";

            whereArgs = null;
        } else {
            where = "((" +
                    "entitlements._updated >= " + lastSync +
                    " OR entitlements._updated = -2" +
                    ") AND (" +
                    "products.archived = 1" +
                    ")) " +
                    "AND (" +
                    "products.product_name LIKE ? " +
                    " OR products.title LIKE ? " +
                    " OR products.description LIKE ? " +
                    " OR products.publisher LIKE ? " +
                    " OR products.authors LIKE ? " +
                    " OR products.reference_code LIKE ? " +
                    ")";

            // Each of the six LIKE placeholders gets %filter%, so a filter of "map" matches
            // "Roadmap" in any of the six columns.
            whereArgs = new String[]{"%" + filterString + "%", "%" + filterString + "%", "%" + filterString + "%",
                    "%" + filterString + "%", "%" + filterString + "%", "%" + filterString + "%"};
        }

        return new CursorLoader(getActivity(),
                LannelorContract.Products.buildListingEntitledProductsUri(), null,
                where, whereArgs, LannelorContract.Products.getDefaultLibrarySortOrder());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
        super.onLoadFinished(loader, data);
    }

    @Override
    public void checkRefresh() {
        super.checkRefresh();
        // Rewinds to before the first row so the list is read from the start.
        mCursor.moveToPosition(-1);
        showListView();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        showLoadingView();
        // The resource decides whether remove is offered; the is_deployment setting, read as false
        // when unset, turns it off regardless.
        showRemoveThisItemOption = getResources().getBoolean(R.bool.can_show_delete_in_product_list);

        if(showRemoveThisItemOption &&
                LannelorApplication.one().getSettings().getBoolean("is_deployment", false)) {
            showRemoveThisItemOption = false;
        }

        return v;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void configureEmptyView() {
        super.configureEmptyView();
        emptyDescription.setText(R.string.empty_archive);
        // The action text is left empty here, unlike the library list's store prompt.
        emptyAction.setText("");
    }

    @Override
    public int getProductListLayout() {
        return R.layout.fragment_products_archive;
    }

    @Override
    public int getLoaderId() {
        // Fixed id for this list's cursor loader.
        return 764653;
    }
}
