/*
 * Serves the app's SQLite data through Android's content provider interface, mapping content URIs
 * under one authority to tables or multi-table joins. A static UriMatcher turns each request into
 * an integer code; buildSimpleSelection turns that code into a SelectionBuilder with the table
 * expression and any key filter, and query, update and delete add the caller's selection on top of
 * it. insert instead handles each code on its own: some tables go through insertOrUpdate keyed on
 * a guid column, and some item codes hand off to AnnotationProvider. After writes, notifyChange
 * tells observers which URIs changed, and applyBatch runs a list of operations inside one database
 * transaction. onCreate must run before any other call, because every method reads databaseHelper.
 */
package za.co.lannelor.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.repository.BookmarkRepo;
import za.co.lannelor.repository.HighlightRepo;
import za.co.lannelor.repository.NoteRepo;
import za.co.lannelor.util.SyncUtil;

public class LannelorProvider extends ContentProvider {

    /**
     * Match codes are grouped by area in hundreds. Within an area, directory codes address a whole
     * table or join, and item codes address one row or key taken from the URI path. The values
     * only need to be distinct, because they are compared in switch statements in this class.
     */
    private static final int PRODUCTS_DIR = 100;
    private static final int PRODUCT_ITEM = 103;
    private static final int MY_LIBRARY = 104;
    private static final int PRODUCT_ITEM_USER_LIBRARY = 105;
    private static final int MY_READING = 106;
    private static final int MY_ENTITLED = 107;
    private static final int CATEGORY_DIR = 110;
    private static final int CATEGORY_ITEM = 111;
    private static final int PRODUCTS_CATEGORY_DIR = 112;
    // Not registered with the matcher
    private static final int PRODUCTS_IN_CATEGORY = 130;
    private static final int CHECKSUM_DIR = 200;
    private static final int CHECKSUM_ITEM = 203;
    private static final int ENTITLEMENTS_DIR = 300;
    private static final int ENTITLEMENTS_ITEM = 303;
    private static final int USER_LIBRARY_DIR = 400;
    private static final int PRODUCT_ITEM_USER_LIBRARY_ITEM = 403;
    private static final int USER_META_DIR = 404;
    private static final int USER_META_ITEM = 406;
    private static final int USERS_DIR = 500;
    private static final int USERS_ITEM = 503;
    private static final int LICENCE_KEYS_DIR = 600;
    private static final int LICENCE_KEYS_ITEM = 603;
    private static final int HIGHLIGHTS_DIR = 800;
    private static final int HIGHLIGHT_ITEM = 803;
    private static final int HIGHLIGHT_LOCATION_DIR = 804;
    private static final int HIGHLIGHT_LOCATION_ITEM = 805;
    private static final int BOOKMARK_DIR = 806;
    private static final int BOOKMARK_ITEM = 807;
    private static final int NOTE_DIR = 808;
    private static final int NOTE_ITEM = 809;
    private static final int LOCATION_DIR = 810;
    private static final int LOCATION_ITEM = 813;
    private static final int TRACKING_DIR = 814;
    private static final int TRACKING_ITEM = 815;
    private static final int NOTE_HIGHLIGHT_ITEM = 816;
    private static final int SNAPPBOXES_DIR = 826;
    private static final int SNAPPBOXES_ITEM = 827;
    private static final int PAGINATION_DIR = 900;
    private static final int PAGINATION_ITEM = 901;

    /**
     * Built once when the class loads, before any instance exists. Every method below uses it to
     * turn a URI into one of the codes above.
     */
    public final static UriMatcher sUriMatcher;

    static {
        sUriMatcher = LannelorProvider.buildUriMatcher();
    }

    /**
     * Assigned in onCreate. Each query, insert, update and delete asks it for a readable or
     * writable database on every call.
     */
    public LannelorDatabase databaseHelper;

    public static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "za.co.lannelor.provider";

        matcher.addURI(authority, "product/my_reading", MY_READING);
        matcher.addURI(authority, "product/my_entitled", MY_ENTITLED);
        matcher.addURI(authority, "product/my_library", MY_LIBRARY);
        matcher.addURI(authority, "product/userlibrary", USER_LIBRARY_DIR);

        // A second path for the same list as product/my_library; both resolve to MY_LIBRARY.
        matcher.addURI(authority, "product/library", MY_LIBRARY);

        // usage: content://za.co.lannelor.provider/product/{product_id}/library
        matcher.addURI(authority, "product/*/library", PRODUCT_ITEM_USER_LIBRARY);
        // For this code, buildSimpleSelection filters the user_library table by _id, using the
        // value the contract reads from this path. It does not filter products.
        matcher.addURI(authority, "product/*/userlibrary", PRODUCT_ITEM_USER_LIBRARY_ITEM);

        matcher.addURI(authority, "product/*", PRODUCT_ITEM);
        matcher.addURI(authority, "product", PRODUCTS_DIR);

        matcher.addURI(authority, "productcategory/*", PRODUCTS_CATEGORY_DIR);
        matcher.addURI(authority, "categories/*", CATEGORY_ITEM);

        matcher.addURI(authority, "productcategory", PRODUCTS_CATEGORY_DIR);
        matcher.addURI(authority, "categories", CATEGORY_DIR);

        matcher.addURI(authority, "checksums/*", CHECKSUM_ITEM);
        matcher.addURI(authority, "checksums", CHECKSUM_DIR);

        matcher.addURI(authority, "entitlements/*", ENTITLEMENTS_ITEM);
        matcher.addURI(authority, "entitlements", ENTITLEMENTS_DIR);

        matcher.addURI(authority, "user/*", USERS_ITEM);
        matcher.addURI(authority, "user", USERS_DIR);

        matcher.addURI(authority, "userproductmeta/*", USER_META_ITEM);
        matcher.addURI(authority, "userproductmeta", USER_META_DIR);

        matcher.addURI(authority, "licencekey/*", LICENCE_KEYS_ITEM);
        matcher.addURI(authority, "licencekey", LICENCE_KEYS_DIR);

        matcher.addURI(authority, "highlights/locations", HIGHLIGHT_LOCATION_DIR);
        matcher.addURI(authority, "highlights/*/locations", HIGHLIGHT_LOCATION_ITEM);
        matcher.addURI(authority, "highlights/*", HIGHLIGHT_ITEM);
        matcher.addURI(authority, "highlights", HIGHLIGHTS_DIR);

        matcher.addURI(authority, "bookmarks/*", BOOKMARK_ITEM);
        matcher.addURI(authority, "bookmarks", BOOKMARK_DIR);

        // The exact segment has to be registered before the wildcard, otherwise "*" would capture it
        matcher.addURI(authority, "notes/notes_highlights/*", NOTE_HIGHLIGHT_ITEM);
        matcher.addURI(authority, "notes/*", NOTE_ITEM);
        matcher.addURI(authority, "notes", NOTE_DIR);

        matcher.addURI(authority, "locations/*", LOCATION_ITEM);
        matcher.addURI(authority, "locations", LOCATION_DIR);

        matcher.addURI(authority, "tracking/*", TRACKING_ITEM);
        matcher.addURI(authority, "tracking", TRACKING_DIR);

        matcher.addURI(authority, "snappbox/*", SNAPPBOXES_ITEM);
        matcher.addURI(authority, "snappbox", SNAPPBOXES_DIR);

        matcher.addURI(authority, "paginations/*", PAGINATION_ITEM);
        matcher.addURI(authority, "paginations", PAGINATION_DIR);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created here; each method asks it for a database per call. Returning
        // true reports a successful start.
        this.databaseHelper = new LannelorDatabase(getContext());
        return true;
    }

    /**
     * Default columns for the product list joins. They are every products column; the user's
     * library STATUS, which falls back to the AVAILABLE status when the LEFT JOIN finds no
     * user_library row; an ENTITLED flag that is 1 when an entitlement row joined and 0 otherwise;
     * and the download progress columns. The column names assume the joins built in
     * buildSimpleSelection, so this projection only fits the product join codes.
     */
    public final String[] PRODUCT_LIBRARY_PROJECTION = new String[] {
            "products.*",
            "IFNULL(user_library.STATUS,'" + UserLibraryItem.STATUS.AVAILABLE + "') AS STATUS",
            "CASE WHEN entitlements._id IS NOT NULL THEN 1 ELSE 0 END AS ENTITLED",
            "user_library.DOWNLOAD_ID",
            "user_library.DOWNLOAD_BYTES",
            "user_library.DOWNLOAD_TOTAL_BYTES"
    };

    /**
     * Default columns for the highlight-location join: all highlight columns, the position and
     * text fields of the highlight's location, and the note's content and type. The note columns
     * are null for highlights without a note, because note is LEFT JOINed.
     */
    public final String[] PRODUCT_HIGHLIGHT_PROJECTION = new String[] {
            "highlight.*",
            "location.file",
            "location.position",
            "location.chapter",
            "location.text",
            "location.page",
            "location.cfi",
            "location.start",
            "location.end",
            "note.content",
            "note.note_type"
    };

    /**
     * Picks a default projection and a notification URI for some match codes, then runs the shared
     * selection from buildSimpleSelection with the caller's selection added. A non-empty
     * projection from the caller is always used as given; only a null or empty one is replaced.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);

        Uri notify = null;

        switch (match) {
            case HIGHLIGHT_LOCATION_DIR:
                // Cursors over the joined view watch the highlights list URI rather than the
                // requested one.
                notify = LannelorContract.Highlights.buildHighlightUri();

                if (projection == null || projection.length == 0) {
                    projection = PRODUCT_HIGHLIGHT_PROJECTION;
                }

                break;
            case HIGHLIGHT_LOCATION_ITEM:
                // Long.valueOf throws NumberFormatException if the id segment is not numeric. The
                // cursor watches that single highlight's item URI.
                Long highlightItemId = Long.valueOf(LannelorContract.Highlights.getHighlightId(uri));
                notify = LannelorContract.Highlights.buildHighlightItemUri(highlightItemId);

                if (projection == null || projection.length == 0) {
                    projection = PRODUCT_HIGHLIGHT_PROJECTION;
                }
                break;
            // All product list codes watch the products list URI. When no projection is given, the
            // library columns get an extra REMOVED flag that is computed against the last
            // entitlement sync time.
            case PRODUCTS_IN_CATEGORY:
            case MY_ENTITLED:
            case MY_LIBRARY:
            case MY_READING:
                notify = LannelorContract.Products.buildProductsUri();

                if (projection == null || projection.length == 0) {
                    Long sinceDate = SyncUtil.LAST_SYNC_ENTITLEMENTS;

                    List<String> projectionList = new ArrayList<>(Arrays.asList(PRODUCT_LIBRARY_PROJECTION));

                    // REMOVED is 0 when the entitlement's _updated is at or after the last
                    // entitlement sync, equals -2, or is null, and 1 otherwise. For example, with
                    // a last sync of 5000, a row updated at 6000 gives 0 and a row updated at 4000
                    // gives 1. The sync time is concatenated into the SQL as a number rather than
                    // bound as an argument.
                    projectionList.add("CASE WHEN (entitlements._updated >= " + sinceDate + " OR entitlements._updated = -2 OR entitlements._updated IS NULL) THEN 0 ELSE 1 END AS REMOVED");

                    projection = projectionList.toArray(new String[0]);
                }
                break;
            case PRODUCT_ITEM_USER_LIBRARY:
                // parseLong throws NumberFormatException for a non-numeric id. The cursor watches
                // this product's URI, which is the URI insert notifies when a user_library row is
                // added for the product.
                long productId = Long.parseLong(LannelorContract.Products.getProductId(uri));
                notify = LannelorContract.Products.buildProductUri(productId);

                if (projection == null || projection.length == 0) {
                    Long sinceDate = SyncUtil.LAST_SYNC_ENTITLEMENTS;

                    List<String> projectionList = new ArrayList<>(Arrays.asList(PRODUCT_LIBRARY_PROJECTION));

                    projectionList.add("CASE WHEN (entitlements._updated >= " + sinceDate + " OR entitlements._updated = -2 OR entitlements._updated IS NULL) THEN 0 ELSE 1 END AS REMOVED");

                    projection = projectionList.toArray(new String[0]);
                }
                break;
        }

        // buildSimpleSelection throws UnsupportedOperationException for codes it has no case for,
        // so such a URI fails here instead of returning an empty cursor. The join codes bind their
        // own arguments in the table expression, apart from the caller's selection arguments.
        Cursor cursor = buildSimpleSelection(uri)
                .where(selection, selectionArgs)
                .query(db, projection, null, null, sortOrder, null);

        Context context = getContext();
        // Without a context, the cursor is returned with no notification URI and will not refresh
        // when data changes.
        if (context != null)
            cursor.setNotificationUri(context.getContentResolver(), notify != null ? notify : uri);

        return cursor;
    }

    /**
     * Maps each code to a cursor MIME type: dir for multi-row results and item for single-row
     * results. Some codes share a type. PRODUCTS_DIR and the three product list codes report the
     * product dir type, HIGHLIGHT_LOCATION_DIR reports the highlights dir type, and
     * NOTE_HIGHLIGHT_ITEM reports the single note type. Codes without a case,
     * PRODUCTS_CATEGORY_DIR among them, throw.
     */
    @Override
    public String getType(final Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case PRODUCTS_DIR:
                return "vnd.android.cursor.dir/vnd.lannelor.product";
            case PRODUCT_ITEM_USER_LIBRARY:
            case PRODUCT_ITEM:
                return "vnd.android.cursor.item/vnd.lannelor.product";
            case PRODUCT_ITEM_USER_LIBRARY_ITEM:
                return "vnd.android.cursor.item/vnd.lannelor.userlibrary";
            case USER_LIBRARY_DIR:
                return "vnd.android.cursor.dir/vnd.lannelor.userlibrary";
            case MY_READING:
            case MY_ENTITLED:
            case MY_LIBRARY:
                return "vnd.android.cursor.dir/vnd.lannelor.product";
            case CATEGORY_DIR:
                return "vnd.android.cursor.dir/vnd.lannelor.category";
            case CATEGORY_ITEM:
                return "vnd.android.cursor.item/vnd.lannelor.category";
            case CHECKSUM_DIR:
                return "vnd.android.cursor.dir/vnd.lannelor.applicationchecksums";
            case CHECKSUM_ITEM:
                return "vnd.android.cursor.item/vnd.lannelor.applicationchecksums";
            case ENTITLEMENTS_DIR:
                return "vnd.android.cursor.dir/vnd.lannelor.entitlement";
            case ENTITLEMENTS_ITEM:
                return "vnd.android.cursor.item/vnd.lannelor.entitlement";
            case USERS_DIR:
                return "vnd.android.cursor.dir/vnd.lannelor.user";
            case USERS_ITEM:
                return "vnd.android.cursor.item/vnd.lannelor.user";
            case USER_META_DIR:
                return "vnd.android.cursor.dir/vnd.lannelor.products.user.meta";
            case USER_META_ITEM:
                return "vnd.android.cursor.item/vnd.lannelor.products.user.meta";
            case LICENCE_KEYS_DIR:
                return "vnd.android.cursor.dir/vnd.lannelor.licence.key";
            case LICENCE_KEYS_ITEM:
                return "vnd.android.cursor.item/vnd.lannelor.licence.key";
            case HIGHLIGHTS_DIR:
            case HIGHLIGHT_LOCATION_DIR:
                return "vnd.android.cursor.dir/vnd.lannelor.highlights";
            case BOOKMARK_DIR:
                return "vnd.android.cursor.dir/vnd.lannelor.bookmarks";
            case NOTE_DIR:
                return "vnd.android.cursor.dir/vnd.lannelor.notes";
            case NOTE_ITEM:
                return "vnd.android.cursor.item/vnd.lannelor.note";
            case HIGHLIGHT_ITEM:
            case HIGHLIGHT_LOCATION_ITEM:
                return "vnd.android.cursor.item/vnd.lannelor.highlight";
            case BOOKMARK_ITEM:
                return "vnd.android.cursor.item/vnd.lannelor.bookmark";
            case LOCATION_DIR:
                return "vnd.android.cursor.dir/vnd.lannelor.locations";
            case LOCATION_ITEM:
                return "vnd.android.cursor.item/vnd.lannelor.location";
            case TRACKING_DIR:
                return "vnd.android.cursor.dir/vnd.lannelor.tracking";
            case TRACKING_ITEM:
                return "vnd.android.cursor.item/vnd.lannelor.tracking";
            case NOTE_HIGHLIGHT_ITEM:
                return "vnd.android.cursor.item/vnd.lannelor.note";
            case SNAPPBOXES_DIR:
                return "vnd.android.cursor.dir/vnd.lannelor.snappbox";
            case SNAPPBOXES_ITEM:
                return "vnd.android.cursor.item/vnd.lannelor.snappbox";
            case PAGINATION_DIR:
                return "vnd.android.cursor.dir/vnd.lannelor.paginations";
            case PAGINATION_ITEM:
                return "vnd.android.cursor.item/vnd.lannelor.paginations";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Every URI, whether it matches or not, lands in the default branch, so this provider never
     * returns a file descriptor.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        switch (sUriMatcher.match(uri)) {
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Handles each directory code on its own rather than through buildSimpleSelection. Plain
     * tables use insertWithOnConflict with CONFLICT_ABORT, which throws on a constraint violation.
     * Highlight, bookmark, note and location go through insertOrUpdate keyed on their guid column.
     * HIGHLIGHT_ITEM and BOOKMARK_ITEM write nothing here and pass the guid from values to
     * AnnotationProvider. Unmatched URIs throw.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        int match = sUriMatcher.match(uri);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        switch (match) {
            case PRODUCTS_DIR:
                long id = db.insertWithOnConflict("products", null, values, SQLiteDatabase.CONFLICT_ABORT);

                // Links the new product to its default categories, using asset_type from the same
                // values. This step runs after the insert because it needs the new row id.
                insertDefaultProductCollection(values, id);

                notifyChange(uri);
                result = LannelorContract.Products.buildProductUri(id);
                break;
            case USER_LIBRARY_DIR:
                id = db.insertWithOnConflict("user_library", null, values, SQLiteDatabase.CONFLICT_ABORT);
                // Observers are notified on the product's URI rather than the user_library URI.
                // Product queries expose the joined library STATUS and download columns and watch
                // that URI.
                Long productId = values.getAsLong("PRODUCT_ID");

                notifyChange(LannelorContract.Products.buildProductUri(productId));
                result = LannelorContract.UserLibraryItems.buildUserLibraryItemUri(id);

                break;
            case CATEGORY_DIR:
                id = db.insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_ABORT);

                notifyChange(uri);
                result = LannelorContract.Categories.buildCategoryItemUri(id);
                break;
            case PRODUCTS_CATEGORY_DIR:
                // CONFLICT_IGNORE skips a row that would violate a constraint instead of throwing,
                // so a duplicate link is not an error.
                id = db.insertWithOnConflict("categories_product", null, values, SQLiteDatabase.CONFLICT_IGNORE);

                notifyChange(uri);
                result = LannelorContract.Categories.buildCategoryItemUri(id);
                break;
            case CHECKSUM_DIR:
                db.insertWithOnConflict("application_checksum", null, values, SQLiteDatabase.CONFLICT_ABORT);

                notifyChange(uri);
                // The returned URI is keyed by the USER_ID value; the new row id is not used.
                result = LannelorContract.ApplicationCheckSums.buildChecksumUri(values.getAsInteger("USER_ID"));
                break;
            case ENTITLEMENTS_DIR:
                id = db.insertWithOnConflict("entitlements", null, values, SQLiteDatabase.CONFLICT_IGNORE);

                notifyChange(uri);
                result = LannelorContract.Entitlements.buildEntitlementUri(id);
                break;
            case USERS_DIR:
                id = db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_ABORT);

                notifyChange(uri);
                result = LannelorContract.Users.buildUserUri(id);
                break;
            case USER_META_DIR:
                id = db.insertWithOnConflict("user_product_meta_data", null, values, SQLiteDatabase.CONFLICT_ABORT);

                notifyChange(uri);
                // Appends the new row id to the request URI itself, giving userproductmeta/{id},
                // which matches USER_META_ITEM.
                result = ContentUris.withAppendedId(uri, id);
                break;
            case LICENCE_KEYS_DIR:
                id = db.insertWithOnConflict("license_keys", null, values, SQLiteDatabase.CONFLICT_ABORT);

                notifyChange(uri);
                result = LannelorContract.LicenceKeys.buildLicenceKeysItemUri(id);
                break;
            case HIGHLIGHTS_DIR:
                // The guid is stored in the lowercase id column, and _id is the row id.
                // insertOrUpdate looks the row up by guid and updates it if found, returning its
                // _id. Otherwise it inserts and returns the new _id, or -1 if the insert failed,
                // and that -1 then ends up in the returned URI.
                String guid = values.getAsString("id");
                id = insertOrUpdate(db, "highlight", new String[]{"_id"}, "id = ?",
                        new String[]{guid}, values);

                result = LannelorContract.Highlights.buildHighlightItemUri(id);
                notifyChange(result);
                break;
            case HIGHLIGHT_ITEM:
                guid = values.getAsString("id");

                // No row is written for this code. The guid from values is handed to
                // AnnotationProvider together with this provider, and the returned URI is the
                // changed form keyed by guid rather than by a row id.
                AnnotationProvider.highlightChanged(guid, this);

                result = LannelorContract.Highlights.buildHighlightItemChangedUri(guid);
                break;
            case BOOKMARK_DIR:
                // Bookmarks use the uppercase BOOKMARK table and ID guid column, unlike the
                // lowercase highlight, note and location tables.
                id = insertOrUpdate(db, "BOOKMARK", new String[]{"_id"}, "ID = ?",
                        new String[]{values.getAsString("ID")}, values);

                result = LannelorContract.Bookmarks.buildBookmarksItemUri(id);
                notifyChange(result);
                break;
            case BOOKMARK_ITEM:
                // As with HIGHLIGHT_ITEM, nothing is written here; the ID value from values goes
                // to AnnotationProvider.insertBookmark.
                guid = values.getAsString("ID");

                AnnotationProvider.insertBookmark(guid, this);

                result = LannelorContract.Bookmarks.buildBookmarkItemChangedUri(guid);
                break;
            case NOTE_DIR:
                id = insertOrUpdate(db, "note", new String[]{"_id"}, "id = ?",
                        new String[]{values.getAsString("id")}, values);

                // The note item URI is built from the row id converted to text.
                result = LannelorContract.Notes.buildNoteItemUri(String.valueOf(id));
                notifyChange(result);
                break;
            case LOCATION_DIR:
                id = insertOrUpdate(db, "location", new String[]{"_id"}, "id = ?",
                        new String[]{values.getAsString("id")}, values);

                result = LannelorContract.Locations.buildLocationItemUri(id);
                notifyChange(result);
                break;
            case TRACKING_DIR:
                id = db.insertWithOnConflict("tracking", null, values, SQLiteDatabase.CONFLICT_ABORT);

                notifyChange(uri);
                result = LannelorContract.Trackings.buildTrackingItemUri(id);
                break;
            case SNAPPBOXES_DIR:
                id = db.insertWithOnConflict("snappbox", null, values, SQLiteDatabase.CONFLICT_ABORT);

                notifyChange(uri);
                result = LannelorContract.Snappboxes.buildSnappboxItemUri(id);
                break;
            case PAGINATION_DIR:
                id = db.insertWithOnConflict("pagination", null, values, SQLiteDatabase.CONFLICT_ABORT);

                notifyChange(uri);
                result = LannelorContract.Paginations.buildPaginationItemUri(id);
                break;
            default:
                throw new UnsupportedOperationException("Unknown insert uri: " + uri);
        }

        return result;
    }

    /**
     * The SelectionBuilder is built before the switch, so a URI that buildSimpleSelection cannot
     * handle throws before anything is deleted. Cases that return send their own notifications.
     * Cases that break fall through to the final builder delete, which sends none.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        SelectionBuilder builder = buildSimpleSelection(uri);
        int deleted;

        switch (match) {
            case PRODUCT_ITEM:
                // Integer.parseInt limits the product id to int range. A larger or non-numeric id
                // throws NumberFormatException before any row is deleted.
                deleteDefaultProductCollection(Integer.parseInt(LannelorContract.Products.getProductId(uri)));
                deleted = builder.where(selection, selectionArgs).delete(db);

                notifyChange(uri);
                return deleted;
            case USER_LIBRARY_DIR:
            case PRODUCT_ITEM_USER_LIBRARY_ITEM:
                deleted = builder.where(selection, selectionArgs).delete(db);
                // Both the products list and the request URI are notified, because product list
                // cursors watch the products URI and show the joined library columns.
                notifyChange(LannelorContract.Products.buildProductsUri());
                notifyChange(uri);
                return deleted;
            case ENTITLEMENTS_DIR:
                // Removes every entitlement of the signed-in user by USER_ID. The break then leads
                // to the final builder delete, which also applies the caller's selection to the
                // entitlements table.
                int userId = LannelorApplication.getAuthCredentials().getUserId();

                db.execSQL("DELETE FROM entitlements WHERE entitlements.USER_ID = ?", new String[]{String.valueOf(userId)});

                break;
            case ENTITLEMENTS_ITEM:
                userId = LannelorApplication.getAuthCredentials().getUserId();
                // The single id from the URI is used twice: first as ENTITY_ID for the signed-in
                // user's rows, then as _id in the builder delete, whose count is returned. For
                // example, entitlements/42 removes the user's rows with ENTITY_ID 42 and then any
                // row with _id 42.
                String entitlementId = LannelorContract.Entitlements.getEntitlementId(uri);

                db.execSQL("DELETE FROM entitlements WHERE entitlements.USER_ID = ? AND ENTITY_ID = ?", new String[]{String.valueOf(userId), entitlementId});
                deleted = builder.where(selection, selectionArgs).delete(db);

                notifyChange(uri);
                return deleted;
            case HIGHLIGHT_ITEM:
                String highlightId = LannelorContract.Highlights.getHighlightId(uri);

                // The highlight's location and note are found through subqueries on the highlight
                // row, so these deletes must run before the final builder delete removes the
                // highlight after the break. The URI value matches _id; the location is found
                // through location_id and the note through the highlight's id column.
                db.execSQL("DELETE FROM location WHERE location.id IN (SELECT b.location_id FROM highlight b WHERE b._id = ?)", new String[]{highlightId});
                db.execSQL("DELETE FROM note WHERE note.highlight_id IN (SELECT b.id FROM highlight b WHERE b._id = ?)", new String[]{highlightId});

                break;
            case HIGHLIGHTS_DIR:
                // Clears the location and note of every highlight matched by the caller's
                // selection. This happens before the highlight rows themselves go.
                String highlightWhere = TextUtils.isEmpty(selection) ? "" : " WHERE (" + selection + ")";
                // The caller's selection is wrapped in parentheses so that an OR inside it stays
                // grouped. For example, the selection "type = ?" gives DELETE FROM location WHERE
                // location.id IN (SELECT location_id FROM highlight WHERE (type = ?)). With no
                // selection, the location and note of every highlight are removed. A null argument
                // array becomes an empty one, because execSQL rejects null bind arguments.
                Object[] highlightArgs = selectionArgs != null ? selectionArgs : new String[0];
                db.execSQL("DELETE FROM location WHERE location.id IN (SELECT location_id FROM highlight" + highlightWhere + ")", highlightArgs);
                db.execSQL("DELETE FROM note WHERE note.highlight_id IN (SELECT id FROM highlight" + highlightWhere + ")", highlightArgs);

                break;
            case BOOKMARK_ITEM:
                // Long.valueOf throws NumberFormatException for a non-numeric id, before anything
                // is deleted.
                Long bookmarkId = Long.valueOf(LannelorContract.Bookmarks.getBookmarksId(uri));

                // The location has to go first, the subquery needs the bookmark row
                db.execSQL("DELETE FROM location WHERE location.id IN (SELECT b.location_id FROM BOOKMARK b WHERE b._id = ?)", new String[]{String.valueOf(bookmarkId)});
                deleted = builder.where(selection, selectionArgs).delete(db);

                notifyChange(LannelorContract.Bookmarks.buildBookmarksItemUri(bookmarkId));
                notifyChange(uri);
                return deleted;
            case PRODUCTS_DIR:
            default:
                // PRODUCTS_DIR and every other matched code without its own case delete by the
                // caller's selection on that code's table and notify the request URI.
                deleted = builder.where(selection, selectionArgs).delete(db);
                notifyChange(uri);
                return deleted;
        }

        // Reached only by ENTITLEMENTS_DIR, HIGHLIGHT_ITEM and HIGHLIGHTS_DIR, after their related
        // rows were removed above. No change notification is sent for these.
        return builder.where(selection, selectionArgs).delete(db);
    }

    /**
     * Runs the update through buildSimpleSelection for every code first, so an unhandled URI
     * throws before any row changes; the method then picks which URIs to notify. The value
     * returned is the row count from that first update.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();

        int result = buildSimpleSelection(uri)
                .where(selection, selectionArgs)
                .update(db, values);

        switch (match) {
            case PRODUCTS_DIR:
                notifyChange(uri);
                break;
            case PRODUCT_ITEM:
                long id = Long.parseLong(LannelorContract.Products.getProductId(uri));

                // The default category links are added again from values. This only does anything
                // when the update carries asset_type.
                insertDefaultProductCollection(values, id);

                notifyChange(uri);
                break;
            case USER_LIBRARY_DIR:
            case PRODUCT_ITEM_USER_LIBRARY_ITEM:
                // The product's URI is notified only when PRODUCT_ID is among the changed values;
                // otherwise product cursors watching that URI are not told.
                if (values.containsKey("PRODUCT_ID")) {
                    notifyChange(LannelorContract.Products.buildProductUri(values.getAsLong("PRODUCT_ID")));
                }

                notifyChange(uri);
                break;
            case LOCATION_ITEM:
                // The location's guid is the first selection argument when given.
                if (selectionArgs != null && selectionArgs.length > 0)
                    AnnotationProvider.updateLocation(selectionArgs[0], this);
                else
                    notifyChange(uri);

                break;
            case NOTE_ITEM:
                // Reads the note back by the URI's row id after the update to get its guid for the
                // changed-note URI. The request URI itself is not notified.
                notifyChange(LannelorContract.Notes.buildNoteItemChangedUri(
                        NoteRepo.findOneByID(LannelorContract.Notes.getNoteId(uri)).getGuid()));
                break;
            case HIGHLIGHTS_DIR:
                // selectionArgs[0], when given, must be the highlight's id, and that highlight must
                // exist for getGuid().
                if (selectionArgs != null && selectionArgs.length > 0)
                    AnnotationProvider.highlightChanged(HighlightRepo.findOneByID(selectionArgs[0]).getGuid(), this);
                else
                    notifyChange(uri);
                break;
            case HIGHLIGHT_ITEM:
                // The joined highlight-location list is notified along with the item, because that
                // view shows highlight columns.
                notifyChange(LannelorContract.Highlights.buildHighlightLocationUri());
                notifyChange(uri);
                break;
            case BOOKMARK_DIR:
                // Reads selectionArgs[0] as the bookmark id, so this code expects a non-empty
                // argument array. When no bookmark is found, nothing is notified.
                Bookmark bookmark = BookmarkRepo.findOneByID(selectionArgs[0]);

                if (bookmark != null)
                    notifyChange(LannelorContract.Bookmarks.buildBookmarkItemChangedUri(bookmark.getGuid()));
                break;
            default:
                notifyChange(uri);
                break;
        }

        return result;
    }

    /**
     * Links product id to categories based on asset_type from values. With no asset_type nothing
     * happens; otherwise the product always gets category -1 plus at most one more. The type is
     * uppercased with Locale.ROOT so that matching does not depend on the device language. For
     * example, "resource" links -1 and CATEGORY_RESOURCES, while an unknown type links only -1.
     */
    public final void insertDefaultProductCollection(ContentValues values, long id) {
        String assetType = values.getAsString("asset_type");

        if (assetType == null) return;

        final SQLiteDatabase db = databaseHelper.getWritableDatabase();

        insertCategory(db, -1L, id);

        switch (assetType.toUpperCase(Locale.ROOT)) {
            case "LIBRARY":
                insertCategory(db, LannelorContract.Categories.CATEGORY_LIBRARY.getId(), id);
                break;
            case "RESOURCE":
                insertCategory(db, LannelorContract.Categories.CATEGORY_RESOURCES.getId(), id);
                break;
            case "USER":
                insertCategory(db, LannelorContract.Categories.CATEGORY_EBOOKS.getId(), id);
                break;
        }
    }

    public final void deleteDefaultProductCollection(int id) {
    }

    /**
     * Inserts one categories_product link. CONFLICT_IGNORE skips a link that violates a constraint
     * without raising, so callers may repeat it.
     */
    public final void insertCategory(SQLiteDatabase db, long categoryId, long productId) {
        ContentValues values = new ContentValues();
        values.put("category_id", categoryId);
        values.put("product_id", productId);

        db.insertWithOnConflict("categories_product", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Applies the operations inside one transaction; if any of them fails the
     * transaction is not marked successful and all changes are rolled back.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // The insert, update and delete calls each operation makes get their database from the
        // same helper, which hands back the same open database, so their writes join this
        // transaction. Each operation receives the results array and its own index, so it can
        // refer back to results of earlier operations.
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final int size = operations.size();
        final ContentProviderResult[] results = new ContentProviderResult[size];

        db.beginTransaction();
        try {
            for (int i = 0; i < size; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only if every operation applied without throwing; endTransaction in the
            // finally block then commits. Change notifications from the individual operations have
            // already been sent by this point, before the commit.
            db.setTransactionSuccessful();
        } catch(Exception e) {
            // The failure is logged and rethrown. The transaction then rolls back, and the caller
            // gets the exception instead of a result array.
            Timber.w(e);
            // An OperationApplicationException passes through unchanged. Any other exception,
            // including runtime ones, is wrapped with its message and cause.
            throw e instanceof OperationApplicationException ? (OperationApplicationException) e
                    : new OperationApplicationException(e.getMessage(), e);
        } finally {
            db.endTransaction();
        }

        return results;
    }

    /**
     * Performs an insert or update operation depending on whether the record already exists
     */
    public static long insertOrUpdate(SQLiteDatabase db, String table, String[] projection, String selection, String[] selectionArgs, ContentValues values) {
        // Stays -1 only when the lookup finds no row and the insert that follows fails.
        long result = -1;

        // Only the first column of the first matching row is read, so projection should name the
        // row id column first. For example, with table note, projection _id, selection "id = ?"
        // and guid g1, a match yields its _id and updates every row with that guid; otherwise a
        // new row is inserted.
        Cursor cursor = new SelectionBuilder()
                .table(table)
                .where(selection, selectionArgs)
                .query(db, projection, null, null, null, null);

        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            result = cursor.getLong(0);

            // On the update path, a constraint violation throws. Unlike the insert path, it is
            // rethrown once the cursor is closed.
            try {
                db.updateWithOnConflict(table, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_ABORT);
            } catch (RuntimeException e) {
                cursor.close();
                throw e;
            }
        } else {
            try {
                // Insert failures, constraint violations included, are logged and not rethrown,
                // which leaves result at -1 for the caller.
                result = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_ABORT);
            } catch (Exception e) {
                Timber.w(e);
            }
        }

        // Closed here on both successful paths; the update failure path closes the cursor itself
        // before rethrowing.
        cursor.close();

        return result;
    }

    /**
     * Sends nothing when the contract's check on the URI returns true. Otherwise observers of uri
     * are told, with no observer excluded. Without a context, the change is only logged.
     */
    public void notifyChange(Uri uri) {
        if (!LannelorContract.hasCallerIsSyncAdapterParameter(uri)) {
            Context context = getContext();

            if (context != null)
                context.getContentResolver().notifyChange(uri, null);
            else
                Timber.w("Error getting context. notifyChange: %s ", uri);
        }
    }

    /**
     * Build a simple {@link SelectionBuilder} to match the requested
     * {@link Uri}. This is used by {@link #query}, {@link #update}
     * and {@link #delete}.
     */
    public final SelectionBuilder buildSimpleSelection(Uri uri) {
        // Each return sets the table expression, and item codes add a where clause on a key that
        // the matching contract helper reads from the URI. Codes missing here throw, which makes
        // query, update and delete reject them.
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        int userId;
        long categoryId;

        switch (match) {
            case PRODUCTS_DIR:
                return builder.table("products");
            case PRODUCT_ITEM:
                return builder.table("products")
                        .where("products._id= ?", LannelorContract.Products.getProductId(uri));
            case CATEGORY_DIR:
                return builder.table("categories");
            case CATEGORY_ITEM:
                return builder.table("categories")
                        .where("categories._id= ?", LannelorContract.Categories.getCategoryId(uri));
            case PRODUCTS_IN_CATEGORY:
                // The three join placeholders are bound in order: the signed-in user id twice,
                // then the current category id from the application object. MY_READING and
                // MY_ENTITLED bind theirs the same way.
                userId = LannelorApplication.getAuthCredentials().getUserId();
                categoryId = LannelorApplication.one().getCategoryId();

                // user_library is LEFT JOINed, so products with no library row still appear with
                // null library columns. The INNER JOINs keep only products the user is entitled to
                // that also belong to the category. user_product_meta_data joins through
                // user_library.USER_ID, so meta rows only appear for products that have a library
                // row.
                return builder.table("products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products._id AND user_library.USER_ID = ?) "
                                + " INNER JOIN entitlements ON (entitlements.ENTITY_ID = products.entity_id AND entitlements.USER_ID = ?) "
                                + " LEFT JOIN user_product_meta_data ON (user_product_meta_data.product_id = products._id AND user_product_meta_data._user_id = user_library.USER_ID) "
                                + " INNER JOIN categories_product ON (products._id = categories_product.product_id AND categories_product.category_id = ?) ",
                        String.valueOf(userId), String.valueOf(userId), String.valueOf(categoryId));
            case MY_READING:
                userId = LannelorApplication.getAuthCredentials().getUserId();
                categoryId = LannelorApplication.one().getCategoryId();

                // The same join as above, narrowed to rows whose STATUS equals COMPLETE or
                // PROCESSING.
                return builder.table("products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products._id AND user_library.USER_ID = ?) "
                                + " INNER JOIN entitlements ON (entitlements.ENTITY_ID = products.entity_id AND entitlements.USER_ID = ?) "
                                + " LEFT JOIN user_product_meta_data ON (user_product_meta_data.product_id = products._id AND user_product_meta_data._user_id = user_library.USER_ID) "
                                + " INNER JOIN categories_product ON (products._id = categories_product.product_id AND categories_product.category_id = ?) ",
                        String.valueOf(userId), String.valueOf(userId), String.valueOf(categoryId))
                        .where("STATUS = ? OR STATUS = ?",
                                UserLibraryItem.STATUS.COMPLETE.toString(),
                                UserLibraryItem.STATUS.PROCESSING.toString());
            case MY_LIBRARY:
                userId = LannelorApplication.getAuthCredentials().getUserId();

                // Unlike the other list codes, there is no category join and no category argument,
                // so every product the user is entitled to is returned. The two placeholders are
                // both bound to the user id.
                return builder.table("products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products._id AND user_library.USER_ID = ?) "
                                + " INNER JOIN entitlements ON (entitlements.ENTITY_ID = products.entity_id AND entitlements.USER_ID = ?) "
                                + " LEFT JOIN user_product_meta_data ON (user_product_meta_data.product_id = products._id AND user_product_meta_data._user_id = user_library.USER_ID) ",
                        String.valueOf(userId), String.valueOf(userId));
            case MY_ENTITLED:
                userId = LannelorApplication.getAuthCredentials().getUserId();
                categoryId = LannelorApplication.one().getCategoryId();

                // The same category join as MY_READING without a status filter, plus a where on
                // entitlements.USER_ID bound to the same user id.
                return builder.table("products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products._id AND user_library.USER_ID = ?) "
                                + " INNER JOIN entitlements ON (entitlements.ENTITY_ID = products.entity_id AND entitlements.USER_ID = ?) "
                                + " LEFT JOIN user_product_meta_data ON (user_product_meta_data.product_id = products._id AND user_product_meta_data._user_id = user_library.USER_ID) "
                                + " INNER JOIN categories_product ON (products._id = categories_product.product_id AND categories_product.category_id = ?) ",
                        String.valueOf(userId), String.valueOf(userId), String.valueOf(categoryId))
                        .where("entitlements.USER_ID = ? ", String.valueOf(userId));
            case PRODUCT_ITEM_USER_LIBRARY_ITEM:
                return builder.table("user_library")
                        .where("_id= ?", LannelorContract.UserLibraryItems.getUserLibraryItemId(uri));
            case USER_LIBRARY_DIR:
                return builder.table("user_library");
            case PRODUCT_ITEM_USER_LIBRARY:
                userId = LannelorApplication.getAuthCredentials().getUserId();

                // The MY_LIBRARY join limited to one product id from the URI, so the row carries
                // that product's library and entitlement columns. No row comes back if the user
                // has no entitlement for the product.
                return builder.table("products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products._id AND user_library.USER_ID = ?) "
                                + " INNER JOIN entitlements ON (entitlements.ENTITY_ID = products.entity_id AND entitlements.USER_ID = ?) "
                                + " LEFT JOIN user_product_meta_data ON (user_product_meta_data.product_id = products._id AND user_product_meta_data._user_id = user_library.USER_ID) ",
                        String.valueOf(userId), String.valueOf(userId))
                        .where("products._id= ?",
                                LannelorContract.Products.getProductId(uri));
            case CHECKSUM_DIR:
                return builder.table("application_checksum");
            case CHECKSUM_ITEM:
                // Checksums are addressed by USER_ID rather than _id, which matches the URI that
                // insert returns for this table.
                return builder.table("application_checksum")
                        .where("USER_ID= ?",
                                LannelorContract.ApplicationCheckSums.getUserId(uri));
            case ENTITLEMENTS_DIR:
                return builder.table("entitlements");
            case ENTITLEMENTS_ITEM:
                return builder.table("entitlements")
                        .where("_id= ?",
                                LannelorContract.Entitlements.getEntitlementId(uri));
            case USERS_DIR:
                return builder.table("users");
            case USERS_ITEM:
                return builder.table("users")
                        .where("_id= ?",
                                LannelorContract.Users.getUserId(uri));
            case USER_META_DIR:
                return builder.table("user_product_meta_data");
            case USER_META_ITEM:
                return builder.table("user_product_meta_data")
                        .where("_id= ?",
                                LannelorContract.ProductsUserMetaData.getUserProductsMetaId(uri));
            case LICENCE_KEYS_DIR:
                return builder.table("license_keys");
            case LICENCE_KEYS_ITEM:
                return builder.table("license_keys")
                        .where("_id = ?",
                                LannelorContract.LicenceKeys.getLicenceKeyId(uri));
            case HIGHLIGHTS_DIR:
                return builder.table("highlight");
            case HIGHLIGHT_ITEM:
                return builder.table("highlight").where("_id = ?",
                        LannelorContract.Highlights.getHighlightId(uri));
            case HIGHLIGHT_LOCATION_DIR:
                // location is INNER JOINed, so highlights without a location row are left out.
                // note is LEFT JOINed, so its columns may be null.
                return builder.table("highlight INNER JOIN location ON (location.id = highlight.location_id) "
                        + " LEFT JOIN note ON (note.highlight_id = highlight.id) ");
            case HIGHLIGHT_LOCATION_ITEM:
                return builder.table("highlight INNER JOIN location ON (location.id = highlight.location_id) "
                        + " LEFT JOIN note ON (note.highlight_id = highlight.id) ")
                        .where("highlight._id = ?", LannelorContract.Highlights.getHighlightLocationId(uri));
            case BOOKMARK_DIR:
                return builder.table("BOOKMARK");
            case BOOKMARK_ITEM:
                return builder.table("BOOKMARK").where("_id = ?",
                        LannelorContract.Bookmarks.getBookmarksId(uri));
            case NOTE_DIR:
                return builder.table("note");
            case NOTE_ITEM:
                return builder.table("note").where("_id = ?",
                        LannelorContract.Notes.getNoteId(uri));
            case LOCATION_DIR:
                return builder.table("location");
            case LOCATION_ITEM:
                return builder.table("location").where("_id = ?",
                        LannelorContract.Locations.getLocationId(uri));
            case TRACKING_DIR:
                return builder.table("tracking");
            case TRACKING_ITEM:
                return builder.table("tracking").where("_id = ?",
                        LannelorContract.Trackings.getTrackingId(uri));
            case NOTE_HIGHLIGHT_ITEM:
                // Filters notes by their highlight_id column, using the segment after
                // notes/notes_highlights/, so it can return several rows.
                return builder.table("note").where("highlight_id = ?",
                        LannelorContract.Notes.getHighlightId(uri));
            case SNAPPBOXES_DIR:
                return builder.table("snappbox");
            case SNAPPBOXES_ITEM:
                return builder.table("snappbox").where("_id = ?", LannelorContract.Snappboxes.getSnappboxId(uri));
            case PAGINATION_DIR:
                return builder.table("pagination");
            case PAGINATION_ITEM:
                return builder.table("pagination").where("_id = ?", LannelorContract.Paginations.getPaginationId(uri));
            default:
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
        }
    }
}
