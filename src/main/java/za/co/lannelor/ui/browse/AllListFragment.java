/*
 * Lists the user's entitled products that are not archived, optionally filtered by free text, and
 * opens a single product requested from outside. A request arrives either as a deep link in the
 * activity's intent data or as asset, content and location extras. Both routes end in loadAsset,
 * which opens the product if it is stored locally; otherwise it records the id in
 * waitingForRefreshForId and starts an entitlement sync. checkRefresh then retries the lookup once
 * and either opens the product or reports it unavailable. Links carrying a token first ask the
 * user and exchange the token for credentials, and intent data and extras are removed from the
 * activity's intent once read.
 */
package za.co.lannelor.ui.browse;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.util.SignInUtil;
import za.co.lannelor.util.SyncUtil;
import za.co.lannelor.util.UIUtil;
import za.co.lannelor.util.auth.SignInHelper;
import za.co.lannelor.util.dialogs.Dialogs;

/**
 * Fragment used to list all the products related to the current user.
 */

public class AllListFragment extends ProductListFragment {
    /**
     * Location from the last deep link; it is reset per link and passed to onProductSelected when
     * checkRefresh opens a product after a sync.
     */
    public String location = null;
    /**
     * Id of an asset that was not found locally while a sync runs; 0 means none is pending, and
     * checkRefresh sets it back to 0 after one retry.
     */
    public long waitingForRefreshForId = 0;

    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        // Rows whose entitlement was updated at or after this value, or carries -2, are listed;
        // the value is written into the SQL text directly.
        Long lastSync = SyncUtil.LAST_SYNC_ENTITLEMENTS;
        String where;
        String whereArgs[];

        // With no filter, only the entitlement and not-archived conditions apply, and a NULL
        // archived value counts as not archived.
        if (null == filterString || filterString.equalsIgnoreCase("")) {
            where = "(" +
                    "entitlements._updated >= " + lastSync +
                    " OR entitlements._updated = -2" +
                    ") AND (" +
                    "products.archived = 0 OR " +
                    "products.archived IS NULL" +
                    ")";

            whereArgs = null;
        } else {
            where = "((" +
                    "entitlements._updated >= " + lastSync +
                    " OR entitlements._updated = -2" +
                    ") AND (" +
                    "products.archived = 0 OR " +
                    "products.archived IS NULL" +
                    "))" +
                    "AND (" +
                    "products.product_name LIKE ? " +
                    " OR products.title LIKE ? " +
                    " OR products.description LIKE ? " +
                    " OR products.publisher LIKE ? " +
                    " OR products.authors LIKE ? " +
                    " OR products.reference_code LIKE ? " +
                    ")";

            // The same %filter% pattern is bound to each of the six ? placeholders, so a filter of
            // "ann" matches a row with "Joanna" in any of the six columns, and the user's text
            // stays out of the SQL string.
            whereArgs = new String[]{"%" + filterString + "%", "%" + filterString + "%", "%" + filterString + "%",
                    "%" + filterString + "%", "%" + filterString + "%", "%" + filterString + "%"};
        }

        // Queries the entitled-products listing URI with all columns (null projection), in the
        // default library sort order.
        return new CursorLoader(getActivity(),
                LannelorContract.Products.buildListingEntitledProductsUri(), null,
                where, whereArgs, LannelorContract.Products.getDefaultLibrarySortOrder());
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
        super.onLoadFinished(loader, data);
    }

    @Override
    public void showEmptyView() {
        super.showEmptyView();
        // Only the empty view shows the refresh button; the loading and list views hide it.
        mButtonRefresh.setVisibility(View.VISIBLE);
    }

    @Override
    public void checkRefresh() {
        // After the base refresh, a pending asset id gets one more lookup, this time by entity id.
        super.checkRefresh();
        if (waitingForRefreshForId !=0) {
            Product product = ProductRepo.findOneByEntityId(waitingForRefreshForId);
            // Cleared before the result is handled, so a later refresh repeats neither the lookup
            // nor the dialog.
            waitingForRefreshForId = 0;

            if(product == null) {
                // Still missing after the sync: the user sees the item-not-available message and
                // nothing opens.
                AlertDialog failedToSyncIDDialog = new AlertDialog.Builder(getActivity(), R.style.WhiteDialogTheme)
                        .setMessage(R.string.alert_dialog_item_not_available)
                        .setPositiveButton(R.string.alert_dialog_ok, null)
                        .create();
                UIUtil.showActivityDialog(failedToSyncIDDialog, getActivity());
            } else {

                UserLibraryItem userLibraryItem = UserLibraryItemRepo.findOneByProductId(product.getId());
                if(userLibraryItem == null) {
                    // A product with no library item opens with STATUS.AVAILABLE; otherwise it
                    // opens with the stored item's status.
                    onProductSelected(product.getId(), UserLibraryItem.STATUS.AVAILABLE,
                            false, location);
                } else {
                    onProductSelected(product.getId(), userLibraryItem.getStatus(),
                            false, location);
                }

            }
        } else {
            // Rewinds the cursor to before the first row so the list is read from the start.
            mCursor.moveToPosition(-1);
            showListView();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        showLoadingView();
        // The link and the extras are handled in separate try blocks, so a failure in one, such as
        // a NumberFormatException from a non-numeric asset id, is logged and the other still runs.
        try {
            handleIntent();
        } catch (Exception ignored) {
            Timber.w(ignored);
        }
        try {
            handleExtras();
        } catch (Exception ignored) {
            Timber.w(ignored);
        }

        return v;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void configureEmptyView() {
        super.configureEmptyView();
        emptyDescription.setText(R.string.empty_library);
        emptyAction.setText(R.string.visit_store);
    }

    @Override
    public void showLoadingView() {
        super.showLoadingView();
        mButtonRefresh.setVisibility(View.GONE);
    }

    @Override
    public void showListView() {
        super.showListView();
        mButtonRefresh.setVisibility(View.GONE);
    }

    @SuppressWarnings("ConstantConditions")
    public final void handleIntent() {
        // getActivity() is used unchecked here, so the fragment must be attached.
        Intent launchIntent = getActivity().getIntent();

        if (launchIntent == null)
            return;

        Uri link = launchIntent.getData();
        if (link != null && link.getScheme() != null) {
            // The data is cleared and the intent stored back on the activity, so the same link is
            // not handled again when the view is recreated.
            launchIntent.setData(null);

            getActivity().setIntent(launchIntent);

            String host = link.getHost();

            /* Check host */
            if (host != null && (host.equalsIgnoreCase("openDoc") ||
                    host.equalsIgnoreCase("reader.vendor.example"))) {
                // Only links whose host matches one of the two accepted names, ignoring case, are
                // handled; any other link is still cleared.
                handleDeepLink(link);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    public final void handleExtras() {
        Intent launchIntent = getActivity().getIntent();

        if (launchIntent == null)
            return;

        Bundle bundle = launchIntent.getExtras();
        // getExtras returns a copy, so this bundle still holds the three values after they are
        // removed from the intent below.
        if (bundle == null)
            return;
        launchIntent.removeExtra("flag_asset_id");
        launchIntent.removeExtra("flag_content_id");
        launchIntent.removeExtra("flag_location");
        getActivity().setIntent(launchIntent);
        // Missing extras come back as null, and with no asset id loadAsset does nothing.
        loadAsset(bundle.getString("flag_asset_id"), bundle.getString("flag_content_id"), bundle.getString("flag_location"));
    }

    public final void handleDeepLink(Uri link) {
        /* Retrieve Base64 encoded string */
        String encodedString = link.getLastPathSegment();
        // Invalid Base64 makes decode throw IllegalArgumentException; it is not caught here and
        // reaches the catch around handleIntent in onCreateView.
        String decodedString;

        /* Decode it */
        byte[] data = Base64.decode(encodedString, Base64.DEFAULT);
        // Both branches build a string from the decoded bytes; the newer one names UTF-8
        // explicitly, and the older one uses the platform default charset.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            decodedString = new String(data, StandardCharsets.UTF_8);
        } else {
            decodedString = new String(data);
        }

        /* Convert to JSON */
        try {
            // The payload must be a JSON object with asset_id and content_id; if either is missing
            // a JSONException is thrown, logged at debug level, and nothing opens.
            JSONObject jsonObject = new JSONObject(decodedString);
            final String assetId = jsonObject.getString("asset_id");
            final String contentId = jsonObject.getString("content_id");
            // Reset so a location from an earlier link does not carry over; it stays null when the
            // key is absent or holds JSON null.
            location = null;

            if (!jsonObject.isNull("location")) {
                location = jsonObject.getString("location");
            }

            // Without a token the asset opens directly; with one, the user must confirm before the
            // token is exchanged.
            if (jsonObject.isNull("token")) {
                loadAsset(assetId,contentId, location);
            } else {
                final String token = jsonObject.getString("token");

                // A link from anywhere can carry a token, so the user confirms signing in with it.
                UIUtil.showActivityDialog(Dialogs.YesNoDialog(getActivity(), R.string.label_sign_in,
                        R.string.alert_dialog_sign_in_with_link, (dialog, which) ->
                        new SignInHelper().exchangeToken(token, getActivity(), authCredentials -> {
                            // Credentials may be null here, and both a null and an unauthenticated
                            // result show the failure dialog.
                            if (authCredentials != null && authCredentials.isAuthenticated()) {
                                // On success, sign-in is completed with the asset id, content id
                                // and location passed along, and no policy dialog is shown on this
                                // path.
                                SignInUtil.one().completeSignInWithoutAskingDownload(getActivity(), authCredentials, assetId, contentId, location);
                            } else {

                                AlertDialog loginFailDialog = Dialogs.SignInFailWithMessageWithAction(getActivity(), getString(R.string.alert_dialog_oops_signin), null);
                                UIUtil.showActivityDialog(loginFailDialog, getActivity());
                            }
                        })), getActivity());
            }
        } catch (JSONException e) {
            Timber.d(e);
        }
    }

    public final void loadAsset(String assetId, String contentId, String location) {
        // Returns silently when there is no asset id.
        if(assetId == null) {
            return;
        }

        // The asset id must be numeric; a non-numeric value throws NumberFormatException, which is
        // caught in onCreateView.
        long id = Long.parseLong(assetId);
        // Looks the product up by content id or by the numeric asset id.
        Product product = ProductRepo.findOneByContentIdOrAssetId(contentId, id);
        if(product == null) {
            // Not stored yet, so the id is remembered and an entitlements sync is requested; for
            // example, id 42 is looked up again in checkRefresh and then reset to 0.
            waitingForRefreshForId = id;
            Bundle options = new Bundle();
            options.putBoolean("SYNC_ENTITLEMENTS", true);
            LannelorApplication.getContentManager().syncContent(options);
        } else {

            UserLibraryItem userLibraryItem = UserLibraryItemRepo.findOneByProductId(product.getId());

            if(userLibraryItem == null) {
                onProductSelected(product.getId(), UserLibraryItem.STATUS.AVAILABLE,false, location);
            } else {
                onProductSelected(product.getId(), userLibraryItem.getStatus(),false, location);
            }
        }
    }

    @Override
    public int getProductListLayout() {
        return R.layout.fragment_products_library;
    }

    @Override
    public int getLoaderId() {
        // Fixed id for this list's cursor loader.
        return 11;
    }
}
