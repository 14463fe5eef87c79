/*
 * Opens a library product in the reader. The product id, action and location come from the
 * launching intent, and a cursor loader queries that product. When a row arrives, OpenBook opens
 * it with the action and location. After a pause, onResume restarts the loader so the query and
 * opening run again. Closing, including by back, finishes with a fade-out transition.
 */
package za.co.lannelor.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.ui.helper.OpenBook;

public class OpenReaderActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {
  public long productId;
  public String action;
  public String location;
  public boolean wasPaused = false;

  @BindView(R.id.container)
  protected FrameLayout mContainer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_open_reader);
    ButterKnife.bind(this);
    // -1 is used when the intent has no id; action and location may be null.
    productId = this.getIntent().getLongExtra("id", -1);
    action = this.getIntent().getStringExtra("action");
    location = this.getIntent().getStringExtra("location");
    Timber.d("Reading Library Item [id=%s]", productId);

    if(wasPaused){
      getLoaderManager().restartLoader(39, null, this);
    }else {
      getLoaderManager().initLoader(39, null, this);
    }

  }

  @Override
  public void onResume(){
    super.onResume();
    // restartLoader with the same id 39 discards the old loader and queries again, so returning to
    // this screen reopens the book.
    if(wasPaused){
      getLoaderManager().restartLoader(39, null, this);
    }
    wasPaused = false;
  }

  @Override
  public void onPause(){
    super.onPause();
    wasPaused = true;
  }

  @Override
  public void onBackPressed(){
    finish();
  }

  @Override
  public void finish(){
    super.finish();
    overridePendingTransition(0, android.R.anim.fade_out);

  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new CursorLoader(this,
        LannelorContract.Products.buildLibraryProductUri(productId),
        null, null, null, null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Nothing happens for an empty cursor; only the first row is read.
    if(cursor.moveToFirst()) {
      OpenBook.openBook(LannelorContract.Products.fromCursor(cursor), this, action, location);
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {}
}
