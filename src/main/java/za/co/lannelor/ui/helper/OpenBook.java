/*
 * Opens a product in the reader, player, web view or app launcher that suits its document type.
 * openBook runs doBackground on a single-thread executor, which clears the download notification,
 * stores the product's non-removed library item in the static libraryItem and fetches a licence
 * key for encrypted items. It then posts doForeground to the main thread. doForeground stops on
 * licence errors, builds a Uri from either the link URL or the local file, asks getReaderIntent
 * for an intent and hands it to resolveIntent, which starts it and finishes the calling activity.
 * doForeground and getReaderIntent read libraryItem, so doBackground must have run for the same
 * product first. Every error path ends in a dialog that finishes the activity when its button is
 * pressed.
 */
package za.co.lannelor.ui.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.services.DownloadService;
import za.co.lannelor.ui.reader.MediaPlayerActivity;
import za.co.lannelor.ui.reader.ReaderEpubActivity;
import za.co.lannelor.ui.reader.ReaderHTMLActivity;
import za.co.lannelor.ui.reader.ReaderPdfActivity;
import za.co.lannelor.ui.reader.ReaderTextActivity;
import za.co.lannelor.ui.reader.audiobook.AudioBookActivity;
import za.co.lannelor.util.ApkUtil;
import za.co.lannelor.util.LicenceUtil;
import za.co.lannelor.util.SyncUtil;
import za.co.lannelor.util.TrackingUtil;
import za.co.lannelor.util.UIUtil;
import za.co.lannelor.util.dialogs.Dialogs;
import za.co.lannelor.util.helper.LannelorWebViewActivity;

public abstract class OpenBook {

    /**
     * Static state shared by every call: each doBackground overwrites it, so overlapping opens see
     * whichever product was looked up last.
     */
    public static UserLibraryItem libraryItem;

    public static void openBook(Product product, Activity activity, String fromActivity, String event) {

        // A new executor is made per call, and shut down once its task is queued. Lookup and
        // licence work run off the main thread, and the UI step is posted back to the main looper.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The handler is tied to the main looper so the UI step runs on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            LicenceKey licenceKey = doBackground(product, activity);

            mainHandler.post(() -> {
                doForeground(licenceKey, product, activity, fromActivity, event);
            });
        });
        // shutdown still lets the queued task run, but it accepts no further tasks, so the worker
        // thread ends once this task is done.
        executor.shutdown();
    }

    public static LicenceKey doBackground(Product product, Activity activity) {
        DownloadService.one().clearDownloadNotification(product);
        Timber.d("Loaded product for reading [label=%s, productId=%s, type=%s]",
                product.getLabel(), product.getEntityId(), product.getDocumentType());

        // The result is null when the product has no library item that is not removed, and the
        // foreground step then offers a download.
        libraryItem = UserLibraryItemRepo.findOneByProductIdAndNotRemoved(product.getId());
        if (libraryItem != null  && libraryItem.isEncrypted()) {
            // Any failure while fetching the key is swallowed and gives null, so the item still
            // opens, only without a licence key extra.
            try {
                return LicenceUtil.retrieveLicenceKey(
                        activity, LannelorApplication.getAuthCredentials(), product);
            } catch (Exception e) { /* Ignore */ }
        }
        return null;
    }

    public static void doForeground(LicenceKey licenceKey, Product product, Activity activity, String fromActivity, String event) {
        Uri uri;
        Intent intent;

        // A key that carries errors ends the open, and its error text is shown as the dialog's
        // description.
        if(licenceKey != null && licenceKey.hasErrors()) {
            showLicenceErrorDialog(licenceKey.getError(), activity);
            return;
        }

        // Link products use their download URL directly and need no local file.
        if (product.getDocumentType() == Product.DOCUMENT_TYPE.LINK) {
            uri = Uri.parse(product.getProductDownloadURL());
        } else {
            if(libraryItem != null) {
                try {
                    uri = Uri.fromFile(libraryItem.getFile());
                } catch (Exception ex) {
                    Timber.w(ex, "Error opening file.");
                    showErrorDialog(activity.getString(R.string.alert_dialog_file_not_found_title),
                            activity.getString(R.string.alert_dialog_file_not_found), activity);
                    return;
                }
            } else {
                // Nothing local exists, so a yes/no dialog is shown, and the listener handed to it
                // starts downloading the product.
                UIUtil.showActivityDialog(Dialogs.YesNoDialog(activity,
                                R.string.alert_dialog_item_not_downloaded,
                                R.string.alert_dialog_item_not_downloaded_message,
                                (dialog, which) -> DownloadService.downloadLibraryItem(product.getId(), activity)),
                                activity);
                return;
            }
        }

        intent = getReaderIntent(uri, product, activity, fromActivity, event);
        // The intent is null for a document type without a handler, for example a ".audio" file on
        // an API level below M.
        if(intent == null) {
            showUnhandledTypeErrorDialog(activity);
            return;
        }
        if (licenceKey != null)
            intent.putExtra("licenceKey", licenceKey);

        resolveIntent(intent, product, activity);
    }

    /**
     * Despite its name, the licenceKey parameter carries the error message text, not a key.
     */
    public static void showLicenceErrorDialog(String licenceKey, Activity activity) {
        showErrorDialog(activity.getString(R.string.alert_dialog_cannot_get_licence_key_title), licenceKey, activity);
    }

    public static void showErrorDialog(String title, String description, Activity mActivity) {
        TextView mTextView = mActivity.findViewById(R.id.loading_text);
        ProgressBar mProgressBar = mActivity.findViewById(R.id.progress_bar);
        // The loading screen is turned into an error state: the text changes, and the progress bar
        // becomes determinate at 100 so it stops spinning.
        mTextView.setText(mActivity.getString(R.string.error_opening));
        mProgressBar.setIndeterminate(false);
        mProgressBar.setProgress(100);
        UIUtil.showActivityDialog(Dialogs.Dialog(mActivity, title, description, (dialog, which) -> {
            mActivity.finish();
        }), mActivity);
    }

    public static Intent getReaderIntent(Uri uri, Product product, Activity activity, String fromActivity, String event) {

        Intent intent = null;
        // A null product, or a document type with no case below, leaves intent null.
        if(product != null) {
            switch (product.getDocumentType()) {
                // Link and image products are tracked and opened in the web view, and they return
                // here without the product extras or the flags added below.
                case LINK:
                case IMAGE: {
                    TrackingUtil.trackOpen(String.valueOf(product.getEntityId()));
                    intent = LannelorWebViewActivity.getLaunchIntent(product.getProductDownloadURL(), activity);
                    intent.putExtra(Intent.EXTRA_TITLE, product.getLabel());
                    return intent;
                }
                case VIDEO:
                    intent = new Intent(activity, MediaPlayerActivity.class);
                    break;
                case AUDIO: {
                    // Files ending in ".audio" go to AudioBookActivity only on API 23 (M) or
                    // later; every other audio file plays in MediaPlayerActivity.
                    if(product.getProductDownloadURL().endsWith(".audio")) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            intent = null;
                        } else {
                            intent = new Intent(activity, AudioBookActivity.class);
                        }
                    } else {
                        intent = new Intent(activity, MediaPlayerActivity.class);
                    }
                    break;
                }
                case TEXT: {
                    intent = new Intent(activity, ReaderTextActivity.class);
                    break;
                }
                case EPUB:
                    intent = new Intent(activity, ReaderEpubActivity.class);
                    break;
                case PDF:
                    intent = new Intent(activity, ReaderPdfActivity.class);
                    break;
                case SNAP:
                    intent = new Intent(activity, ReaderHTMLActivity.class);
                    break;
                case APP: {
                    // An app that is already installed is launched by its package name; otherwise
                    // an install intent is built from the uri of the local file.
                    if(libraryItem != null && ApkUtil.isPackageInstalled(libraryItem)) {
                        intent = ApkUtil.getLaunchIntent(libraryItem.getPackageName());
                    } else {
                        intent = ApkUtil.getInstallIntent(uri);
                    }
                    break;
                }
            }
        }
        if(intent != null) {
            intent.putExtra("product", product);
            intent.putExtra("libraryItem", libraryItem);
            intent.putExtra("action", fromActivity);
            intent.putExtra("location", event);
            // SINGLE_TOP reuses a matching activity already on top of the stack, and NEW_TASK lets
            // the launch proceed from the flags set here.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static void showUnhandledTypeErrorDialog(Activity activity) {
        showErrorDialog(activity.getString(R.string.alert_dialog_unable_to_open_item),
                activity.getString(R.string.alert_dialog_unable_to_open_item_summary), activity);
    }

    public static void resolveIntent(Intent intent, Product product, Activity activity) {
        // The content manager is stopped before the launch is tried, so it stays stopped even when
        // the launch fails.
        LannelorApplication.getUserContentManager().stop();
        try {
            //produce event for webservice
            if(product != null) {
                // The asset id sent for the content pull and the select_content event is the
                // product's name, not its numeric id.
                String itemId = String.valueOf(product.getName());
                SyncUtil.pullContentForAsset(itemId);

                Bundle bundle = new Bundle();
                bundle.putString("item_id", itemId);
                bundle.putString("content_type", "vnd.android.cursor.item/vnd.lannelor.product");
                LannelorApplication.getTracker().logEvent("select_content", bundle);
            }

            // The opener finishes only after a successful start; if no activity handles the
            // intent, the unhandled-type dialog is shown instead and finishes it.
            activity.startActivity(intent);
            activity.finish();
        } catch(ActivityNotFoundException ex) {
            Timber.w(ex, "Could open activity");
            showUnhandledTypeErrorDialog(activity);
        }
    }
}
