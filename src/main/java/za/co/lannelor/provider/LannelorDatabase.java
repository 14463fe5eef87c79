/*
 * Keeps the app's SQLite schema at version 95 through the Android open-helper lifecycle. A new
 * database gets every table and index from executeTableStructures plus three seeded categories. An
 * older database goes through onUpgrade, which runs each versioned step whose threshold lies above
 * the stored version, then calls executeTableStructures again to create anything still absent.
 * Every statement goes through executeInTry, which logs and swallows failures, so each step has to
 * cope with tables, columns or indexes that already exist or are missing. Each column added by an
 * ALTER step is also declared in the matching create method, or is added by the add methods that
 * executeTableStructures runs.
 */
package za.co.lannelor.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Category;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.util.Const;

/**
 * The framework calls onCreate when the database file has no version yet, and onUpgrade when the
 * stored version is lower than the one passed to the constructor.
 */
public class LannelorDatabase
  extends SQLiteOpenHelper {
	/**
	 * Each step in onUpgrade is guarded by a threshold on oldVersion, the highest being below 95
	 * here, so a new step goes with raising this value; otherwise no existing install would ever
	 * reach it.
	 */
	private static final int DATABASE_VERSION = 95;
	/**
	 * The file is opened by this name in the app's database directory, so a different name starts
	 * an empty database through onCreate.
	 */
	private static final String DATABASE_NAME = "lannelor.db";

	public LannelorDatabase(Context context) {
		// The null cursor factory makes queries return the framework's default cursor type.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Tables must exist before the default categories are inserted. The categories keep fixed _ids
	 * from LannelorContract, and UNIQUE (name) makes a repeated insert fail and be logged instead
	 * of adding a second row.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Timber.i("onCreate called for database.");
		// On a new database the add methods run against tables created a moment earlier; the ALTER
		// in addNoteType fails because note_type is already declared, and that failure is only
		// logged.
		executeTableStructures(db);

		// commit the default data to the database
		Category ebooks = LannelorContract.Categories.CATEGORY_EBOOKS;
		// Each seed row sets _id explicitly, so AUTOINCREMENT does not choose it, and the id, name
		// and label come from the Category constants and are spliced into the SQL as quoted
		// literals.
		executeInTry(db, "INSERT INTO categories (_id,name,label)" +
		                 " VALUES (" + ebooks.getId() + ",'" + ebooks.getName() + "','" + ebooks.getLabel() + "')");
		Category library = LannelorContract.Categories.CATEGORY_LIBRARY;
		executeInTry(db, "INSERT INTO categories (_id,name,label)" +
		                 " VALUES (" + library.getId() + ",'" + library.getName() + "','" + library.getLabel() + "')");
		Category resources = LannelorContract.Categories.CATEGORY_RESOURCES;
		// The three inserts run independently, so one failing does not stop the others.
		executeInTry(db, "INSERT INTO categories (_id,name,label)" +
		                 " VALUES (" + resources.getId() + ",'" + resources.getName() + "','" + resources.getLabel() + "')");
	}

	/**
	 * Steps run in ascending order, so a database several versions behind passes through every
	 * step in between. For example, oldVersion 86 runs the blocks for 87 up to 95 and then the
	 * final table pass. Nothing is rethrown, so the framework records version 95 even when a step
	 * above was logged as failed.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Timber.d("Running DB upgrade. %s > %s", oldVersion, newVersion);

		// A stored version of 84 is checked for the BOOKMARK table. If that table is absent the
		// database is treated as the initial release, so the version-63 block creates the base
		// tables and every later step runs: 84 without BOOKMARK becomes 63.
		if(oldVersion==84) {
			Cursor bkc=null;
			try {
				// Matches the table name exactly as createUserBookmarkTable writes it, so the
				// cursor has one row only when that table exists.
				bkc=db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='BOOKMARK'", null);
				if(bkc.getCount() ==0) {
					Timber.i("Rolling back to init version for upgrade. No bookmark table found.");
					oldVersion=63; //initial version
				}
			}
			catch(Exception e) {
				//ignore
			}
			finally {
			    // The cursor is closed in finally even when the query threw, and a failing close
			    // is ignored so the upgrade goes on.
			    if(bkc != null) {
				    try{
					    bkc.close();
				    } catch(Exception e) {
					    //ignore
				    }
			    }
			}
		}

		// Anything that escapes the helpers below lands in the outer catch and skips every
		// remaining step, including the final table pass.
		try {
			// Creates the tables added after the initial release. Products, entitlements,
			// user_library, users, license_keys and application_checksum are not created here: the
			// version-75 steps rename whatever products, license_keys and user_library tables
			// already exist, and the final executeTableStructures pass creates any that are still
			// missing.
			if (oldVersion <= 63) { //initial release version
				Timber.i("Running DB upgrade. INIT RELEASE");
				createUserBookmarkTable(db);
				createCategoriesTable(db);
				createCategoriesProductsTable(db);
				createUserHighlightTable(db);
				createUserLocationTable(db);
				createUserNoteTable(db);
				createSnappboxTable(db);
				createTrackingTable(db);
				createUserProductMetaDataTable(db);
			}

			if (oldVersion>63 && oldVersion < 64) { //new bookmark structure
				Timber.i("Running DB upgrade. %s", 64);
				executeInTry(db, "ALTER TABLE BOOKMARK ADD COLUMN location_id INTEGER");
			}

			// Adds asset_type so that the products copy in the version-75 step can select it from
			// the renamed table. Where the column already exists, the ALTER fails and is only
			// logged.
			if(oldVersion < 67) { //added asset type
				Timber.i("Running DB upgrade. %s", 67);
				executeInTry(db, "ALTER TABLE products ADD COLUMN asset_type TEXT");
			}

			// Rebuilds products by renaming, recreating, copying and dropping, because the new
			// layout adds entity_id with a UNIQUE constraint that ALTER cannot add. The
			// user_library, metadata and category steps below join on products.entity_id, so this
			// step must stay ahead of them.
			if(oldVersion < 75) { //add products unique id
				Timber.i("Running DB upgrade. %s", 75);
                //remove needed indexes or in rename if fails it will not be dropped
				executeInTry(db,"DROP INDEX `products_iap`");
				executeInTry(db,"DROP INDEX `products_name`");
				// In the copy that follows, each row keeps its _id and the old product_id moves
				// into entity_id. The two column lists pair up by position, so they must change
				// together.
				executeInTry(db,"DROP INDEX `products_id`");
				//rename temp table
				executeInTry(db,"ALTER TABLE `products` RENAME TO `products_temp`;");
				//create new table
				createProductsTable(db);
				//copy old data to new table
				executeInTry(db," INSERT INTO `products`"+
				                "( " + TextUtils.join(",",new String[]{
						"_id",
						"_updated",
						"entity_id",
						"product_name",
						"title",
						"reference_code",
						"description",
						"download_status",
						"product_image_url",
						"product_download_url",
						"download_size",
						"copyright",
						"document_type",
						"asset_type",
						"last_modified",
						"authors",
						"publisher",
						"print_length",
						"edition",
						"category",
						"language"}) + " ) "+
				                " SELECT " + TextUtils.join(",",new String[]{
						"_id",
						"_updated",
						"product_id",
						"product_name",
						"title",
						"reference_code",
						"description",
						"download_status",
						"product_image_url",
						"product_download_url",
						"download_size",
						"copyright",
						"document_type",
						"asset_type",
						"last_modified",
						"authors",
						"publisher",
						"print_length",
						"edition",
						"category",
						"language"}) + " FROM `products_temp` ");
				//drop temp table
				executeInTry(db,"DROP TABLE `products_temp`");
			}

			// Follows the same rename, recreate, copy, drop pattern, moving the old PRODUCT_ID
			// into ENTITY_ID. Under UNIQUE (USER_ID,ENTITY_ID), a duplicated user and product pair
			// aborts the whole copy statement, which is then only logged.
			if(oldVersion < 75) { //add user license unique id
				//remove needed indexes or in rename if fails it will not be dropped
				executeInTry(db,"DROP INDEX `license_keys_user_product`");
				//rename temp table
				executeInTry(db,"ALTER TABLE `license_keys` RENAME TO `license_keys_temp`;");
				//create new table
				createLicenseKeyTable(db);
				//copy old data to new table
				executeInTry(db," INSERT INTO `license_keys`"+
				                "(" + TextUtils.join(",",new String[]{
						"_id",
						"_updated",
						"USER_ID",
						"ENTITY_ID",
						"LICENCE_KEY",
						"EXPIRES"
				}) + " ) "+
				                " SELECT " + TextUtils.join(",",new String[]{
						"_id",
						"_updated",
						"USER_ID",
						"PRODUCT_ID",
						"LICENCE_KEY",
						"EXPIRES",
				}) + " FROM `license_keys_temp` ");
				//drop temp table
				executeInTry(db,"DROP TABLE `license_keys_temp`");
			}

			// Each old PRODUCT_ID held the external id. The join looks up the matching products
			// row, stores its _id as the new PRODUCT_ID, and keeps the old value in ENTITY_ID. For
			// example, an old row with PRODUCT_ID 5012 and a product with entity_id 5012 and _id 7
			// becomes PRODUCT_ID 7, ENTITY_ID 5012, with DOCUMENT_TYPE taken from that product.
			// Library rows that match no product are not copied.
			if(oldVersion < 75) { //add user library unique id

				// These indexes are dropped before the rename for the same reason given at the
				// products rebuild.
				executeInTry(db,"DROP INDEX `user_library_entitlement`");
				executeInTry(db,"DROP INDEX `user_library_product`");
				executeInTry(db,"DROP INDEX `user_library_status`");
				executeInTry(db,"DROP INDEX `user_library_user`");

				//rename temp table
				executeInTry(db,"ALTER TABLE `user_library` RENAME TO `user_library_temp`;");
				//create new table
				createUserLibraryTable(db);
				//copy old data to new table
				executeInTry(db," INSERT INTO `user_library`"+
				                "(" + TextUtils.join(",",new String[]{
						"_id",
						"_updated",
						"PRODUCT_ID",
						"ENTITY_ID",
						"ENTITLEMENT_ID",
						"USER_ID",
						"LABEL",
						"FILE_PATH",
						"PRODUCT_IMAGE_URL",
						"PRODUCT_DOWNLOAD_URL",
						"DOWNLOAD_SIZE",
						"DOWNLOAD_ID",
						"DATE_CREATED",
						"STATUS",
						"ENCRYPTED",
						"DOWNLOAD_BYTES",
						"DOWNLOAD_TOTAL_BYTES",
						"PACKAGE_NAME",
						"PACKAGE_VERSION_NAME",
						"DOCUMENT_TYPE"
				}) + " ) "+
				                " SELECT " + TextUtils.join(",",new String[]{
						"a._id",
						"a._updated",
						"b._id",
						"a.PRODUCT_ID",
						"a.ENTITLEMENT_ID",
						"a.USER_ID",
						"a.LABEL",
						"a.FILE_PATH",
						"a.PRODUCT_IMAGE_URL",
						"a.PRODUCT_DOWNLOAD_URL",
						"a.DOWNLOAD_SIZE",
						"a.DOWNLOAD_ID",
						"a.DATE_CREATED",
						"a.STATUS",
						"a.ENCRYPTED",
						"a.DOWNLOAD_BYTES",
						"a.DOWNLOAD_TOTAL_BYTES",
						"a.PACKAGE_NAME",
						"a.PACKAGE_VERSION_NAME",
						"b.document_type"
				}) + " FROM `user_library_temp` a " +
				                 " INNER JOIN `products` b ON b.entity_id = a.PRODUCT_ID");
				//drop temp table
				executeInTry(db,"DROP TABLE `user_library_temp`");
			}

			// Skipped for databases at version 63 or below, because the version-63 block has
			// already called createUserProductMetaDataTable. Here product_id is remapped from the
			// external id to products._id through the same join as user_library.
			if(oldVersion > 63 && oldVersion < 75) { //add user product meta data unique id
				executeInTry(db,"DROP INDEX `user_product_meta_user_id`");
				executeInTry(db,"DROP INDEX `user_product_meta_product_id`");
				//rename temp table
				executeInTry(db,"ALTER TABLE `user_product_meta_data` RENAME TO `user_product_meta_data_temp`;");
				//create new table
				createUserProductMetaDataTable(db);
				//copy old data to new table
				executeInTry(db," INSERT INTO `user_product_meta_data`"+
				                "(" + TextUtils.join(",",new String[]{
						"_id",
						"_user_id",
						"_updated",
						"product_id",
						"product_name",
						"last_position"
				}) + ") "+
				                " SELECT " + TextUtils.join(",",new String[]{
						"a._id",
						"a._user_id",
						"a._updated",
						"b._id",
						"a.product_name",
						"a.last_position"
				})+" FROM `user_product_meta_data_temp` a "+
				                 " INNER JOIN `products` b ON b.entity_id = a.PRODUCT_ID");
				//drop temp table
				executeInTry(db,"DROP TABLE `user_product_meta_data_temp`");
			}

			// The link table keeps category_id and swaps product_id for the new products._id. For
			// example, a link (2, 5012) becomes (2, 7) when entity 5012 has _id 7. Links to
			// unknown products are not copied.
			if(oldVersion > 63 && oldVersion < 75) { //link categories to the new product ids
				//rename temp table
				executeInTry(db,"ALTER TABLE `categories_product` RENAME TO `categories_product_temp`;");
				//create new table
				createCategoriesProductsTable(db);
				//copy old data to new table
				executeInTry(db," INSERT INTO `categories_product`"+
				                "(" + TextUtils.join(",",new String[]{
						"category_id",
						"product_id"
				}) + ") "+
				                " SELECT " + TextUtils.join(",",new String[]{
						"a.category_id",
						"b._id"
				}) + " FROM `categories_product_temp` a "+
				                 " INNER JOIN `products` b ON b.entity_id = a.product_id");
				//drop temp table
				executeInTry(db,"DROP TABLE `categories_product_temp`");
			}

			// Runs after the user_library rebuild, so it updates the new table. It rewrites legacy
			// status strings to UserLibraryItem.STATUS values: three legacy strings all become
			// ERROR, and any other value is left unchanged.
			if(oldVersion < 76) { //map old download statuses to the new ones
				Timber.i("Running DB upgrade. %s", 76);
				executeInTry(db, "UPDATE `user_library` SET `STATUS` = '" + UserLibraryItem.STATUS.DOWNLOADING + "' WHERE `STATUS` = 'DOWNLOAD_RUNNING';");
				executeInTry(db, "UPDATE `user_library` SET `STATUS` = '" + UserLibraryItem.STATUS.COMPLETE + "' WHERE `STATUS` = 'DOWNLOAD_SUCCESSFUL';");
				executeInTry(db, "UPDATE `user_library` SET `STATUS` = '" + UserLibraryItem.STATUS.PENDING + "' WHERE `STATUS` = 'DOWNLOAD_PENDING';");
				executeInTry(db, "UPDATE `user_library` SET `STATUS` = '" + UserLibraryItem.STATUS.ERROR + "' WHERE `STATUS` = 'DOWNLOAD_FAILED';");
				executeInTry(db, "UPDATE `user_library` SET `STATUS` = '" + UserLibraryItem.STATUS.ERROR + "' WHERE `STATUS` = 'CANCELLED';");
				executeInTry(db, "UPDATE `user_library` SET `STATUS` = '" + UserLibraryItem.STATUS.ERROR + "' WHERE `STATUS` = 'REMOVED';");
			}

			// Entitlements are re-keyed by joining on product name, so an entitlement whose
			// PRODUCT_NAME matches no product is not copied, and a name shared by two products
			// yields two candidate rows. The entitlements_temp table stays after this block; the
			// version-84 block reads it and then drops it.
			if(oldVersion < 80) { //add entitlements unique key
				executeInTry(db,"ALTER TABLE `entitlements` RENAME TO `entitlements_temp`;");
				executeInTry(db,"DROP INDEX `entitlements_products`");
				executeInTry(db,"DROP INDEX `entitlements_user_id`");
				createEntitlementsTable(db);
				executeInTry(db," INSERT INTO `entitlements`"+
				                "(" + TextUtils.join(",",new String[]{
						"_id",
						"_updated",
						"USER_ID",
						"ENTITY_ID",
						"PRODUCT_NAME",
						"DATE_CREATED"
				}) + ") "+
				                " SELECT " + TextUtils.join(",",new String[]{
						"a._id",
						"a._updated",
						"a.USER_ID",
						"b.entity_id",
						"a.PRODUCT_NAME",
						"a.DATE_CREATED"
				}) + " FROM `entitlements_temp` a "+
				                " INNER JOIN `products` b ON b.product_name = a.PRODUCT_NAME");
			}

			// Adds the stored-image columns and fills them from the current image URLs, so
			// existing rows already have a stored_image value.
			if(oldVersion < 81) { //add product image url stored as file
				//products
				executeInTry(db, "ALTER TABLE products ADD COLUMN stored_image TEXT");
				//user library
				executeInTry(db, "ALTER TABLE user_library ADD COLUMN STORED_IMAGE TEXT");

				//copy current image to stored image
				//products
				executeInTry(db, "UPDATE products SET stored_image = product_image_url");
				//user library
				executeInTry(db, "UPDATE user_library SET STORED_IMAGE = PRODUCT_IMAGE_URL");
			}

			// A database at version 81 or 82 reaches only this block and the later ones. Where the
			// columns already exist, both ALTERs fail and are only logged.
			if(oldVersion < 83) { //add product image url stored as file
				//products
				executeInTry(db, "ALTER TABLE products ADD COLUMN stored_image TEXT");
				//user library
				executeInTry(db, "ALTER TABLE user_library ADD COLUMN STORED_IMAGE TEXT");
			}

			// Copies entitlements from entitlements_temp again and then drops it. When the
			// version-80 step ran in the same upgrade, the selected _id values are already
			// present, so the primary key rejects the statement and it is logged. Where
			// entitlements_temp does not exist, the insert fails the same way.
			if(oldVersion < 84) { //copy entitlements from the temp table
				executeInTry(db," INSERT INTO `entitlements`"+
				                "(" + TextUtils.join(",",new String[]{
						"_id",
						"_updated",
						"USER_ID",
						"ENTITY_ID",
						"PRODUCT_NAME",
						"DATE_CREATED"
				}) + ") "+
				                " SELECT " + TextUtils.join(",",new String[]{
						"a._id",
						"a._updated",
						"a.USER_ID",
						"b.entity_id",
						"a.PRODUCT_NAME",
						"a.DATE_CREATED"
				}) + " FROM `entitlements_temp` a "+
				                " INNER JOIN `products` b ON b.product_name = a.PRODUCT_NAME");
				// The drop runs whatever the copy's outcome, since executeInTry does not report
				// results.
				executeInTry(db,"DROP TABLE `entitlements_temp`");

				//products
				executeInTry(db, "ALTER TABLE products ADD COLUMN stored_image TEXT");
				//user library
				executeInTry(db, "ALTER TABLE user_library ADD COLUMN STORED_IMAGE TEXT");

				//copy current image to stored image
				//products
				executeInTry(db, "UPDATE products SET stored_image = product_image_url");
				//user library
				executeInTry(db, "UPDATE user_library SET STORED_IMAGE = PRODUCT_IMAGE_URL");
			}

			// Matches the IMAGE_URL column declared in createUsersTable.
			if(oldVersion < 85) { //add user image to database
				executeInTry(db, "ALTER TABLE users ADD COLUMN IMAGE_URL TEXT");
			}

			// There is no default, so rows that existed before read NULL for archived.
			if(oldVersion < 86) { //archive column
				executeInTry(db, "ALTER TABLE products ADD COLUMN archived INTEGER");
			}

			// Moves stored download paths to the application's downloads directory; see
			// changeFilePathForLibraryItems for how the rewrite works.
			if(oldVersion < 87) { //update file paths in database to use the new files dir
				Timber.i("Running DB upgrade. %s", 87);
				changeFilePathForLibraryItems(db);
			}

			// This method and the three below are called again by executeTableStructures at the
			// end. The repeated ALTERs fail and are logged, and the UPDATEs touch only rows that
			// are still NULL, so running them twice changes nothing further.
			if(oldVersion < 88) { //added pagination table
				Timber.i("Running DB upgrade. %s", 88);
				addPagination(db);
			}
			// addNoteType logs its own version line, so this version is logged twice.
			if(oldVersion < 89) { //added note type
				Timber.i("Running DB upgrade. %s", 89);
				addNoteType(db);
			}
			if(oldVersion < 90) { //added user info to highlights
				Timber.i("Running DB upgrade. %s", 90);
				addUserInfoToHighlights(db);
			}
			if(oldVersion<91){
				Timber.i("Running DB upgrade. %s", 91);
				addMetaToTrackingTable(db);
			}

			// Existing rows read NULL for can_print until they are written again.
			if(oldVersion < 92) { //new column to check if the product can be printed
				Timber.i("Running DB upgrade. %s", 92);
				executeInTry(db, "ALTER TABLE products ADD COLUMN can_print INTEGER");
			}

			if(oldVersion < 93) { //new column for the maximum part of a publication that may be printed
				Timber.i("Running DB upgrade. %s", 93);
				executeInTry(db, "ALTER TABLE products ADD COLUMN max_print_percent REAL");
			}

			if(oldVersion < 94) { //additional product fields
				Timber.i("Running DB upgrade. %s", 94);
				// Each column is a separate statement, so one failing ALTER does not keep the
				// remaining five from being added.
				executeInTry(db, "ALTER TABLE products ADD COLUMN license_days INTEGER");
				executeInTry(db, "ALTER TABLE products ADD COLUMN ISBN TEXT");
				executeInTry(db, "ALTER TABLE products ADD COLUMN etag TEXT");
				executeInTry(db, "ALTER TABLE products ADD COLUMN returned INTEGER");
				executeInTry(db, "ALTER TABLE products ADD COLUMN return_date INTEGER");
				executeInTry(db, "ALTER TABLE products ADD COLUMN expiry_date INTEGER");
			}

			if(oldVersion < 95) { //product content identifier
				Timber.i("Running DB upgrade. %s", 95);
				// contentId is also declared in createProductsTable, so new installs and upgraded
				// ones have the same products columns.
				executeInTry(db, "ALTER TABLE products ADD COLUMN contentId TEXT");
			}

			try {
				// Every create uses IF NOT EXISTS, so existing tables are left alone and only
				// missing tables and indexes are added. The inner try gives a failure here its own
				// log message and keeps it from reaching the outer catch.
				executeTableStructures(db); //only add the ones that does not exist.
			}
			catch(Exception e) {
				Timber.w(e, "Error running table structures during upgrade.");
			}
		} catch (Exception e) {
			Timber.w(e, "Error upgrading.");
		}
	}

	/**
	 * Rewrites FILE_PATH for user_library rows whose path starts with the external downloads
	 * directory. SQLite replace substitutes every occurrence of the old path in the value, while
	 * LIKE limits the rows to those starting with it. For example, with old path /a/files/Download
	 * and new path /a/files/dl, /a/files/Download/b.epub becomes /a/files/dl/b.epub.
	 */
	public final void changeFilePathForLibraryItems(SQLiteDatabase db) {
		//replace old path with new path in user library file_paths
		LannelorApplication application = LannelorApplication.one();
		try {
			// getExternalFilesDir returns null when shared storage is unavailable. The resulting
			// exception is swallowed by the empty catch, and no path changes.
			String oldDownloadPath = application.getExternalFilesDir(Const.EXTERNAL_FILE_TYPE_DOWNLOADS).getAbsolutePath();
			String newDownloadPath = application.getDownloadsDir().getAbsolutePath();

			// Both paths are placed inside single-quoted SQL literals; the trailing % makes LIKE a
			// prefix match.
			String queryStringFilePath = "UPDATE user_library" +
				" SET `FILE_PATH` = replace(`FILE_PATH`, '" + oldDownloadPath + "', '" + newDownloadPath + "')" +
				" WHERE `FILE_PATH` LIKE '" + oldDownloadPath +"%'";

			executeInTry(db, queryStringFilePath);
		} catch (Exception e) {}
	}

	/**
	 * Creates every table and index in a fixed order, then runs the four add methods. Because of
	 * IF NOT EXISTS, it can be called on a new or an existing database; the ALTERs fail and are
	 * logged wherever the column is already present.
	 */
	public final void executeTableStructures(SQLiteDatabase db) {
		createProductsTable(db);
		createCategoriesTable(db);
		createCategoriesProductsTable(db);
		createChecksumTable(db);
		createEntitlementsTable(db);
		createUserLibraryTable(db);
		createUsersTable(db);
		createLicenseKeyTable(db);
		createUserProductMetaDataTable(db);
		createUserHighlightTable(db);
		createUserNoteTable(db);
		createUserLocationTable(db);
		createUserBookmarkTable(db);
		createTrackingTable(db);
		createSnappboxTable(db);
		addPagination(db);
		addNoteType(db);
		addUserInfoToHighlights(db);
		addMetaToTrackingTable(db);
	}

	/**
	 * Never throws. A failed statement is logged together with its full SQL text, and execution
	 * goes on with the caller's next step, so callers cannot tell whether it took effect. On
	 * Android, SQLException is unchecked, and both catches log it the same way.
	 */
	public final void executeInTry(SQLiteDatabase db, String query) {
		try {
			db.execSQL(query);
		} catch(SQLException sqLite) {
			Timber.w(sqLite, "Error running query. [" + query + "]");
		} catch(Exception e) {
			Timber.w(e, "Error running query. [" + query + "]");
		}
	}

	/**
	 * entity_id holds the identifier that older tables stored as a product id, and UNIQUE
	 * (entity_id) allows one row per such id, while _id is the local key other tables point to
	 * after version 75. Any column added to this list also needs an ALTER step in onUpgrade for
	 * existing databases.
	 */
	public final void createProductsTable(SQLiteDatabase db) {
		String create_products = "CREATE TABLE IF NOT EXISTS products (" +
				                 "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		                         "_updated INTEGER," +
				                 "entity_id INTEGER NOT NULL," +
				                 "product_name TEXT, " +
				                 "title TEXT, " +
                                 "reference_code TEXT, " +
		                         "description TEXT, " +
		                         "download_status INTEGER, " +
				                 "product_image_url TEXT, " +
				                 "stored_image TEXT, " +
		                         "product_download_url TEXT, " +
		                         "download_size INTEGER, " +
		                         "copyright TEXT, " +
				                 "document_type INTEGER, " +
				                 "asset_type TEXT, " +
				                 "last_modified TEXT, " +
				                 "authors TEXT, " +
			                     "publisher TEXT, " +
				                 "print_length TEXT, " +
				                 "edition TEXT, " +
				                 "category TEXT, " +
				                 "language TEXT, " +
				                 "archived INTEGER, " +
				                 "can_print INTEGER, " +
				                 "max_print_percent REAL, " +
				                 "license_days INTEGER, " +
				                 "ISBN TEXT, " +
				                 "etag TEXT, " +
				                 "contentId TEXT, " +
				                 "returned INTEGER, " +
				                 "return_date INTEGER, " +
				                 "expiry_date INTEGER, " +
				                 "UNIQUE (entity_id)" +
				")";
		// If the CREATE fails, the index statements still run and fail in turn when the table is
		// absent; each failure is logged.
		executeInTry(db, create_products);

		final String create_products_name_index = "CREATE INDEX IF NOT EXISTS `products_name` ON `products` (`product_name`)";
		executeInTry(db, create_products_name_index);

		// This index is named entity_id, so it shares the database-wide index namespace under that
		// name.
		final String create_products_entity_index = "CREATE INDEX IF NOT EXISTS `entity_id` ON `products` (`entity_id`)";
		executeInTry(db, create_products_entity_index);
	}

	/**
	 * UNIQUE (name) makes a repeated seed insert for the same category fail instead of adding a
	 * duplicate row.
	 */
	public final void createCategoriesTable(SQLiteDatabase db) {
		final String create_table = "CREATE TABLE IF NOT EXISTS categories (" +
				                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				                    "name TEXT NOT NULL," +
				                    "label TEXT NOT NULL, " +
				                    "UNIQUE (name)" +
		                            ")";
		executeInTry(db, create_table);
	}

	/**
	 * This link table has no key of its own. Since version 75, product_id refers to products._id,
	 * and the UNIQUE pair keeps each category-product link single.
	 */
	public final void createCategoriesProductsTable(SQLiteDatabase db) {
		final String create_table = "CREATE TABLE IF NOT EXISTS categories_product (" +
		                            "category_id INTEGER," +
		                            "product_id INTEGER," +
		                            "UNIQUE (category_id,product_id)" +
		                            ")";
		executeInTry(db, create_table);
	}

	/**
	 * Holds one row per USER_ID, enforced by the UNIQUE constraint, with fifteen text slots.
	 */
	public final void createChecksumTable(SQLiteDatabase db) {
		String create_checksum = "CREATE TABLE IF NOT EXISTS application_checksum (" +
				                 "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		                         "_updated INTEGER," +
				                 "USER_ID INTEGER, " +
				                 "CHECK_1 TEXT, " +
				                 "CHECK_2 TEXT, " +
				                 "CHECK_3 TEXT, " +
				                 "CHECK_4 TEXT, " +
				                 "CHECK_5 TEXT, " +
				                 "CHECK_6 TEXT, " +
				                 "CHECK_7 TEXT, " +
				                 "CHECK_8 TEXT, " +
				                 "CHECK_9 TEXT, " +
				                 "CHECK_10 TEXT, " +
				                 "CHECK_11 TEXT, " +
				                 "CHECK_12 TEXT, " +
				                 "CHECK_13 TEXT, " +
				                 "CHECK_14 TEXT, " +
				                 "CHECK_15 TEXT, " +
				                 "UNIQUE (USER_ID)" +
		                         ")";
		executeInTry(db, create_checksum);

		final String create_checksum_user_index = "CREATE INDEX IF NOT EXISTS `application_checksum_user` ON `application_checksum` (`USER_ID`)";
		executeInTry(db, create_checksum_user_index);
	}

	/**
	 * Holds one entitlement per user and ENTITY_ID; the version-80 and version-84 copies fill it
	 * from the renamed table.
	 */
	public final void createEntitlementsTable(SQLiteDatabase db) {
		String create_entitlement = "CREATE TABLE IF NOT EXISTS entitlements (" +
				                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		                            "_updated INTEGER," +
				                    "USER_ID INTEGER, " +
				                    "ENTITY_ID INTEGER, " +
				                    "PRODUCT_NAME TEXT, " +
				                    "DATE_CREATED INTEGER, " +
				                    "UNIQUE (USER_ID,ENTITY_ID)" +
		                            ")";
		executeInTry(db, create_entitlement);

		final String create_entitlement_products_index = "CREATE INDEX IF NOT EXISTS `entitlements_products` ON `entitlements` (`USER_ID` ,`ENTITY_ID`)";
		executeInTry(db, create_entitlement_products_index);

		final String create_entitlement_user_index = "CREATE INDEX IF NOT EXISTS `entitlements_user_id` ON `entitlements` (`USER_ID`)";
		executeInTry(db, create_entitlement_user_index);
	}

	/**
	 * Per the version-75 copy, PRODUCT_ID refers to products._id and ENTITY_ID keeps the external
	 * id. UNIQUE (USER_ID,PRODUCT_ID) allows one library entry per user and product, and STATUS
	 * holds UserLibraryItem.STATUS values, as mapped in the version-76 step.
	 */
	public final void createUserLibraryTable(SQLiteDatabase db) {
		String create_user_library = "CREATE TABLE IF NOT EXISTS user_library (" +
				                     "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		                             "_updated INTEGER," +
				                     "USER_ID INTEGER, " +
				                     "PRODUCT_ID INTEGER, " +
									 "ENTITY_ID INTEGER, " +
				                     "ENTITLEMENT_ID INTEGER, " +
				                     "LABEL TEXT, " +
				                     "FILE_PATH TEXT, " +
				                     "PRODUCT_IMAGE_URL TEXT, " +
				                     "STORED_IMAGE TEXT, " +
				                     "PRODUCT_DOWNLOAD_URL TEXT, " +
									 "DOWNLOAD_SIZE INTEGER, " +
				                     "DOWNLOAD_ID INTEGER, " +
				                     "STATUS VARCHAR(50), " +
				                     "ENCRYPTED INTEGER, " +
				                     "DATE_CREATED INTEGER, " +
				                     "DOWNLOAD_BYTES REAL, " +
				                     "DOWNLOAD_TOTAL_BYTES REAL, " +
				                     "PACKAGE_NAME TEXT, " +
				                     "PACKAGE_VERSION_NAME TEXT, " +
				                     "PACKAGE_VERSION_CODE INTEGER, " +
				                     "DOCUMENT_TYPE VARCHAR(50), " +
				                     "UNIQUE (USER_ID,PRODUCT_ID)" +
		                             ")";
		executeInTry(db, create_user_library);

		final String create_user_library_entitlement_index = "CREATE INDEX IF NOT EXISTS `user_library_entitlement` ON `user_library` (`USER_ID` ,`ENTITLEMENT_ID`)";
		executeInTry(db, create_user_library_entitlement_index);

		final String create_user_library_product_index = "CREATE INDEX IF NOT EXISTS `user_library_product` ON `user_library` (`USER_ID` ,`PRODUCT_ID`)";
		executeInTry(db, create_user_library_product_index);

		final String create_user_library_product_status = "CREATE INDEX IF NOT EXISTS `user_library_status` ON `user_library` (`STATUS`)";
		executeInTry(db, create_user_library_product_status);

		final String create_user_library_product_user = "CREATE INDEX IF NOT EXISTS `user_library_user` ON `user_library` (`USER_ID`)";
		executeInTry(db, create_user_library_product_user);
	}

	/**
	 * Holds one row per USER_ID; IMAGE_URL is also added by the version-85 step for older
	 * databases.
	 */
	public final void createUsersTable(SQLiteDatabase db) {
		String create_user = "CREATE TABLE IF NOT EXISTS users (" +
		                     "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		                     "_updated INTEGER," +
		                     "USER_ID INTEGER, " +
		                     "FIRST_NAME TEXT, " +
		                     "LAST_NAME TEXT, " +
		                     "USERNAME TEXT, " +
		                     "EMAIL TEXT, " +
		                     "IMAGE_URL TEXT, " +
	                         "DATE_CREATED INTEGER, " +
	                         "UNIQUE (USER_ID)" +
		                     ")";
		executeInTry(db, create_user);

		final String create_user_id_index = "CREATE INDEX IF NOT EXISTS `user_id` ON `users` (`USER_ID`)";
		executeInTry(db, create_user_id_index);
	}

	/**
	 * Holds one key per user and ENTITY_ID, matching the layout the version-75 rebuild copies
	 * into.
	 */
	public final void createLicenseKeyTable(SQLiteDatabase db) {
		String create_license_key = "CREATE TABLE IF NOT EXISTS license_keys (" +
				                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		                            "_updated INTEGER," +
				                    "USER_ID INTEGER, " +
									"ENTITY_ID INTEGER, " +
				                    "LICENCE_KEY TEXT, " +
				                    "EXPIRES INTEGER, " +
				                    "UNIQUE (USER_ID,ENTITY_ID)" +
		                            ")";
		executeInTry(db, create_license_key);

		final String create_license_key_user_product_index = "CREATE INDEX IF NOT EXISTS `license_keys_user_product` ON `license_keys` (`USER_ID` ,`ENTITY_ID`)";
		executeInTry(db, create_license_key_user_product_index);
	}

	/**
	 * Holds one metadata row per _user_id and product_id, where product_id is products._id after
	 * the version-75 remap.
	 */
	public final void createUserProductMetaDataTable(SQLiteDatabase db) {
		String create_user_product_meta_data = "CREATE TABLE IF NOT EXISTS user_product_meta_data (" +
												"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
												"_user_id INTEGER, " +
												"_updated INTEGER," +
												"product_id INTEGER, " +
												"product_name TEXT, " +
												"last_position TEXT, " +
												"UNIQUE (_user_id,product_id)" +
												")";
		executeInTry(db, create_user_product_meta_data);

		final String create_user_product_meta_data_user_id_index = "CREATE INDEX IF NOT EXISTS `user_product_meta_user_id` ON `user_product_meta_data` (`_user_id`)";
		executeInTry(db, create_user_product_meta_data_user_id_index);

		final String create_user_product_meta_data_product_id_index = "CREATE INDEX IF NOT EXISTS `user_product_meta_product_id` ON `user_product_meta_data` (`product_id`)";
		executeInTry(db, create_user_product_meta_data_product_id_index);
	}

	/**
	 * Rows are unique by the text id, and deleted defaults to 0. The user_name and image_url
	 * columns are not declared here; addUserInfoToHighlights adds them.
	 */
	public final void createUserHighlightTable(SQLiteDatabase db) {
		final String create_highlight = "CREATE TABLE IF NOT EXISTS highlight (" +
		                                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		                                "_user_id INTEGER," +
		                                "_updated INTEGER," +
                                        "id TEXT, " +
                                        "content TEXT, " +
                                        "color TEXT, " +
                                        "createdDate INTEGER, " +
                                        "updatedDate INTEGER, " +
                                        "user_id INTEGER, " +
                                        "location_id INTEGER, " +
                                        "version INTEGER, " +
                                        "modified INTEGER, " +
		                                "deleted INTEGER DEFAULT 0, " +
                                        "asset_id INTEGER, " +
                                        "UNIQUE (id)" +
                                        ")";
		executeInTry(db, create_highlight);

		final String create_highlight_id_index = "CREATE INDEX IF NOT EXISTS `highlight_id` ON `highlight` (`id`)";
		executeInTry(db, create_highlight_id_index);

		final String create_highlight_user_index = "CREATE INDEX IF NOT EXISTS `highlight_user_id` ON `highlight` (`user_id`)";
		executeInTry(db, create_highlight_user_index);

		final String create_highlight_asset_index = "CREATE INDEX IF NOT EXISTS `highlight_asset_id` ON `highlight` (`asset_id`)";
		executeInTry(db, create_highlight_asset_index);
	}

	/**
	 * note_type is declared here, so on tables made by this method the ALTER in addNoteType fails,
	 * and only its UPDATE can have an effect.
	 */
	public final void createUserNoteTable(SQLiteDatabase db) {
		final String create_note = "CREATE TABLE IF NOT EXISTS note (" +
		                           "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		                           "_updated INTEGER," +
                                   "id TEXT, " +
                                   "content TEXT, " +
		                           "note_type TEXT, " +
                                   "createdDate INTEGER, " +
                                   "updatedDate INTEGER, " +
                                   "highlight_id INTEGER, " +
                                   "version INTEGER, " +
		                           "user_id INTEGER, " +
                                   "UNIQUE (id)" +
                                   ")";

		executeInTry(db, create_note);

		final String create_note_id_index = "CREATE INDEX IF NOT EXISTS `note_id` ON `note` (`id`)";
		executeInTry(db, create_note_id_index);

		final String create_note_user_id_index = "CREATE INDEX IF NOT EXISTS `note_user_id` ON `note` (`user_id`)";
		executeInTry(db, create_note_user_id_index);

		final String create_note_highlight_index = "CREATE INDEX IF NOT EXISTS `note_highlight_id` ON `note` (`highlight_id`)";
		executeInTry(db, create_note_highlight_index);
	}

	/**
	 * Rows are unique by the text id, which also has its own index.
	 */
	public final void createUserLocationTable(SQLiteDatabase db) {
		final String create_location = "CREATE TABLE IF NOT EXISTS location (" +
		                               "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		                               "_updated INTEGER," +
                                       "id TEXT KEY, " +
                                       "text TEXT, " +
                                       "preText TEXT, " +
                                       "postText TEXT, " +
                                       "position TEXT, " +
                                       "start INTEGER, " +
                                       "end INTEGER, " +
                                       "page INTEGER, " +
                                       "chapter TEXT, " +
                                       "cfi TEXT, " +
                                       "file TEXT, " +
                                       "UNIQUE (id)" +
                                       ")";
		executeInTry(db, create_location);

		final String create_location_id_index = "CREATE INDEX IF NOT EXISTS `location_id` ON `location` (`id`)";
		executeInTry(db, create_location_id_index);
	}

	/**
	 * Creates the table under the exact name BOOKMARK, which onUpgrade's sqlite_master check for
	 * version 84 looks for.
	 */
	public final void createUserBookmarkTable(SQLiteDatabase db) {
		final String create_bookmark = "CREATE TABLE IF NOT EXISTS BOOKMARK (" +
		                               "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		                               "_user_id INTEGER," +
		                               "_updated INTEGER," +
                                       "ID TEXT, " +
                                       "ASSET_ID INTEGER, " +
                                       "USER_ID INTEGER, " +
                                       "CREATED_DATE INTEGER, " +
                                       "UPDATED_DATE INTEGER, " +
                                       "location_id INTEGER, " +
                                       "VERSION INTEGER, " +
                                       "modified INTEGER, " +
		                               "deleted INTEGER DEFAULT 0, " +
                                       "FILE TEXT, " +
                                       "CHAPTER INTEGER, " +
                                       "PAGE INTEGER, " +
		                               "position TEXT, " +
		                               "label TEXT, " +
		                               "UNIQUE (ID)" +
                                       ")";
		executeInTry(db, create_bookmark);

		final String create_bookmark_id_index = "CREATE INDEX IF NOT EXISTS `bookmark_id` ON `BOOKMARK` (`ID`)";
		executeInTry(db, create_bookmark_id_index);

		final String create_bookmark_asset_index = "CREATE INDEX IF NOT EXISTS `bookmark_asset_id` ON `BOOKMARK` (`ASSET_ID`)";
		executeInTry(db, create_bookmark_asset_index);
	}

	/**
	 * Has no unique constraint, so every insert adds a row; the meta column comes from
	 * addMetaToTrackingTable.
	 */
	public final void createTrackingTable(SQLiteDatabase db) {
		final String create_tracking = "CREATE TABLE IF NOT EXISTS tracking (" +
		                               "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		                               "_user_id INTEGER," +
		                               "_updated INTEGER," +
                                       "name TEXT, " +
                                       "data TEXT, " +
                                       "createdDate INTEGER" +
                                       ")";
		executeInTry(db, create_tracking);
	}

	/**
	 * Allows one row per identifier and address pair.
	 */
	public final void createSnappboxTable(SQLiteDatabase db) {
		final String create_snappbox = "CREATE TABLE IF NOT EXISTS snappbox (" +
		                               "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		                               "_updated INTEGER," +
                                       "identifier TEXT, " +
                                       "address TEXT, " +
                                       "status INTEGER," +
                                       "createdDate INTEGER," +
                                       "UNIQUE (identifier,address)" +
                                       ")";

		executeInTry(db, create_snappbox);
	}

	/**
	 * Creates the table only if it is absent; it has no unique constraint, so repeated inserts
	 * with the same values make separate rows.
	 */
	public final void addPagination(SQLiteDatabase db){
		final String create_table = "CREATE TABLE IF NOT EXISTS pagination (" +
		                               "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		                               "chapter INTEGER, " +
		                               "displaySize TEXT, " +
		                               "fontSize INTEGER, " +
		                               "pageCount INTEGER, " +
		                               "assetId INTEGER " +
		                               ")";
		executeInTry(db, create_table);
	}

	/**
	 * Existing notes get the type TEXT. The IS NULL filter leaves typed notes alone, so a repeat
	 * run changes nothing.
	 */
	public final void addNoteType(SQLiteDatabase db){
		Timber.i("Running DB upgrade. %s", 89);
		executeInTry(db, "ALTER TABLE note ADD COLUMN note_type TEXT");
		//copy current text type to new type
		executeInTry(db, "UPDATE `note` SET `note_type` = 'TEXT' WHERE `note_type` IS NULL");
	}

	/**
	 * Old highlights get empty strings instead of NULL. Repeat runs find no NULLs and change
	 * nothing.
	 */
	public final void addUserInfoToHighlights(SQLiteDatabase db){
		Timber.i("Running DB upgrade. %s", 90);
		executeInTry(db, "ALTER TABLE highlight ADD COLUMN user_name TEXT");
		executeInTry(db, "ALTER TABLE highlight ADD COLUMN image_url TEXT");
		//set user name and image defaults
		executeInTry(db, "UPDATE `highlight` SET `user_name` = '' WHERE `user_name` IS NULL");
		executeInTry(db, "UPDATE `highlight` SET `image_url` = '' WHERE `image_url` IS NULL");
	}

	/**
	 * Adds the meta column to tracking; where it already exists, the ALTER fails and is only
	 * logged.
	 */
	public final void addMetaToTrackingTable(SQLiteDatabase db) {
		Timber.i("Running DB upgrade. %s", 91);
		executeInTry(db, "ALTER TABLE tracking ADD COLUMN meta TEXT");
	}
}
