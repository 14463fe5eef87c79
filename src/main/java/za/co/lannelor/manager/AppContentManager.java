/*
 * Runs one background sync pass driven by boolean flags in a Bundle. It maps stored category names
 * to ids, optionally renews the auth token, runs a legacy upgrade and device registration, then
 * pulls categories and paged entitlements plus resources from the API. Entitled products are
 * saved, and products that dropped out of the entitlement list lose their library entitlement rows
 * and downloads. Every pass ends by refreshing image URLs in the user library table and, when the
 * network is up, broadcasting the same flags locally. The static isSyncingEntitlements flag is
 * shared by all instances.
 */
package za.co.lannelor.manager;

import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Category;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.PagedList;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.provider.LannelorDatabase;
import za.co.lannelor.repository.CategoryRepo;
import za.co.lannelor.repository.EntitlementRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.repository.UserRepo;
import za.co.lannelor.services.DownloadService;
import za.co.lannelor.util.DeviceRegisterUtil;
import za.co.lannelor.util.JsonMappingUtil;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.LegacyUpgradeUtil;
import za.co.lannelor.util.SyncUtil;
import za.co.lannelor.util.api.LannelorApiUtil;
import za.co.lannelor.util.helper.ServiceHelper;

public class AppContentManager extends ContentManager {

    /**
     * Set before an entitlement pull and cleared after it or on an exception, so a pass that sees
     * it true skips the entitlement step rather than starting a second pull.
     */
    public static Boolean isSyncingEntitlements = false;

    @Override
    public void doWork(final Bundle extras) {
        // Flags are read from a copy of the extras, and each missing key defaults to false. An
        // empty Bundle therefore runs only the category-id mapping, the library image refresh and,
        // when online, the broadcast.
        final Bundle bundle = extras.deepCopy();
        final boolean renewToken = bundle.getBoolean("RENEW_TOKEN", false);
        final boolean registerDevice = bundle.getBoolean("REGISTER_DEVICE", false);
        final boolean legacyUpgrade = bundle.getBoolean("LEGACY_UPGRADE", false);
        final boolean syncAnonymousUser = bundle.getBoolean("SYNC_ANONYMOUS_USER", false);
        final boolean syncCategories = bundle.getBoolean("SYNC_CATEGORIES", false);
        final boolean syncEntitlements = bundle.getBoolean("SYNC_ENTITLEMENTS", false);

        // One timestamp for the whole pass is recorded as the sync time for both categories and
        // entitlements.
        final long syncTime = System.currentTimeMillis();
        final boolean isOnline = LannelorApplication.isNetworkAvailable();
        // Credentials are captured before any renewal, so isAuthenticated and the user id used
        // later in this pass reflect the state at the start.
        final AuthCredentials authCredentials = LannelorApplication.getAuthCredentials();
        final boolean isAuthenticated = authCredentials.isAuthenticated();

        //add category ids to our enums
        for (final Category category : CategoryRepo.findAll()) {
            switch (category.getName().toUpperCase(Locale.ROOT)) {
                case "LIBRARY":
                    LannelorContract.Categories.CATEGORY_LIBRARY.setId(category.getId());
                    break;

                case "RESOURCES":
                    LannelorContract.Categories.CATEGORY_RESOURCES.setId(category.getId());
                    break;

                case "EBOOKS":
                    LannelorContract.Categories.CATEGORY_EBOOKS.setId(category.getId());
                    break;
            }
        }

        final String authToken = authCredentials.getAuthToken();
        // Renewal needs a network, the flag and a non-empty stored token; a failed renewal is only
        // logged and the pass carries on.
        if (isOnline && renewToken && !TextUtils.isEmpty(authToken)) {
            Timber.i("Renew auth token");
            final AuthCredentials newAuth = renewAuthToken(authToken);
            if (!newAuth.isAuthenticated()) {
                Timber.w("Renew auth token failed.");
            }
        }

        // The upgrade runs whether or not the device is online.
        if (legacyUpgrade) {
            Timber.d("Executing upgrade");
            new LegacyUpgradeUtil().executeUpgrade(context);
        }

        if (isOnline && registerDevice) {
            Timber.d("Registering device");
            new DeviceRegisterUtil().registerDevice(context);
        }

        if (isOnline) {
            if (syncCategories) {
                try {
                    Timber.d("Load API Categories");
                    // Any exception, including one from the save, is caught here so the
                    // entitlement step still runs; the category sync time is recorded only after a
                    // successful save.
                    List<Category> categories = pullCategories();
                    CategoryRepo.saveCategories(categories);
                    SyncUtil.LAST_SYNC_CATEGORIES = syncTime;
                } catch (Exception e) {
                    Timber.w(e, "Error syncing categories.");
                }
            }

            try {
                if (syncEntitlements && isAuthenticated && !isSyncingEntitlements) {
                    isSyncingEntitlements = true;
                    Timber.d("Load API Entitlements");

                    final int userId = authCredentials.getUserId();

                    final List<Product> previouslyEntitled = ProductRepo.findAllEntitled();
                    // Both lists are pulled from index 0 in pages of 999, and paging stops once a
                    // page would start at or beyond 100000.
                    List<Product> newEntitlements = pullEntitlements(0,999,100000);
                    final List<Product> resources = pullResources(0,999,100000);

                    // Either pull may be null on failure, in which case the non-null one is used;
                    // when both succeed, resources are appended to the entitlements.
                    if (newEntitlements == null) {
                        newEntitlements = resources;
                    } else if (resources != null) {
                        newEntitlements.addAll(resources);
                    }

                    // Entitlement rows, products and the entitlement sync time are written only
                    // when the merged list has items.
                    if (newEntitlements != null && newEntitlements.size() > 0) {
                        EntitlementRepo.saveEntitlements(StreamSupport.stream(newEntitlements)
                                .map(e -> new Entitlement(e, userId))
                                .collect(Collectors.toList()), userId);
                        ProductRepo.saveProducts(newEntitlements);
                        SyncUtil.saveEntitlementSycTime(syncTime);
                    }

                    // Runs even when the merged list is empty but non-null, in which case every
                    // previously entitled product is removed; a null list removes nothing.
                    removeAllNonEntitledProducts(previouslyEntitled, newEntitlements);

                    isSyncingEntitlements = false;
                }
            } catch (Exception e) {
                Timber.w(e, "Error syncing entitlements.");
                // Reset here as well so a failed pull does not block later passes.
                isSyncingEntitlements = false;
            }
        }

        updateUserLibraryItemData();

        // The network is checked again rather than reusing isOnline, so the broadcast depends on
        // the state at the end of the pass.
        if (LannelorApplication.isNetworkAvailable()) {
            final Intent intent = new Intent();
            intent.putExtra("RENEW_TOKEN", renewToken);
            intent.putExtra("REGISTER_DEVICE", registerDevice);
            intent.putExtra("LEGACY_UPGRADE", legacyUpgrade);
            intent.putExtra("SYNC_ANONYMOUS_USER", syncAnonymousUser);
            intent.putExtra("SYNC_CATEGORIES", syncCategories);
            intent.putExtra("SYNC_ENTITLEMENTS", syncEntitlements);
            intent.setAction("za.co.lannelor.intent.action.API_SYNC");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            Timber.v("Sync completed");
        }
    }

    /**
     * Starts from an unauthenticated result with user id 0, so a failed call returns that.
     * buildFromAuthResponse fills the result from the response, and only an authenticated result
     * is saved and starts a user session.
     */
    public final AuthCredentials renewAuthToken(final String authToken) {
        final AuthCredentials auth = new AuthCredentials();
        auth.setAuthenticated(false);
        auth.setUserId(0);

        Uri.Builder builder = Uri.parse(LannelorApiUtil.getRenewAuthTokenEndpoint()).buildUpon();
        builder.appendQueryParameter("appId", LannelorApplication.APP_ID);
        builder.appendQueryParameter("uuid", LannelorApplication.APP_UUID);
        builder.appendQueryParameter("authToken", authToken);

        final JsonResponse jsonResponse = LannelorApiUtil.getWithJsonResponseWithSecurity(context, builder.toString());
        LannelorApiUtil.buildFromAuthResponse(auth, jsonResponse);

        if (auth.isAuthenticated()) {
            UserRepo.save(auth);
            context.startUserSession(auth);
        }

        return auth;
    }

    /**
     * Requests one page of up to 999 categories and returns an empty list, never null, when the
     * call fails or has no JSON body. Only name and label are set, from each entity's name and
     * displayname.
     */
    public final List<Category> pullCategories() {
        final List<Category> categories = new ArrayList<>();

        Uri.Builder builder = Uri.parse(LannelorApiUtil.getCategoriesEndpoint()).buildUpon();
        builder.appendQueryParameter("start", String.valueOf(0));
        builder.appendQueryParameter("limit", String.valueOf(999));
        final JsonResponse jsonResponse = LannelorApiUtil.getWithJsonResponseWithSecurity(context, builder.toString());
        if (jsonResponse.getSuccess()) {
            final JsonObject jo = jsonResponse.getJsonObject();
            if (jo != null) {
                final JsonArray ja = jo.getAsJsonArray("entities");
                for (int i = 0; i < ja.size(); i++) {
                    final JsonObject catObject = ja.get(i).getAsJsonObject();
                    final Category category = new Category();
                    category.setName(catObject.get("name").getAsString());
                    category.setLabel(catObject.get("displayname").getAsString());
                    categories.add(category);
                }
            }
        } else {
            Timber.w("Failed to call api. " + jsonResponse.getErrorString());
        }

        return categories;
    }

    /**
     * Returns null only when this page's call fails; if a later page fails, the pages already read
     * are kept and returned.
     */
    public final List<Product> pullEntitlements(final int startIndex, final int limit, final int abandon) {
        Uri.Builder builder = Uri.parse(LannelorApiUtil.getEntitlementsEndpoint()).buildUpon();
        builder.appendQueryParameter("start", String.valueOf(startIndex));
        builder.appendQueryParameter("limit", String.valueOf(limit));
        final JsonResponse jsonResponse = LannelorApiUtil.getWithJsonResponseWithSecurity(context, builder.toString());
        if (jsonResponse.getSuccess()) {
            final PagedList<Product> products = JsonMappingUtil.toProducts(jsonResponse);
            final List<Product> productList = new ArrayList<>(products.getItems());

            final int pageSize = products.getPage();
            final int total = products.getTotal();

            // The next start index is page times limit. If the response reports page 1 and total
            // 1500, then 1500 > 999, so the next call starts at 999 provided that is below
            // abandon.
            if (total > (pageSize * limit)) {
                final int nextIndex = (pageSize * limit);
                if (nextIndex < abandon) {
                    final List<Product> nextProductList = pullEntitlements(nextIndex, limit, abandon);
                    if (nextProductList != null) {
                        productList.addAll(nextProductList);
                    }
                }
            }
            return productList;
        } else {
            Timber.w("Failed to fetch entitlements. " + jsonResponse.getErrorString());
        }

        return null;
    }

    /**
     * Uses the same paging and null rules as pullEntitlements, against the resources endpoint and
     * mapped with toResources.
     */
    public final List<Product> pullResources(final int startIndex, final int limit, final int abandon) {
        Uri.Builder builder = Uri.parse(LannelorApiUtil.getResourcesEndpoint()).buildUpon();
        builder.appendQueryParameter("start", String.valueOf(startIndex));
        builder.appendQueryParameter("limit", String.valueOf(limit));
        final JsonResponse jsonResponse = LannelorApiUtil.getWithJsonResponseWithSecurity(context, builder.toString());
        if (jsonResponse.getSuccess()) {
            final PagedList<Product> products = JsonMappingUtil.toResources(jsonResponse);
            final List<Product> productList = new ArrayList<>(products.getItems());

            final int pageSize = products.getPage();
            final int total = products.getTotal();

            if (total > (pageSize * limit)) {
                final int nextIndex = (pageSize * limit);
                if (nextIndex < abandon) {
                    final List<Product> nextProductList = pullResources(nextIndex, limit, abandon);
                    if (nextProductList != null) {
                        productList.addAll(nextProductList);
                    }
                }
            }

            return productList;
        } else {
            Timber.w("Failed to call api. " + jsonResponse.getErrorString());
        }

        return null;
    }

    /**
     * Library items are looked up per product among those not removed. A product without one adds
     * no delete operation but still gets a download delete request. All entitlement deletes go in
     * one batch to the provider authority; if the batch throws, the download deletes are skipped
     * as well.
     */
    public final void removeAllNonEntitledProducts(final List<Product> previouslyEntitled, final List<Product> newEntitlements) {
        List<Product> productsToDelete = getListOfProductsToDelete(previouslyEntitled, newEntitlements);

        try {
            Timber.d("Removing non entitled items: %s", productsToDelete.size());

            final ArrayList<ContentProviderOperation> operations =
                    new ArrayList<>(StreamSupport.stream(productsToDelete)
                            .map(p -> UserLibraryItemRepo.findOneByProductIdAndNotRemoved(p.getId()))
                            .filter(i -> i != null)
                            .map(i -> ContentProviderOperation.newDelete(
                                    LannelorContract.Entitlements.buildEntitlementUri(i.getEntitlementId())).build())
                            .collect(Collectors.toList()));

            getContentResolver().applyBatch("za.co.lannelor.provider", operations);

            Timber.d("Removing downloaded items: %s", productsToDelete.size());

            StreamSupport.stream(productsToDelete)
                    .forEach(p -> {
                        final Intent intent = new Intent(context, DownloadService.class);
                        intent.putExtra("FLAG_ACTION", "delete");
                        intent.putExtra("FLAG_PRODUCT_ID", p.getId());
                        ServiceHelper.startService(intent);
                    });

        } catch (final RemoteException | OperationApplicationException e) {
            Timber.w(e, "Error removing entitlements");
        }
    }

    /**
     * Products are matched by entity id, not by id: previous entity ids 1, 2, 3 against new ids 2
     * and 4 give products 1 and 3. A null new list returns an empty list, so a failed pull deletes
     * nothing.
     */
    public final List<Product> getListOfProductsToDelete(List<Product> previouslyEntitled, final List<Product> newEntitlements) {
        if (newEntitlements == null) {
            return new ArrayList<>();
        }

        List<Product> products = new ArrayList<>();

        for (int i = 0; i < previouslyEntitled.size(); i++) {
            boolean deleteItem = true;
            for (int j = 0; j < newEntitlements.size(); j++) {
                if (newEntitlements.get(j).getEntityId() == (previouslyEntitled.get(i).getEntityId())) {
                    deleteItem = false;
                    break;
                }
            }

            if (deleteItem) {
                products.add(previouslyEntitled.get(i));
            }
        }

        return products;
    }

    public final void updateUserLibraryItemData() {
        // Copies each library row's image URL from the product with the same entity id; a row with
        // no matching product gets NULL, because the subquery returns no row.
        String query = " UPDATE user_library SET PRODUCT_IMAGE_URL =  (SELECT product_image_url FROM products WHERE products.entity_id = user_library.ENTITY_ID)";
        // The database is closed by try-with-resources, and any failure is logged with the query
        // and not rethrown.
        try (SQLiteDatabase db = new LannelorDatabase(context).getWritableDatabase()){
            db.execSQL(query);
        } catch(Exception e){
            Timber.w(e, "Error running query. [" + query + "]");
        }
    }
}
