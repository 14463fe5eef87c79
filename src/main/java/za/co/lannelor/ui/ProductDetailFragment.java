/*
 * Shows one library product's details and drives a single action button whose label and behaviour
 * follow the item's download status. onCreateView inflates the layout, binds the view fields
 * through ButterKnife and shows the loading overlay. bindProductToView must then be called with
 * the product and a cursor row holding STATUS, DOWNLOAD_BYTES, DOWNLOAD_TOTAL_BYTES and ENTITLED
 * columns; it fills the views, stores the product and status, and hides the overlay.
 * onActionButton later reads that stored status to cancel, start, restart or open the item through
 * the hosting ProductDetailActivity or DownloadService, and onDestroyView releases the view
 * bindings.
 */
package za.co.lannelor.ui;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import java.util.Date;

import za.co.lannelor.R;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.services.DownloadService;
import za.co.lannelor.util.JacketImageUtil;
import za.co.lannelor.util.LocaleUtil;

public class ProductDetailFragment extends Fragment {
    @BindView(R.id.product_title)
    TextView titleView;
    @BindView(R.id.summary)
    TextView summaryView;
    @BindView(R.id.product_list_item_image)
    ImageView imageView;
    @BindView(R.id.publisher)
    TextView publisherView;
    @BindView(R.id.publisher_layout)
    LinearLayout publisherLayout;
    @BindView(R.id.isbn_layout)
    LinearLayout isbnLayout;
    @BindView(R.id.loading)
    LinearLayout loadingLayout;
    @BindView(R.id.download_size)
    TextView downloadSizeText;
    @BindView(R.id.isbn)
    TextView isbnText;
    @BindView(R.id.expires)
    TextView expiresText;
    @BindView(R.id.action_btn)
    Button actionBtn;
    @BindView(R.id.progress_layout)
    View progressLayout;
    @BindView(R.id.download_progress_text1)
    TextView progressTextStart;
    @BindView(R.id.download_progress_text2)
    TextView progressTextEnd;
    @BindView(R.id.progress_bar)
    ProgressBar progressBar;

    /**
     * Set from the cursor's ENTITLED column, where only the value 1 counts as true; no method in
     * this class reads it.
     */
    public boolean entitled = false;
    public Product product;
    /**
     * Last status chosen by bindProductToView; onActionButton calls equals on it, so binding must
     * happen before the button is used.
     */
    public UserLibraryItem.STATUS status;
    /**
     * Kept so onDestroyView can clear the view fields that ButterKnife.bind assigned.
     */
    public Unbinder butterKnifeBinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_product_detail, container, false);
        // Must run before any of the bound view fields are touched, since the binding is what
        // assigns them.
        butterKnifeBinder = ButterKnife.bind(this, view);
        // The overlay stays up until bindProductToView reaches its last step.
        loadingLayout.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the bound view fields are null, so bindProductToView must not be called once
        // the view is destroyed.
        butterKnifeBinder.unbind();
    }

    public void bindProductToView(Product product, Cursor cursor) {
        this.product = product;

        final FragmentActivity activity = getActivity();

        loadingLayout.setVisibility(View.VISIBLE);

        // valueOf needs the exact enum constant name; text that matches no constant, or a null
        // column, throws instead of falling to the default case.
        status = UserLibraryItem.STATUS.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("STATUS")));

        // Links have nothing to download, so they can always be opened.
        if (this.product.getDocumentType() == Product.DOCUMENT_TYPE.LINK) {
            status = UserLibraryItem.STATUS.COMPLETE;
        }

        long downloadBytes = cursor.getLong(cursor.getColumnIndexOrThrow("DOWNLOAD_BYTES"));
        long totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("DOWNLOAD_TOTAL_BYTES"));
        // This Integer is unboxed in the comparison below, so the product must report a non-null
        // size.
        Integer productDownloadSize = this.product.getProductDownloadSize();
        entitled = cursor.getInt(cursor.getColumnIndexOrThrow("ENTITLED")) == 1;

        // The label starts as the document type's enum text and gains the formatted size in
        // parentheses only for a positive size; zero or negative sizes show the type alone.
        String downloadSizeFormatted = this.product.getDocumentType().toString();

        if (productDownloadSize > 0) {
            downloadSizeFormatted += " (" + Formatter.formatShortFileSize(getActivity(), productDownloadSize) + ")";
        }

        JacketImageUtil.with(getActivity(), this.product, 3, imageView);

        titleView.setText(this.product.getLabel());
        publisherView.setText(this.product.getPublisher());
        // String.valueOf turns a null name into the text "null", so the ISBN row is hidden only
        // for an empty name.
        isbnText.setText(String.valueOf(this.product.getName()));
        Date licenseEnd = this.product.getLicenseExpiryDate();
        if (licenseEnd == null) {
            expiresText.setText("No license");
        } else {
            expiresText.setText(LocaleUtil.DATETIME_FORMAT_ISO8601.format(licenseEnd));
        }
        downloadSizeText.setText(downloadSizeFormatted);

        // Rows are hidden only when their text ended up empty and are never set back to VISIBLE
        // here, so a later rebind with a non-empty value still leaves them hidden.
        if (publisherView.getText().toString().isEmpty()) {
            publisherLayout.setVisibility(View.GONE);
        }

        if (isbnText.getText().toString().isEmpty()) {
            isbnLayout.setVisibility(View.GONE);
        }

        summaryView.setText(processProductDescription(this.product.getProductDescription()));

        switch (status) {
            case AVAILABLE:
                progressLayout.setVisibility(View.GONE);
                actionBtn.setText(R.string.tool_title_download);
                actionBtn.setEnabled(true);
                break;
            case DOWNLOADING_AUTOMATICALLY:
            case DOWNLOADING:
                // The multiply is done in long so large byte counts cannot overflow int, and a
                // zero total yields 0 instead of dividing by zero; for example 2,500,000 of
                // 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25.
                final int percent = totalBytes > 0 ? (int) (((long) 100 * downloadBytes) / totalBytes) : 0;
                final String currentItemProgress = Formatter.formatShortFileSize(activity, downloadBytes) + " / " + Formatter.formatShortFileSize(activity, totalBytes);
                final String currentItemPercentage = percent + "%";

                // Three bands: 0 or less shows an indeterminate bar with the total size, 1 to 99
                // shows real progress with "done / total" and the percentage, and 100 or more
                // shows an indeterminate "completing" state.
                if (percent <= 0) {
                    progressBar.setIndeterminate(true);
                    progressBar.setProgress(0);
                    progressTextStart.setText(R.string.download_item_downloading);
                    progressTextEnd.setText(Formatter.formatShortFileSize(activity, totalBytes));
                } else if (percent < 100) {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(percent);
                    progressTextStart.setText(currentItemProgress);
                    progressTextEnd.setText(currentItemPercentage);
                } else {
                    progressBar.setIndeterminate(true);
                    progressBar.setProgress(100);
                    progressTextStart.setText(R.string.download_item_completing);
                    progressTextEnd.setText(Formatter.formatShortFileSize(activity, totalBytes));
                }
                progressLayout.setVisibility(View.VISIBLE);

                actionBtn.setText(R.string.btn_title_cancel);
                actionBtn.setEnabled(true);
                break;
            case ERROR:
                // The bar is cleared and made determinate so a failed item shows an empty bar
                // rather than a spinning one.
                progressBar.setProgress(0);
                progressBar.setIndeterminate(false);
                progressTextStart.setText(R.string.download_item_failed);
                progressTextEnd.setText("");
                progressLayout.setVisibility(View.VISIBLE);

                actionBtn.setText(R.string.btn_title_restart);
                actionBtn.setEnabled(true);
                break;
            case PENDING_AUTOMATICALLY:
            // Queued items offer Cancel like active downloads, matching the statuses
            // onActionButton treats as cancellable.
            case PENDING:
                progressBar.setProgress(0);
                progressBar.setIndeterminate(true);
                progressTextStart.setText(getString(R.string.download_item_downloading));
                progressTextEnd.setText("");
                progressLayout.setVisibility(View.VISIBLE);

                actionBtn.setText(R.string.btn_title_cancel);
                actionBtn.setEnabled(true);
                break;
            case PROCESSING:
                progressBar.setProgress(0);
                progressBar.setIndeterminate(true);
                progressTextStart.setText(getString(R.string.download_item_processing));
                progressTextEnd.setText("");
                progressLayout.setVisibility(View.VISIBLE);

                actionBtn.setText(R.string.btn_title_cancel);
                actionBtn.setEnabled(true);
                break;
            // Reached both for finished downloads and for links, which were forced to COMPLETE
            // above.
            case COMPLETE:
                progressLayout.setVisibility(View.GONE);
                actionBtn.setText(R.string.btn_title_open);
                actionBtn.setEnabled(true);
                break;
            default:
                // A status with no case hides progress but leaves the button's text and enabled
                // state from the previous bind.
                progressLayout.setVisibility(View.GONE);
                break;
        }

        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Replaces each literal four-character sequence backslash r backslash n with two line
     * separators, then parses the text as HTML and keeps only its plain text. Null or empty input
     * skips both steps; String.valueOf then turns a null description into the text "null".
     */
    public final String processProductDescription(String productDescription) {
        String processed = productDescription;
        if (!TextUtils.isEmpty(productDescription)) {
            processed = productDescription.replace("\\r\\n", System.getProperty("line.separator") + System.getProperty("line.separator"));
            // API 24 and above take the explicit legacy flag; older releases only have the
            // one-argument fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                processed = Html.fromHtml(processed, Html.FROM_HTML_MODE_LEGACY).toString();
            } else {
                processed = Html.fromHtml(processed).toString();
            }
        }
        return String.valueOf(processed);
    }

    @OnClick(R.id.action_btn)
    public void onActionButton() {
        // The cast assumes the host is a ProductDetailActivity; any other host throws
        // ClassCastException.
        final ProductDetailActivity activity = (ProductDetailActivity) getActivity();
        // A click before a product is bound or while detached from an activity is ignored.
        if ((product == null) || (activity == null)) {
            return;
        }

        // The five in-progress or queued statuses all cancel, matching the Cancel label
        // bindProductToView gives them.
        if (status.equals(UserLibraryItem.STATUS.DOWNLOADING) || status.equals(UserLibraryItem.STATUS.PENDING) || status.equals(UserLibraryItem.STATUS.PROCESSING)
                || status.equals(UserLibraryItem.STATUS.DOWNLOADING_AUTOMATICALLY) || status.equals(UserLibraryItem.STATUS.PENDING_AUTOMATICALLY)) {
            activity.cancelDownload(product);
        } else {
            // Each remaining status maps to the action its button label promises; any status not
            // listed does nothing.
            if (status.equals(UserLibraryItem.STATUS.AVAILABLE)) {
                DownloadService.downloadLibraryItem(product.getId(), activity);
            } else if (status.equals(UserLibraryItem.STATUS.ERROR)) {
                activity.restartDownload(product);
            } else if (status.equals(UserLibraryItem.STATUS.COMPLETE)) {
                activity.openProduct(product);
            }
        }
    }

}
