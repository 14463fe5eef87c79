/*
 * Provides the UI-thread side of an AsyncTask that searches product files. Subclasses do the
 * background work and publish ProductFileSearchResult batches, which this class appends to an
 * ArrayAdapter while keeping a running hit count. Each stage is reported to a ResultHandler:
 * onPreExecute empties the adapter and zeroes the count, each progress batch is added and counted,
 * and completion or cancellation is forwarded.
 */
package za.co.lannelor.search;

import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;

/**
 * Base class for search tasks that search product files
 */
public abstract class ProductFileSearchTask extends AsyncTask<String, ProductFileSearchResult, Boolean> {


    /**
     * Handles search results and task completion
     */
    public interface ResultHandler {
        void onTaskProgress();
        void onTaskCompleted(Boolean hasResults);
        void onTaskCancelled();
    }

    public final Product product;

    public final UserLibraryItem userLibraryItem;

    public final ArrayAdapter resultsAdapter;

    public final ResultHandler resultHandler;

    public final LicenceKey licenceKey;

    /**
     * Sum of the summary sizes of every result published since onPreExecute.
     */
    public int hits;

    public ProductFileSearchTask(ResultHandler resultHandler,
                                 ArrayAdapter adapter,
                                 Product product,
                                 UserLibraryItem item,
                                 LicenceKey key) {
        this.product = product;
        this.userLibraryItem = item;
        this.licenceKey = key;
        this.resultHandler = resultHandler;
        this.resultsAdapter = adapter;
    }

    public int getHits() {
        return hits;
    }

    @Override
    public void onProgressUpdate(ProductFileSearchResult... values) {
        super.onProgressUpdate(values);
        // Counts summary entries rather than results, e.g. two results with summaries of 2 and 3
        // entries add 5 to hits.
        for (ProductFileSearchResult v : values) {
            hits+=v.getSummary().size();
        }
        resultsAdapter.addAll(values);
        resultsAdapter.notifyDataSetChanged();
        resultHandler.onTaskProgress();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        hits = 0;
        // Clearing first means results from an earlier run never mix with this run's results.
        resultsAdapter.clear();
        resultsAdapter.notifyDataSetInvalidated();
        resultHandler.onTaskProgress();
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        resultHandler.onTaskCompleted(aBoolean);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        resultHandler.onTaskCancelled();
    }


}
