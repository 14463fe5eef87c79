/*
 * Runs one background sync pass whose steps are chosen by boolean intent extras. doWork first
 * copies the ids of the stored categories named LIBRARY, RESOURCES and EBOOKS onto the contract
 * constants. It then runs up to five steps in a fixed order: token renewal, legacy upgrade, device
 * registration, category pull and entitlement pull, with every step except the upgrade run only
 * when the network is available. After that it copies product image URLs into the user library
 * table and, when online, broadcasts the API_SYNC action. The broadcast echoes the received flags
 * so listeners can tell which steps were requested.
 */
package za.co.lannelor.services;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import za.co.lannelor.repository.UserRepo;
import za.co.lannelor.util.DeviceRegisterUtil;
import za.co.lannelor.util.JsonMappingUtil;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.LegacyUpgradeUtil;
import za.co.lannelor.util.SyncUtil;
import za.co.lannelor.util.api.LannelorApiUtil;

public class AppContentService extends LannelorIntentService {

    /**
     * Set to true just before an entitlement pull and reset to false at the end of every
     * entitlement step, even when the pull throws; a pass that finds it true skips the entitlement
     * pull.
     */
    public static Boolean isSyncingEntitlements = false;

    public AppContentService() {
        super("AppContentService");
    }

    @Override
    public void doWork(Intent intent) {
        super.doWork(intent);

        boolean renewToken = intent.getBooleanExtra("RENEW_TOKEN", false);
        boolean registerDevice = intent.getBooleanExtra("REGISTER_DEVICE", false);
        boolean legacyUpgrade = intent.getBooleanExtra("LEGACY_UPGRADE", false);
        boolean syncAnonymousUser = intent.getBooleanExtra("SYNC_ANONYMOUS_USER", false);
        boolean syncCategories = intent.getBooleanExtra("SYNC_CATEGORIES", false);
        boolean syncEntitlements = intent.getBooleanExtra("SYNC_ENTITLEMENTS", false);

        // Captured once, so the stored category and entitlement sync times record when this pass
        // started, not when each step finished.
        final long time = System.currentTimeMillis();
        final boolean isNetworkAvailable = LannelorApplication.isNetworkAvailable();
        final AuthCredentials currentUser = LannelorApplication.getAuthCredentials();
        // Read before token renewal, so the entitlement step uses the authentication state from
        // the start of the pass, even if renewal succeeds or fails.
        final boolean isAuthenticated = currentUser.isAuthenticated();

        // Upper-casing with Locale.ROOT makes the match case-insensitive, and other names are
        // ignored. This reads categories saved by earlier passes, because this pass's category
        // pull comes later.
        for (Category category : CategoryRepo.findAll()) {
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
        String authToken = currentUser.getAuthToken();

        // Renewal needs the network, the RENEW_TOKEN flag and a non-empty stored token. A failed
        // renewal is only logged and the pass carries on.
        if (isNetworkAvailable && renewToken && !TextUtils.isEmpty(authToken)) {
            Timber.i("Renew auth token");
            AuthCredentials authCredentials = renewAuthToken(authToken);
            if (!authCredentials.isAuthenticated()) {
                //@TODO handle failed attempt
                Timber.e("Renew auth token failed.");
            }
        }

        // This is the only flagged step that runs without a network check.
        if (legacyUpgrade) {
            Timber.d("Executing upgrade");
            new LegacyUpgradeUtil().executeUpgrade(this);
        }

        if (isNetworkAvailable && registerDevice) {
            Timber.d("Registering device");
            new DeviceRegisterUtil().registerDevice(this);
        }

        if (isNetworkAvailable) {
            if (syncCategories) {
                try {
                    Timber.d("Load API Categories");
                    //Get categories
                    List<Category> categories = pullCategories();
                    CategoryRepo.saveCategories(categories);

                    // Reached only if the pull and save did not throw. An unsuccessful API
                    // response gives an empty list rather than an exception, so it is still saved
                    // and still updates this time.
                    SyncUtil.LAST_SYNC_CATEGORIES = time;
                } catch (Exception e) {
                    Timber.e(e, "Error syncing categories.");
                }
            }

            if (syncEntitlements) {
                try {
                    if (isAuthenticated && !isSyncingEntitlements) {
                        isSyncingEntitlements = true;
                        Timber.d("Load API Entitlements");
                        int userId = currentUser.getUserId();
                        int start = 0;
                        // Pages of 999 items, with a total cap of 1000. For example, if the server
                        // reports page 1 and a total of 2500, then 999 is below both 2500 and
                        // 1000, so a second request starts at 999. If that page reports page 2,
                        // then 1998 is not below 1000 and paging stops.
                        int range = 999;
                        List<Product> products = pullEntitlements(userId, start, range, 1000);

                        // Null only when the first page failed; then nothing is saved and the
                        // entitlement sync time is left unchanged.
                        if (products != null) {
                            // Each product becomes an entitlement for this user. Entitlements are
                            // saved before products, and the sync time is saved last.
                            List<Entitlement> entitlements = StreamSupport.stream(products).map((product) -> new Entitlement(product, userId)).collect(Collectors.toList());
                            EntitlementRepo.saveEntitlements(entitlements, userId);
                            ProductRepo.saveProducts(products);
                            SyncUtil.saveEntitlementSycTime(time);
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e, "Error syncing entitlements.");
                }
                isSyncingEntitlements = false;
            }
        }

        // Runs on every pass, whatever the flags or network state.
        updateUserLibraryItemData();

        if (isNetworkAvailable) {
            // Offline passes send no completion broadcast.
            Intent syncIntent = new Intent();
            syncIntent.putExtra("RENEW_TOKEN", renewToken);
            syncIntent.putExtra("REGISTER_DEVICE", registerDevice);
            syncIntent.putExtra("LEGACY_UPGRADE", legacyUpgrade);
            syncIntent.putExtra("SYNC_ANONYMOUS_USER", syncAnonymousUser);
            syncIntent.putExtra("SYNC_CATEGORIES", syncCategories);
            syncIntent.putExtra("SYNC_ENTITLEMENTS", syncEntitlements);
            syncIntent.setAction("za.co.lannelor.intent.action.API_SYNC");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(syncIntent);
            Timber.v("Sync completed");
        }
    }

    @SuppressLint("Recycle")
    public final void updateUserLibraryItemData() {
        // The correlated subquery updates every row. A library row with no matching product entity
        // gets a NULL image URL.
        String query = " UPDATE user_library SET PRODUCT_IMAGE_URL =  (SELECT product_image_url FROM products WHERE products.entity_id = user_library.ENTITY_ID)";
        // try-with-resources closes the database after the statement; any error is logged and not
        // rethrown.
        try (SQLiteDatabase readableDatabase = new LannelorDatabase(this).getWritableDatabase()) {
            readableDatabase.execSQL(query);
        } catch (Exception e) {
            Timber.e(e, "Error running query. [" + query + "]");
        }
    }

    /**
     * Fetches one page and then recurses for the next one, appending results until the reported
     * total or totalLimit is reached. userId is only passed down the recursion and is not sent in
     * the request.
     */
    public final List<Product> pullEntitlements(int userId, int start, int limit, int totalLimit) {
        Uri uri = Uri.parse(LannelorApiUtil.getEntitlementsEndpoint());
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("start", String.valueOf(start));
        builder.appendQueryParameter("limit", String.valueOf(limit));

        JsonResponse jsonResponse = LannelorApiUtil.getWithJsonResponseWithSecurity(this, builder.toString());

        if (jsonResponse.getSuccess()) {
            List<Product> entitlements = new ArrayList<>();
            PagedList<Product> productPagedList = JsonMappingUtil.toProducts(jsonResponse);

            entitlements.addAll(productPagedList.getItems());

            // The next start is page times limit. Paging continues only while that offset is below
            // both the server's total and totalLimit.
            if (productPagedList.getPage() * limit < productPagedList.getTotal() && (productPagedList.getPage() * limit) < totalLimit) {
                List<Product> nextRequestProductList = pullEntitlements(userId, productPagedList.getPage() * limit, limit, totalLimit);

                // A later page that fails returns null and is skipped, so the caller still gets
                // the pages already fetched.
                if (nextRequestProductList != null) {
                    entitlements.addAll(nextRequestProductList);
                }
            }

            return entitlements;
        } else {
            //Something went wrong...
            Timber.w("Failed to call api. " + jsonResponse.getErrorString());
        }
        return null;
    }

    /**
     * Makes a single request for up to 999 categories and maps each entity to a Category. An
     * unsuccessful response is logged and gives an empty list.
     */
    public final List<Category> pullCategories() throws Exception {
        List<Category> categories = new ArrayList<>();
        Uri uri = Uri.parse(LannelorApiUtil.getCategoriesEndpoint());
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("start", String.valueOf(0));
        builder.appendQueryParameter("limit", String.valueOf(999));

        JsonResponse jsonResponse = LannelorApiUtil.getWithJsonResponseWithSecurity(this, builder.toString());

        //There may not be any categories so don't try process if we don't have any...
        if (jsonResponse.getSuccess()) {
            JsonObject jsonObject = jsonResponse.getJsonObject();

            if (jsonObject != null) {
                JsonArray entities = jsonObject.getAsJsonArray("entities");
                int index;

                for (index = 0; index < entities.size(); index++) {
                    JsonElement entity = entities.get(index);
                    JsonObject json = entity.getAsJsonObject();

                    // Only name and displayname are read; category ids are left unset here.
                    Category category = new Category();
                    category.setName(json.get("name").getAsString());
                    category.setLabel(json.get("displayname").getAsString());

                    categories.add(category);
                }
            }
        } else {
            Timber.w("Failed to call api. " + jsonResponse.getErrorString());
        }
        return categories;
    }


    /**
     * Starts from unauthenticated credentials with user id 0 and lets buildFromAuthResponse fill
     * them from the response. Only on success are the credentials saved and a user session
     * started.
     */
    public final AuthCredentials renewAuthToken(String authToken) {
        LannelorApplication app = LannelorApplication.one();

        AuthCredentials authCredentials = new AuthCredentials();
        authCredentials.setAuthenticated(false);
        authCredentials.setUserId(0);

        Uri uri = Uri.parse(LannelorApiUtil.getRenewAuthTokenEndpoint());
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("appId", LannelorApplication.APP_ID);
        builder.appendQueryParameter("uuid", LannelorApplication.APP_UUID);
        builder.appendQueryParameter("authToken", authToken);

        JsonResponse json = LannelorApiUtil.getWithJsonResponseWithSecurity(getApplicationContext(), builder.toString());
        LannelorApiUtil.buildFromAuthResponse(authCredentials, json);

        if (authCredentials.isAuthenticated()) {
            UserRepo.save(authCredentials);
            app.startUserSession(authCredentials);
        }
        return authCredentials;
    }
}
