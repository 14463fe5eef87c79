/*
 * These tests run against the provider's database through the repos and content URIs. The
 * library-view test opens a session for user 7 and sets the static time of the last entitlement
 * sync; the @After method resets it. Helpers insert products, entitlements with a chosen updated
 * time, and library rows. rows() flattens a cursor into "title STATUS ENTITLED REMOVED" strings in
 * the library's default sort. The upgrade test works on its own in-memory database.
 */
package za.co.lannelor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Category;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.provider.LannelorDatabase;
import za.co.lannelor.repository.CategoryRepo;
import za.co.lannelor.repository.LibraryItemRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.UserRepo;
import za.co.lannelor.util.SyncUtil;

/**
 * The provider registered under za.co.lannelor.provider creates its
 * schema with the three seeded categories on a fresh install and stores and reads through the
 * repos; the library views join products, the user's library rows and entitlements into STATUS,
 * ENTITLED and REMOVED.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    @After
    public void forget() {
        // The sync time set below is static: it must not reach other tests' library views.
        SyncUtil.LAST_SYNC_ENTITLEMENTS = -2L;
    }

    @Test
    public void freshInstallHasTheSeededCategoriesAndStoresThroughTheRepos() {
        List<String> categories = new ArrayList<>();
        for (Category c : CategoryRepo.findAll()) {
            categories.add(c.getId() + " " + c.getName() + " " + c.getLabel());
        }
        // Each row reads "id name label"; the seeded ids run 1 to 3 in this order.
        assertEquals("[1 ebooks Ebooks, 2 library Library, 3 resources Resources]", categories.toString());

        AuthCredentials user = new AuthCredentials();
        user.setUserId(7);
        user.setUsername("seven");
        user.setEmail("seven@lannelor.test");
        UserRepo.save(user);
        assertEquals("seven@lannelor.test", UserRepo.findOneById(7).getEmail());

        Product product = product(21, "Stored", "library");
        // The date goes through the database and is read back as the same millisecond value.
        product.setLastModified(new java.util.Date(1700000000000L));
        product.setCanPrint(true);
        product.setMaxPrintPercent(12.5);
        ProductRepo.saveProduct(product);
        Product read = ProductRepo.findOneByEntityId(21);
        assertEquals("Stored", read.getLabel());
        assertEquals(Product.DOCUMENT_TYPE.EPUB, read.getDocumentType());
        assertEquals(1700000000000L, read.getLastModified().getTime());
        assertEquals(12.5, read.getMaxPrintPercent(), 0);
        // A second save of the same entity id updates the row.
        read.setLabel("Stored again");
        ProductRepo.saveProduct(read);
        assertEquals("Stored again", ProductRepo.findOneByEntityId(21).getLabel());
        assertEquals(read.getId(), ProductRepo.findOneByEntityId(21).getId());
    }

    @Test
    public void libraryJoinGivesStatusEntitledAndRemoved() {
        LannelorApplication app = LannelorApplication.one();
        AuthCredentials user = new AuthCredentials();
        user.setUserId(7);
        user.setAuthToken("token-7");
        user.setAuthenticated(true);
        // The session's user, 7, is the one the library views filter on.
        app.startUserSession(user);
        SyncUtil.LAST_SYNC_ENTITLEMENTS = 1000L;

        // The sync time is 1000. Alpha, Beta and Delta have entitlements updated at 2000, after
        // the sync. Gamma's was updated at 500, before it, and shows REMOVED 1. Epsilon's -2 still
        // shows REMOVED 0. Delta is entitled to user 8 and is absent from user 7's rows.
        long alpha = save(product(11, "Alpha", "user"), 7, 2000L);
        long beta = save(product(12, "Beta", "user"), 7, 2000L);
        save(product(13, "Gamma", "user"), 7, 500L);
        save(product(15, "Epsilon", "user"), 7, -2L);
        long delta = save(product(14, "Delta", "user"), 8, 2000L);
        // Alpha gets a COMPLETE row for user 7. Beta's DOWNLOADING row belongs to user 8, so Beta
        // shows AVAILABLE for user 7.
        library(alpha, 11, 7, UserLibraryItem.STATUS.COMPLETE);
        library(beta, 12, 8, UserLibraryItem.STATUS.DOWNLOADING);

        // Title, STATUS, ENTITLED, REMOVED per row of the user's library.
        assertEquals("[Alpha COMPLETE 1 0, Beta AVAILABLE 1 0, Epsilon AVAILABLE 1 0, Gamma AVAILABLE 1 1]",
                rows(LannelorContract.Products.buildLibraryProductsUri()).toString());
        // Only Alpha, the product with a library row of user 7, appears in the reading listing.
        assertEquals("[Alpha COMPLETE 1 0]", rows(LannelorContract.Products.buildListingReadingProductsUri()).toString());
        // Gamma still counts as entitled even though its row is marked REMOVED.
        assertEquals(4, ProductRepo.findAllEntitled().size());
        assertNotNull(LibraryItemRepo.findOneById(alpha));
        // Delta's only entitlement is user 8's, and the lookup for it returns null.
        assertNull(LibraryItemRepo.findOneById(delta));
    }

    @Test
    public void theNoteTypeUpgradeMarksEarlierNotesAsText() {
        // A note saved before version 89 has no type; the readers read every note's type.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // The table has no note_type column, and it holds one earlier note.
        db.execSQL("CREATE TABLE note (_id INTEGER PRIMARY KEY, content TEXT)");
        db.execSQL("INSERT INTO note (content) VALUES ('an earlier note')");
        // A LannelorDatabase is built only to run addNoteType on this separate database.
        new LannelorDatabase(LannelorApplication.one()).addNoteType(db);
        try (Cursor c = db.rawQuery("SELECT note_type FROM note", null)) {
            c.moveToFirst();
            assertEquals("TEXT", c.getString(0));
        }
        db.close();
    }

    /**
     * Every product gets the name "name-" followed by its entity id, the EPUB type and a download
     * size of 100.
     */
    private static Product product(long entityId, String title, String assetType) {
        Product product = new Product();
        product.setEntityId(entityId);
        product.setName("name-" + entityId);
        product.setLabel(title);
        product.setAssetType(assetType);
        product.setDocumentType(Product.DOCUMENT_TYPE.EPUB);
        product.setProductDownloadSize(100);
        return product;
    }

    /**
     * The product is read back after saving to get its row id, which the entitlement refers to and
     * the caller receives.
     */
    private static long save(Product product, int userId, long updated) {
        ProductRepo.saveProduct(product);
        Product stored = ProductRepo.findOneByEntityId(product.getEntityId());
        Entitlement entitlement = new Entitlement(stored, userId);
        entitlement.setUpdated(updated);
        LannelorApplication.one().getContentResolver().insert(LannelorContract.Entitlements.buildEntitlementsUri(),
                LannelorContract.Entitlements.toValues(entitlement));
        return stored.getId();
    }

    /**
     * The library row links to the product by row id and by entity id, for the given user and
     * status.
     */
    private static void library(long productId, long entityId, int userId, UserLibraryItem.STATUS status) {
        UserLibraryItem item = new UserLibraryItem();
        item.setProductId(productId);
        item.setEntityId(entityId);
        item.setUserId(userId);
        item.setStatus(status);
        item.setDocumentType(Product.DOCUMENT_TYPE.EPUB);
        LannelorApplication.one().getContentResolver().insert(LannelorContract.UserLibraryItems.buildUserLibraryItemsUri(),
                LannelorContract.UserLibraryItems.toValues(item));
    }

    private static List<String> rows(android.net.Uri uri) {
        ContentResolver resolver = LannelorApplication.one().getContentResolver();
        List<String> rows = new ArrayList<>();
        // The default library sort order fixes the row order the assertions expect.
        try (Cursor c = resolver.query(uri, null, null, null, LannelorContract.Products.getDefaultLibrarySortOrder())) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow("title")) + " " + c.getString(c.getColumnIndexOrThrow("STATUS"))
                        + " " + c.getInt(c.getColumnIndexOrThrow("ENTITLED")) + " " + c.getInt(c.getColumnIndexOrThrow("REMOVED")));
            }
        }
        return rows;
    }
}
