/*
 * Loads the products that are not archived from the provider's listing-reading products URI
 * through a CursorLoader, and can narrow them to rows whose text columns contain the inherited
 * filterString. The parent ProductListFragment owns the loader lifecycle, the cursor and the list,
 * loading and empty views. This subclass supplies the loader id, the layout and the empty-state
 * text. It shows the loading view as soon as its view exists, and after the parent's refresh it
 * rewinds the cursor and switches to the list.
 */
package za.co.lannelor.ui.browse;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import za.co.lannelor.R;
import za.co.lannelor.provider.LannelorContract;

public class DownloadedListFragment extends ProductListFragment {

    public DownloadedListFragment() {
    }

    @NonNull
    @Override
    public Loader onCreateLoader(int id, @Nullable Bundle args) {
        String[] whereArgs = null;
        // An archived value of 0 or NULL both count as not archived. With a filter set, this
        // condition is wrapped in parentheses and ANDed with six LIKE tests, each bound to
        // '%'+filter+'%'. For example, the filter "sea" matches a product whose title or authors
        // contain "sea".
        String where  = "(products.archived = 0 OR products.archived IS NULL)";
        // A null or empty filter leaves whereArgs null, so only the archive condition applies.
        if(this.filterString != null && !this.filterString.equalsIgnoreCase("")) {
            // one argument per LIKE placeholder
            whereArgs = new String[]{
                '%'+this.filterString+'%',
                '%'+this.filterString+'%',
                '%'+this.filterString+'%',
                '%'+this.filterString+'%',
                '%'+this.filterString+'%',
                '%'+this.filterString+'%'
            };
            where = "(" + where + ")";
            where += "AND (products.product_name LIKE ? "
                    + " OR products.title LIKE ? "
                    + " OR products.description LIKE ? "
                    + " OR products.publisher LIKE ? "
                    + " OR products.authors LIKE ? "
                    + " OR products.reference_code LIKE ? "
                    + ")";
        }

        // A null projection asks for all columns, and rows come back in the contract's default
        // library sort order.
        return new CursorLoader(getActivity(),
                LannelorContract.Products.buildListingReadingProductsUri(),
                null,
                where,
                whereArgs,
                LannelorContract.Products.getDefaultLibrarySortOrder());
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, Cursor data) {
        super.onLoadFinished(loader, data);
    }

    @Override
    public void checkRefresh() {
        super.checkRefresh();
        // Moving to position -1 puts the cursor before the first row, so the next moveToNext lands
        // on row 0.
        this.mCursor.moveToPosition(-1);
        this.showListView();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The loading view is shown straight after the parent builds the layout, before any data
        // is delivered.
        this.showLoadingView();
        return view;
    }

    @Override
    public int getLoaderId() {
        return 13;
    }


    @Override
    public int getProductListLayout() {
        return R.layout.fragment_products_downloaded;
    }

    @Override
    public void configureEmptyView() {
        super.configureEmptyView();
        emptyDescription.setText(R.string.empty_download);
        // Clearing the action label means the empty state shows only the description text.
        emptyAction.setText("");
    }
}
