/*
 * Shows the product's table of contents in a dialog pinned to the top-start corner of the screen.
 * The list is built off the main thread and attached on the main thread. onCreateView binds the
 * layout and starts loadTocData, which runs doBackground on a worker thread and then posts
 * doForeground to the main looper. The PDF and EPUB adapters get this dialog as their TOCActions,
 * so a chosen entry comes back to onTocSelected.
 */
package za.co.lannelor.ui.reader.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.siegmann.epublib.domain.Book;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.epub.EpubTocListAdapter;
import za.co.lannelor.epub.EpubUtil;
import za.co.lannelor.pdf.PdfTocListAdapter;
import za.co.lannelor.pdf.PdfUtil;
import za.co.lannelor.ui.widget.DividerItemDecoration;
import za.co.lannelor.ui.widget.RecyclerArrayAdapter;
import za.co.lannelor.ui.widget.VerticalSpaceItemDecoration;

public class TOCDialog extends DialogFragment implements TOCActions {
    /**
     * Set once at construction; the product's document type picks the PDF or EPUB loader, and the
     * library item and licence key go to that loader.
     */
    public final Product product;
    public final UserLibraryItem userLibraryItem;
    public final LicenceKey licenceKey;
    /**
     * The caller's handler, which receives the chosen location after this dialog forwards it.
     */
    public final TOCActions tocActions;
    /**
     * Assigned by ButterKnife.bind in onCreateView and set back to null by unbind in
     * onDestroyView; doForeground relies on that null to skip a view that no longer exists.
     */
    @BindView(R.id.list_view)
    RecyclerView mListView;
    /**
     * Kept so that onDestroyView can release the binding made in onCreateView.
     */
    public Unbinder butterKnifeBinder;
    /**
     * Written on the worker thread by doBackground and read on the main thread by doForeground; it
     * is not assigned when no table of contents could be built.
     */
    public RecyclerArrayAdapter mListAdapter;

    public TOCDialog(Product product, UserLibraryItem userLibraryItem, LicenceKey licenceKey, TOCActions tocActions) {
        this.product = product;
        this.userLibraryItem = userLibraryItem;
        this.licenceKey = licenceKey;
        this.tocActions = tocActions;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding clears mListView, so a load that finishes after the view is gone finds it null
        // and attaches nothing.
        butterKnifeBinder.unbind();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_reader_toc, container, false);

        // Has to come before the list is configured, because it is what assigns mListView.
        butterKnifeBinder = ButterKnife.bind(this, root);

        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mListView.addItemDecoration(new VerticalSpaceItemDecoration(1));
        mListView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider));

        // The load is asynchronous, so the returned view starts with an empty list until
        // doForeground attaches the adapter.
        loadTocData();

        return root;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Gets a handle to the Window object
        Window window = getDialog().getWindow();
        // Anchors the dialog to the top start corner
        window.setGravity(Gravity.START | Gravity.TOP);
        // Gets the Layout Parameters of the Window
        WindowManager.LayoutParams params = window.getAttributes();
        // Places the Window at the start edge
        params.x=0;
        // Applies the changes to the Window
        window.setAttributes(params);
    }

    public final void loadTocData() {
        // Each call gets a new single-thread executor; calling shutdown right after execute lets
        // the queued task finish and then ends the thread.
        ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so doForeground runs on the UI thread, where RecyclerView must
        // be touched.
        final Handler foreGroundHandler = new Handler(Looper.getMainLooper());
        backgroundExecutor.execute( () -> {
            doBackground();
            // Posted only after doBackground returns, so the adapter already exists when it is
            // attached.
            foreGroundHandler.post(TOCDialog.this::doForeground);
        });
        backgroundExecutor.shutdown();
    }

    public final void doBackground() {
        // Only PDF and EPUB build an adapter; any other type leaves mListAdapter as it was.
        switch (product.getDocumentType()) {
            case PDF:
                mListAdapter = new PdfTocListAdapter(this, PdfUtil.getToc(userLibraryItem, licenceKey));
                break;
            case EPUB:
                Book book = null;
                try {
                    // Reuses the book the application already holds and opens one from the item
                    // and licence key only when none is held; a failure in either step is logged
                    // and leaves book null.
                    book = (Book) LannelorApplication.one().getBook();
                    if(book == null) book = EpubUtil.getBook(userLibraryItem, licenceKey);
                } catch (Exception e) {
                    Timber.w(e, "Error populating toc list. Could not open book.");
                }
                // Without a book no adapter is made, and the list stays empty.
                if(book != null) {
                    mListAdapter = new EpubTocListAdapter(this, EpubUtil.getToc(book));
                }

                break;
        }
    }

    public final void doForeground() {
        // Null once the view has been destroyed, for example when the dialog closes before loading
        // finishes.
        if(mListView != null) {
            mListView.setAdapter(mListAdapter);
            mListView.invalidate();
        }
    }

    @Override
    public void onTocSelected(Location location) {
        // Called by the list adapters for a chosen entry; the location goes to the caller's
        // handler, then the dialog closes.
        tocActions.onTocSelected(location);
        this.dismiss();
    }
}
