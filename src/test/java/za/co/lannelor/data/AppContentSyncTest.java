package za.co.lannelor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.Host;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.CategoryRepo;
import za.co.lannelor.repository.EntitlementRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.util.DeviceRegisterUtil;

/**
 * The start-up load after sign-in runs AppContentManager with StartupLoadActivity's flags.
 * The token is renewed, the device registered, the categories, entitlements and resources stored,
 * an item the server no longer lists is removed with its file, and API_SYNC reaches the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppContentSyncTest {

    @Test
    public void startupLoadSyncsTheLibraryAndRemovesWhatIsNoLongerEntitled() throws Exception {
        LannelorApplication app = LannelorApplication.one();
        // An earlier sync left scholar (102) entitled to 1002 and its file downloaded; the server
        // now lists only 1001 and 1003 for scholar.
        Product old = new Product();
        old.setEntityId(1002);
        old.setName("9780000001002");
        old.setLabel("A Short Voyage");
        old.setAssetType("user");
        old.setDocumentType(Product.DOCUMENT_TYPE.EPUB);
        old.setProductDownloadSize(10);
        ProductRepo.saveProduct(old);
        old = ProductRepo.findOneByEntityId(1002);
        Entitlement entitlement = new Entitlement(old, 102);
        entitlement.setUpdated(1L);
        app.getContentResolver().insert(LannelorContract.Entitlements.buildEntitlementsUri(),
                LannelorContract.Entitlements.toValues(entitlement));
        File file = new File(app.getDownloadsDir(), "1002.epub");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        UserLibraryItem item = new UserLibraryItem();
        item.setUserId(102);
        item.setProductId(old.getId());
        item.setEntityId(1002);
        item.setStatus(UserLibraryItem.STATUS.COMPLETE);
        item.setDocumentType(Product.DOCUMENT_TYPE.EPUB);
        item.setFilePath(file);
        app.getContentResolver().insert(LannelorContract.UserLibraryItems.buildUserLibraryItemsUri(),
                LannelorContract.UserLibraryItems.toValues(item));

        List<Intent> synced = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced.add(intent);
            }
        }, new IntentFilter("za.co.lannelor.intent.action.API_SYNC"));
        List<String> tokens = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> {
            if ("auth_token".equals(key)) {
                tokens.add(prefs.getString(key, ""));
            }
        };
        app.getSettings().registerOnSharedPreferenceChangeListener(listener);

        Host host = Host.signIn("scholar", "scholar-pass-2");

        // The completion broadcast echoes StartupLoadActivity's flags, and the screen moved on.
        assertTrue(host.screen(), host.screen().contains("Your library is ready."));
        assertTrue(synced.stream().anyMatch(done -> done.getBooleanExtra("RENEW_TOKEN", false)
                && done.getBooleanExtra("REGISTER_DEVICE", false) && done.getBooleanExtra("SYNC_CATEGORIES", false)
                && done.getBooleanExtra("SYNC_ENTITLEMENTS", false)));

        // Renewed: the session took a second token after the one the sign-in gave.
        tokens.removeIf(String::isEmpty);
        assertTrue(tokens.toString(), tokens.size() >= 2);
        assertNotEquals(tokens.get(0), tokens.get(tokens.size() - 1));
        assertEquals(tokens.get(tokens.size() - 1), LannelorApplication.getAuthCredentials().getAuthToken());

        // Registered: the server knows this device, and the device token it issued is kept.
        boolean registered = false;
        for (JsonElement device : Host.apiState().getAsJsonArray("devices")) {
            registered |= DeviceRegisterUtil.getDeviceId().equals(device.getAsJsonObject().get("deviceId").getAsString());
        }
        assertTrue(registered);
        assertFalse(app.getSettings().getString("device_authtoken", "").isEmpty());

        // The API's categories update the seeded ones of the same name with their display names.
        assertEquals("My e-books", CategoryRepo.findOneWhere("name = ?", new String[]{"ebooks"}).getLabel());
        assertEquals("Library loans", CategoryRepo.findOneWhere("name = ?", new String[]{"library"}).getLabel());
        assertEquals(3, CategoryRepo.findAll().size());

        // Entitlements and resources are stored as products and entitlements of scholar.
        Set<Long> entitled = new TreeSet<>();
        for (Entitlement e : EntitlementRepo.findAllByUserId(102)) {
            entitled.add(e.getEntityId());
        }
        assertEquals("[1001, 1003, 2001, 2002]", entitled.toString());
        assertEquals(Product.DOCUMENT_TYPE.PDF, ProductRepo.findOneByEntityId(1001).getDocumentType());
        assertEquals(Product.DOCUMENT_TYPE.LINK, ProductRepo.findOneByEntityId(2002).getDocumentType());

        // The item no longer entitled leaves the library and the device.
        long oldId = old.getId();
        host.await("1002 to be removed", () -> UserLibraryItemRepo.findOneByProductId(oldId) == null);
        assertFalse(file.exists());
        assertNull(EntitlementRepo.findOneByUserIdAndEntityId(102, 1002));
    }
}
