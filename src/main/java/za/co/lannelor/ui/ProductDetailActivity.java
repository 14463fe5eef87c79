/*
 * Shows a product's detail screen or hands straight off to the reader. The product id comes from
 * the library_item_id extra. With library_item_open set, OpenReaderActivity is started and this
 * activity finishes. Otherwise a ProductDetailFragment is placed in main_scroll_view and a cursor
 * loader fetches the product to bind into it. openProduct, cancelDownload and restartDownload
 * start the reader or send actions to DownloadService. Transitions into and out of this screen run
 * without animation.
 */
package za.co.lannelor.ui;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import za.co.lannelor.R;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.DownloadService;
import za.co.lannelor.util.helper.ServiceHelper;

public class ProductDetailActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
  public long productId;
  public ProductDetailFragment fragment;
  public Product product;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_product_detail);
    overridePendingTransition(0,0);

    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setHomeButtonEnabled(true);
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setTitle("");
    }

    Bundle extras = getIntent().getExtras();
    if(extras != null) {
      productId = extras.getLong("library_item_id", -1);
    }else {
      finish();
    }

    // Ids of zero or below end in finish: -1 for a missing extra, and 0 when there were no extras
    // at all. So extras is only read here when it is present.
    if(productId > 0) {
      if(extras.getBoolean("library_item_open", false)){
        Intent activity = new Intent(this, OpenReaderActivity.class);
        // NO_HISTORY keeps the reader out of the back stack once the user leaves it.
        activity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.putExtra("id", productId);
        startActivity(activity);
        finish();
      }else {
        if (fragment == null) {
          fragment = new ProductDetailFragment();
          getSupportFragmentManager().beginTransaction().replace(R.id.main_scroll_view, fragment).commit();
        }

        //Start first load with init loader, otherwise restart loader
        if (savedInstanceState != null) {
          // After recreation, initLoader reattaches to the existing loader and its data; on a
          // fresh start, restartLoader drops any earlier loader with this id and queries again.
          getLoaderManager().initLoader(34, null, this);
        } else {
          getLoaderManager().restartLoader(34, null, this);
        }
      }

    }else{
      finish();
    }

  }

  @Override
  public void finish(){
    super.finish();
    overridePendingTransition(0,0);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new CursorLoader(this,
        LannelorContract.Products.buildLibraryProductUri(productId),
        null, null, null, null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Null or empty cursors are ignored; moveToFirst positions the single product row before
    // fromCursor reads it.
    if ((cursor != null)
        && (cursor.getCount() > 0)) {
      cursor.moveToFirst();

      if (fragment != null) {
        new Thread(() -> {
          product = LannelorContract.Products.fromCursor(cursor);
          this.runOnUiThread(() -> {
            // Binds the product and the same cursor into the fragment, then asks for the options
            // menu to be rebuilt now that product is set.
            fragment.bindProductToView(product, cursor);

            // re-create the menu
            supportInvalidateOptionsMenu();
          });
        }).run();
      }
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {

  }

  public void openProduct(Product product) {
    final Intent intent = new Intent(ProductDetailActivity.this, OpenReaderActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    intent.putExtra("id", product.getId());
    startActivity(intent);
  }

  public void cancelDownload(Product product) {
    Intent intent = new Intent(ProductDetailActivity.this, DownloadService.class);
    // Actions are plain string extras for DownloadService; the product id travels in
    // FLAG_PRODUCT_ID.
    intent.putExtra("FLAG_ACTION", "cancel_download");
    intent.putExtra("FLAG_PRODUCT_ID", product.getId());
    ServiceHelper.startService(intent);
  }

  public void restartDownload(Product product) {
    final Intent intent = new Intent(ProductDetailActivity.this, DownloadService.class);
    intent.putExtra("FLAG_ACTION", "restart_download");
    intent.putExtra("FLAG_PRODUCT_ID", product.getId());
    ServiceHelper.startService(intent);
  }
}
