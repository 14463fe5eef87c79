/*
 * Lets the user run a full-text search over one product's EPUB or PDF file and hands the chosen
 * hit back to the calling activity. The product, library item, licence key and an optional
 * starting term come from the launching intent or, after recreation, from saved state; without a
 * product or library item the screen closes at once. A submitted query of three or more characters
 * cancels any running task and starts an EpubSearchTask or PdfSearchTask, picked by document type
 * and given the adapter over the shared results list. The task reports back through the
 * ResultHandler callbacks, which drive the status line and the progress bar. Tapping a summary
 * line, or going back, puts a result bundle into the activity result and finishes.
 */
package za.co.lannelor.ui.reader;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.epub.EpubSearchTask;
import za.co.lannelor.pdf.PdfSearchTask;
import za.co.lannelor.search.ProductFileSearchResult;
import za.co.lannelor.search.ProductFileSearchTask;

public class ReaderSearchActivity extends AppCompatActivity
        implements SearchView.OnQueryTextListener, ProductFileSearchTask.ResultHandler {

    @BindView(R.id.app_bar)
    protected Toolbar mAppBar;
    @BindView(R.id.results)
    protected ListView mListView;
    @BindView(R.id.result_summary_layout)
    protected LinearLayout mResultSummaryLayout;
    @BindView(R.id.result_summary_text)
    protected TextView mResultSummaryText;
    @BindView(android.R.id.progress)
    protected ProgressBar mProgressBar;

    public SearchView mSearchView;

    public ResultsAdapter mResultsAdapter;

    public LicenceKey      licenceKey     = null;
    public Product         product        = null;
    public UserLibraryItem userLibraryItem;

    /**
     * Backing list of the adapter; it is final so the adapter built in onCreate, which the search
     * tasks also receive, always works over this same list.
     */
    public final List<ProductFileSearchResult> results = new ArrayList<>();

    /**
     * Current search task, or null before the first search; replaced on each new search after the
     * old one is cancelled.
     */
    public ProductFileSearchTask mProductFileSearchTask;

    public Unbinder butterKnifeBind;

    /**
     * Starting query, read from the intent or saved state and submitted automatically in
     * onCreateOptionsMenu; queries typed later do not change it.
     */
    public String term = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_search);

        //Inject views and activity components
        butterKnifeBind = ButterKnife.bind(this);

        // Zero animation resources switch off the enter transition; finish does the same for the
        // exit.
        overridePendingTransition(0, 0);

        //Setup toolbar as AppBar
        setSupportActionBar(mAppBar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Doubles the bar's drawn height without changing its layout size; it stays hidden until a
        // search starts.
        mProgressBar.setScaleY(2f);
        setIsLoading(false);

        //Setup passed parameters
        try {
            // After recreation the same four keys were written by onSaveInstanceState, so saved
            // state is read in place of the intent.
            if (savedInstanceState != null) {
                term = (String) savedInstanceState.getSerializable("term");
                product = (Product) savedInstanceState.getSerializable("product");
                userLibraryItem = (UserLibraryItem) savedInstanceState.getSerializable("libraryItem");
                licenceKey = (LicenceKey) savedInstanceState.getSerializable("licenceKey");
            } else {
                Intent intent = getIntent();
                term = (String) intent.getSerializableExtra("term");
                product = (Product) intent.getSerializableExtra("product");
                userLibraryItem = (UserLibraryItem) intent.getSerializableExtra("libraryItem");
                licenceKey = (LicenceKey) intent.getSerializableExtra("licenceKey");
            }
        } catch (Exception e) {
            // A failed read or cast is only logged; the null check below then decides whether the
            // screen can go on.
            Timber.w(e, "Error starting search activity.");
        }
        // Licence key and term may stay null, but a search needs both the product and the library
        // item, so without them the activity closes before the adapter is set up.
        if (product == null || userLibraryItem == null) {
            finish();
            return;
        }

        mResultsAdapter = new ResultsAdapter(this, results);
        mListView.setAdapter(mResultsAdapter);

        // Status 0 shows the not-started message before any query.
        updateHitCount(0);
    }

    /**
     * The null check covers calls that arrive after onDestroy, when unbinding has cleared the
     * bound views.
     */
    public final void setIsLoading(boolean isLoading) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Holds a result row's two child views in the row's tag so recycled rows skip the view
     * lookups.
     */
    public static class SearchResultViewHolder {

        public TextView label;
        public LinearLayout summaries;
    }


    /**
     * Shows one row per search result: a label plus one tappable line per summary span. Resource
     * id 0 is passed because getView inflates its own layouts.
     */
    public class ResultsAdapter extends ArrayAdapter {

        public ResultsAdapter(Context context, List data) {
            super(context, 0, data);
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ProductFileSearchResult searchResult = (ProductFileSearchResult) getItem(position);
            // A null item returns the recycled view unchanged.
            if (searchResult == null) {
                return convertView;
            }
            View view;

            SearchResultViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new SearchResultViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.reader_search_result_item, parent, false);
                viewHolder.label = view.findViewById(R.id.label);
                viewHolder.summaries = view.findViewById(R.id.list_view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (SearchResultViewHolder) convertView.getTag();
                view = convertView;
            }

            viewHolder.label.setText(searchResult.getLabel());

            // Summary lines are rebuilt on every bind, since a recycled row still holds the
            // previous result's lines.
            viewHolder.summaries.removeAllViews();
            int summaryIndex = 0;
            for (Spannable summary : (List<Spannable>) searchResult.getSummary()) {
                LayoutInflater inflater = LayoutInflater.from(ReaderSearchActivity.this);
                View summaryView = inflater.inflate(R.layout.reader_search_result_summary, parent, false);
                // Copied to a fixed local so each click reports its own position in the summary
                // list; the third summary line reports spanIndex 2.
                int offset = summaryIndex++;
                summaryView.setOnClickListener(
                        v -> ReaderSearchActivity.this.onResultSelected(searchResult, offset));
                TextView summaryTextView = summaryView.findViewById(R.id.summary);
                summaryTextView.setText(summary);
                viewHolder.summaries.addView(summaryView);
            }

            return view;
        }
    }

    /**
     * Maps a status code to the summary text: 0 not started, 1 completed, 2 busy, 3 cancelled.
     * Codes 1 to 3 format in the task's current hit count, or 0 when no task exists; any other
     * code leaves the text as it was but still shows the layout.
     */
    public final void updateHitCount(int status) {
        if (mResultSummaryLayout != null) {
            //Hit count
            int hitCount = 0;
            if (mProductFileSearchTask != null) {
                hitCount = mProductFileSearchTask.getHits();
            }

            if (mResultSummaryText != null) {
                switch (status) {
                    case 0:
                        mResultSummaryText.setText(getString(R.string.search_status_unstarted));
                        break;
                    case 1:
                        mResultSummaryText.setText(
                                String.format(getString(R.string.search_status_completed), hitCount));
                        break;
                    case 2:
                        mResultSummaryText.setText(
                                String.format(getString(R.string.search_status_busy), hitCount));
                        break;
                    case 3:
                        mResultSummaryText.setText(
                                String.format(getString(R.string.search_status_cancelled), hitCount));
                        break;
                }

                mResultSummaryLayout.setVisibility(View.VISIBLE);
            } else {
                // With no text view bound the whole summary layout is hidden.
                mResultSummaryLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Only a RUNNING task is cancelled, so pending or finished tasks are left alone; cancel(true)
     * also allows interrupting the worker thread.
     */
    public final void cancelSearchTask() {
        if (mProductFileSearchTask != null && mProductFileSearchTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mProductFileSearchTask.cancel(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the ones onCreate reads back.
        outState.putSerializable("term", term);
        outState.putSerializable("product", product);
        outState.putSerializable("libraryItem", userLibraryItem);
        outState.putSerializable("licenceKey", licenceKey);
    }

    /**
     * Cancels the search and returns RESULT_OK with a bundle of type search, a null result and
     * index -1 in place of a span position.
     */
    @Override
    public void onBackPressed() {
        cancelSearchTask();

        Bundle data = new Bundle();
        data.putSerializable("type", "search");
        data.putSerializable("result", null);
        data.putInt("index", -1);
        final Intent result = new Intent();
        result.putExtra("result", data);
        setResult(Activity.RESULT_OK, result);
        finish();

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The task is cancelled before the bound views are released by unbind.
        cancelSearchTask();
        butterKnifeBind.unbind();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like back.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Builds the search view in the toolbar, expanded and focused, routes query events to this
        // activity and styles the input's hint.
        getMenuInflater().inflate(R.menu.product_search, menu);

        final MenuItem searchViewMenuItem = menu.findItem(R.id.search_action);
        mSearchView = (SearchView) searchViewMenuItem.getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        //Configure search view
        mSearchView.setLayoutParams(new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setIconified(false);
        mSearchView.setFocusable(true);
        mSearchView.requestFocusFromTouch();
        mSearchView.setOnQueryTextListener(this);
        mSearchView.onActionViewExpanded();
        searchViewMenuItem.expandActionView();

        //style search text input
        EditText searchText = mSearchView.findViewById(R.id.search_src_text);
        searchText.setHintTextColor(ContextCompat.getColor(getApplicationContext(),
                R.color.light_text_2));
        searchText.setHint(getString(R.string.search_hint));

        // Deferred to the view's message queue so expansion and the starting query happen after
        // menu creation returns; passing true submits the term, which runs onQueryTextSubmit and
        // so the search.
        mSearchView.post(() -> {
            MenuItemCompat.expandActionView(searchViewMenuItem);
            if (!TextUtils.isEmpty(term)) {
                mSearchView.setQuery(term, true);
            }
        });

        return true;
    }

    @Override
    public void finish() {
        // Exits from onBackPressed, onResultSelected and the onCreate check all pass here, so a
        // running task is cancelled and the exit animation is switched off.
        super.finish();
        cancelSearchTask();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return doSearch(query);
    }

    /**
     * Queries shorter than three characters return false, which lets SearchView apply its default
     * submit handling; for example "ab" returns false, while "abc" cancels any running task, shows
     * the busy state and starts a new task.
     */
    public final boolean doSearch(String query) {
        if (!query.equalsIgnoreCase("") && query.length() >= 3) {
            Timber.v("Query: %s", query);
            cancelSearchTask();
            setIsLoading(true);
            updateHitCount(2);

            // Cleared first so a document type with no matching case leaves no old task behind for
            // the status and cancel calls.
            mProductFileSearchTask = null;
            switch (product.getDocumentType()) {
                case EPUB:
                    mProductFileSearchTask = new EpubSearchTask(this, mResultsAdapter,
                            product, userLibraryItem, licenceKey);
                    mProductFileSearchTask.execute(query);
                    break;
                case PDF:
                    mProductFileSearchTask = new PdfSearchTask(this, mResultsAdapter,
                            product, userLibraryItem, licenceKey);
                    mProductFileSearchTask.execute(query);
                    break;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Searches run only on submit; typing alone starts nothing.
        return true;
    }

    @Override
    public void onTaskCompleted(Boolean isCancelled) {
        // Shows the completed status with the task's hit count and hides the progress bar.
        updateHitCount(1);
        setIsLoading(false);
    }

    @Override
    public void onTaskCancelled() {
        updateHitCount(3);
        setIsLoading(false);
    }

    @Override
    public void onTaskProgress() {
        // Refreshes the busy status so the displayed count follows getHits() while the task
        // reports progress.
        updateHitCount(2);
    }

    /**
     * Called from a summary line's click: stops the search and returns the chosen result and its
     * summary position as RESULT_OK under the "result" extra, with type "search".
     */
    public final void onResultSelected(ProductFileSearchResult searchResult, int spanIndex) {
        Timber.d("onResultSelected: %s Span: %s",
                searchResult.getLabel(),
                spanIndex);
        cancelSearchTask();

        Bundle data = new Bundle();
        data.putSerializable("type", "search");
        data.putSerializable("result", searchResult);
        data.putInt("index", spanIndex);
        final Intent result = new Intent();
        result.putExtra("result", data);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

}
