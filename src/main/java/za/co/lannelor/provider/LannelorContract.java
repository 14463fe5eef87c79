/*
 * Defines the content-provider contract for the za.co.lannelor.provider authority: the URIs, the
 * column names and the converters between domain objects and database rows. Each nested class
 * covers one kind of record. Its build…Uri methods append path segments to CONTENT_URI, and its
 * get…Id methods read those segments back by position. In most nested classes a
 * fromCursor/toValues pair maps the current Cursor row to a domain object and maps a domain object
 * back to ContentValues. Product dates are stored as ISO-8601 text through stringToDate and
 * dateToString, while the other classes store dates as epoch milliseconds.
 */
package za.co.lannelor.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.Date;
import java.util.List;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Category;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Pagination;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.SnappBox;
import za.co.lannelor.domain.Tracking;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.domain.UserProductMeta;
import za.co.lannelor.util.LocaleUtil;

/**
 * Holds only static members and nested classes; being abstract, it cannot be instantiated, so
 * callers use it purely as a namespace.
 */
public abstract class LannelorContract {

    //The authority is the symbolic name for the provider class
    public static final String AUTHORITY = "za.co.lannelor.provider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    // Query parameter set to "true" on calls made by a sync adapter.
    public static final String CALLER_IS_SYNCADAPTER = "_is_sync_adapter";

    /**
     * Only the exact lowercase text "true" counts. A missing parameter, "TRUE" or "1" all return
     * false, and TextUtils.equals tolerates the null that getQueryParameter returns when the
     * parameter is absent.
     */
    public static boolean hasCallerIsSyncAdapterParameter(Uri uri) {
        return TextUtils.equals("true",
                uri.getQueryParameter(CALLER_IS_SYNCADAPTER));
    }

    /**
     * Parses ISO-8601 text into a Date with the shared LocaleUtil formatter, returning null
     * instead of throwing. The result is null for null or empty input and for text the formatter
     * rejects.
     */
    public static Date stringToDate(String date) {
        Date producedDate = null;
        try {
            // The emptiness check skips the parser for null and "" so that columns which were
            // never set become null dates without a logged warning.
            if (!TextUtils.isEmpty(date)) {
                producedDate = LocaleUtil.DATETIME_FORMAT_ISO8601.parse(date);
            }
        } catch (Exception e) {
            Timber.w(e, "Invalid date - " + date);
        }
        return producedDate;
    }

    /**
     * Inverse of stringToDate: a null Date becomes a null column value rather than an exception,
     * so optional product dates can be written as SQL NULL.
     */
    public static String dateToString(Date date) {
        if (date != null) {
            return LocaleUtil.DATETIME_FORMAT_ISO8601.format(date);
        }
        return null;
    }

    /**
     * Maps signed-in user details (AuthCredentials) to rows under the "user" path. This class
     * reads no _ID column and has no TABLE_NAME constant.
     */
    public static abstract class Users implements BaseColumns {

        public static final String COLUMN_USER_ID = "USER_ID";
        public static final String COLUMN_EMAIL = "EMAIL";
        public static final String COLUMN_USERNAME = "USERNAME";
        public static final String COLUMN_FIRST_NAME = "FIRST_NAME";
        public static final String COLUMN_LAST_NAME = "LAST_NAME";
        public static final String COLUMN_IMAGE_URL = "IMAGE_URL";
        public static final String COLUMN_DATE_CREATED = "DATE_CREATED";

        public static Uri buildUsersUri() {
            return CONTENT_URI.buildUpon().appendPath("user").build();
        }

        /**
         * Appends the numeric id as a second segment, for example user/42.
         */
        public static Uri buildUserUri(long id) {
            return CONTENT_URI.buildUpon().appendPath("user").appendPath(String.valueOf(id)).build();
        }

        /**
         * Returns path segment 1, so for user/42 it yields "42". A URI with only the "user"
         * segment throws IndexOutOfBoundsException from the segment list.
         */
        public static String getUserId(Uri userUri) {
            return userUri.getPathSegments().get(1);
        }

        /**
         * Reads the row at the cursor's current position, so the caller must have moved the cursor
         * onto a row first. getColumnIndexOrThrow throws IllegalArgumentException if any named
         * column is missing from the projection.
         */
        public static AuthCredentials fromCursor(Cursor cursor) {

            final AuthCredentials auth = new AuthCredentials();
            auth.setUserId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_USER_ID)));
            auth.setEmail(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EMAIL)));
            auth.setUsername(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USERNAME)));
            auth.setFirstName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FIRST_NAME)));
            auth.setLastName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LAST_NAME)));
            auth.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IMAGE_URL)));
            // DATE_CREATED holds epoch milliseconds; for example, a stored value of 0 becomes the
            // Date for 1970-01-01T00:00:00Z.
            auth.setDateCreated(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DATE_CREATED))));
            return auth;
        }

        /**
         * Builds the values for an insert or update. The keys match the names fromCursor reads, so
         * a row written here can be read back field for field.
         */
        public static ContentValues toValues(AuthCredentials auth) {

            final ContentValues values = new ContentValues();
            values.put(COLUMN_USER_ID, auth.getUserId());
            values.put(COLUMN_FIRST_NAME, auth.getFirstName());
            values.put(COLUMN_LAST_NAME, auth.getLastName());
            values.put(COLUMN_USERNAME, auth.getUsername());
            values.put(COLUMN_EMAIL, auth.getEmail());
            values.put(COLUMN_IMAGE_URL, auth.getImageUrl());
            // getDateCreated must not be null, because getTime is called on it directly.
            values.put(COLUMN_DATE_CREATED, auth.getDateCreated().getTime());
            return values;
        }
    }

    /**
     * Maps UserLibraryItem objects. Its URIs are nested under the product path rather than a path
     * of their own.
     */
    public static abstract class UserLibraryItems implements BaseColumns {

        /**
         * Used as a path segment after the product segment, not as the first segment.
         */
        public static final String TABLE_NAME = "userlibrary";


        public static final String COLUMN__UPDATED = "_updated";
        public static final String COLUMN_USER_ID = "USER_ID";
        public static final String COLUMN_PRODUCT_ID = "PRODUCT_ID";
        public static final String COLUMN_ENTITY_ID = "ENTITY_ID";
        public static final String COLUMN_LABEL = "LABEL";
        public static final String COLUMN_FILE_PATH = "FILE_PATH";
        public static final String COLUMN_PRODUCT_IMAGE_URL = "PRODUCT_IMAGE_URL";
        public static final String COLUMN_STORED_IMAGE = "STORED_IMAGE";
        public static final String COLUMN_PRODUCT_DOWNLOAD_URL = "PRODUCT_DOWNLOAD_URL";
        public static final String COLUMN_DOWNLOAD_SIZE = "DOWNLOAD_SIZE";
        public static final String COLUMN_DOWNLOAD_ID = "DOWNLOAD_ID";
        public static final String COLUMN_ENTITLEMENT_ID = "ENTITLEMENT_ID";
        public static final String COLUMN_STATUS = "STATUS";
        public static final String COLUMN_DATE_CREATED = "DATE_CREATED";
        public static final String COLUMN_PACKAGE_NAME = "PACKAGE_NAME";
        public static final String COLUMN_PACKAGE_VERSION_NAME = "PACKAGE_VERSION_NAME";
        public static final String COLUMN_PACKAGE_VERSION_CODE = "PACKAGE_VERSION_CODE";
        public static final String COLUMN_ENCRYPTED = "ENCRYPTED";
        public static final String COLUMN_DOWNLOAD_BYTES = "DOWNLOAD_BYTES";
        public static final String COLUMN_DOWNLOAD_TOTAL_BYTES = "DOWNLOAD_TOTAL_BYTES";
        public static final String COLUMN_DOCUMENT_TYPE = "DOCUMENT_TYPE";

        /**
         * Produces product/userlibrary.
         */
        public static Uri buildUserLibraryItemsUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(Products.TABLE_NAME).appendPath(TABLE_NAME).build();
        }

        /**
         * Puts the id between the two segments, for example product/9/userlibrary.
         */
        public static Uri buildUserLibraryItemUri(long id) {
            return CONTENT_URI.buildUpon()
                    .appendPath(Products.TABLE_NAME).appendPath(String.valueOf(id)).appendPath(TABLE_NAME).build();
        }

        /**
         * Returns segment 1: for product/9/userlibrary that is "9", and for the collection URI
         * product/userlibrary it is "userlibrary".
         */
        public static String getUserLibraryItemId(Uri userLibraryItemUri) {
            return userLibraryItemUri.getPathSegments().get(1);
        }

        /**
         * Fills a UserLibraryItem from the current cursor row. Besides the missing-column
         * exception, this can throw from the enum lookups for status and document type.
         */
        public static UserLibraryItem fromCursor(Cursor cursor) {

            final UserLibraryItem userLibraryItem = new UserLibraryItem();
            userLibraryItem.setId(cursor.getLong(cursor.getColumnIndexOrThrow(_ID)));
            userLibraryItem.setUpdated(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN__UPDATED)));
            userLibraryItem.setUserId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_USER_ID)));
            userLibraryItem.setProductId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_PRODUCT_ID)));
            userLibraryItem.setEntityId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ENTITY_ID)));
            userLibraryItem.setLabel(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LABEL)));
            userLibraryItem.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FILE_PATH)));
            userLibraryItem.setStoredImage(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STORED_IMAGE)));
            userLibraryItem.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PRODUCT_IMAGE_URL)));
            userLibraryItem.setDownloadUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PRODUCT_DOWNLOAD_URL)));
            userLibraryItem.setDownloadSize(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DOWNLOAD_SIZE)));
            userLibraryItem.setDownloadId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DOWNLOAD_ID)));
            userLibraryItem.setEntitlementId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ENTITLEMENT_ID)));
            // Enum valueOf is case-sensitive and throws IllegalArgumentException for text that is
            // not a constant name, or NullPointerException if the column is NULL. The stored text
            // must therefore be exactly what toValues wrote.
            userLibraryItem.setStatus(UserLibraryItem.STATUS.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS))));
            userLibraryItem.setDateCreated(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DATE_CREATED))));
            // Booleans are stored as integers; only 1 reads as true, so 0, 2 or NULL (read as an
            // int) all give false.
            userLibraryItem.setEncrypted(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ENCRYPTED)) == 1);
            userLibraryItem.setPackageName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PACKAGE_NAME)));
            userLibraryItem.setPackageVersionCode(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PACKAGE_VERSION_CODE)));
            userLibraryItem.setPackageVersionName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PACKAGE_VERSION_NAME)));
            userLibraryItem.setDownloadBytes(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DOWNLOAD_BYTES)));
            userLibraryItem.setDownloadTotalBytes(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DOWNLOAD_TOTAL_BYTES)));
            // The document type is read as text first so that it can be checked before the enum
            // lookup.
            final String documentType = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DOCUMENT_TYPE));
            // Any casing of "html" (for example "HTML" or "Html") is mapped to the SNAP constant.
            // Every other value is passed unchanged to valueOf and must match a constant name
            // exactly. Calling equalsIgnoreCase on a NULL column throws NullPointerException.
            userLibraryItem.setDocumentType(Product.DOCUMENT_TYPE.valueOf(documentType.equalsIgnoreCase("html") ? "SNAP": documentType));
            return userLibraryItem;
        }

        /**
         * The inverse of fromCursor, except that _ID is not written, so the same values work for
         * both inserts and updates.
         */
        public static ContentValues toValues(UserLibraryItem item) {
            final ContentValues values = new ContentValues();
            values.put(COLUMN__UPDATED, item.getUpdated());
            values.put(COLUMN_USER_ID, item.getUserId());
            values.put(COLUMN_PRODUCT_ID, item.getProductId());
            values.put(COLUMN_ENTITY_ID, item.getEntityId());
            values.put(COLUMN_LABEL, item.getLabel());
            values.put(COLUMN_FILE_PATH, item.getFilePath());
            values.put(COLUMN_PRODUCT_IMAGE_URL, item.getImageUrl());
            values.put(COLUMN_STORED_IMAGE, item.getStoredImage());
            values.put(COLUMN_PRODUCT_DOWNLOAD_URL, item.getDownloadUrl());
            values.put(COLUMN_DOWNLOAD_SIZE, item.getDownloadSize());
            values.put(COLUMN_DOWNLOAD_ID, item.getDownloadId());
            values.put(COLUMN_ENTITLEMENT_ID, item.getEntitlementId());
            // Stored as the enum's toString text so that fromCursor's valueOf can turn it back
            // into the constant. getStatus must not be null.
            values.put(COLUMN_STATUS, item.getStatus().toString());
            values.put(COLUMN_DATE_CREATED, item.getDateCreated().getTime());
            // Encodes true as 1 and false as 0, matching the == 1 test in fromCursor.
            values.put(COLUMN_ENCRYPTED, (item.isEncrypted() ? 1 : 0));
            values.put(COLUMN_PACKAGE_NAME, item.getPackageName());
            values.put(COLUMN_PACKAGE_VERSION_CODE, item.getPackageVersionCode());
            values.put(COLUMN_PACKAGE_VERSION_NAME, item.getPackageVersionName());
            values.put(COLUMN_DOWNLOAD_BYTES, item.getDownloadBytes());
            values.put(COLUMN_DOWNLOAD_TOTAL_BYTES, item.getDownloadTotalBytes());
            // A row first read as "html" is written back here as the SNAP constant's text, so the
            // html mapping in fromCursor applies only to rows that have not yet been rewritten.
            values.put(COLUMN_DOCUMENT_TYPE, item.getDocumentType().toString());
            return values;
        }
    }

    /**
     * Describes tracking rows under the "tracking" path. This class only reads rows back; it has
     * no toValues.
     */
    public static abstract class Trackings implements BaseColumns {

        public static final String COLUMN__USER_ID = "_user_id";
        public static final String COLUMN__UPDATED = "_updated";
        public static final String COLUMN_CREATED_DATE = "createdDate";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_DATA = "data";
        public static final String COLUMN_META = "meta";

        /**
         * Produces tracking.
         */
        public static Uri buildTrackingUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath("tracking").build();
        }

        /**
         * Produces, for example, tracking/3.
         */
        public static Uri buildTrackingItemUri(long id) {
            return CONTENT_URI.buildUpon()
                    .appendPath("tracking").appendPath(String.valueOf(id)).build();
        }

        /**
         * Returns segment 1, for example "3" for tracking/3.
         */
        public static String getTrackingId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Reads every declared column, plus the row _ID, from the current cursor row.
         */
        public static Tracking fromCursor(Cursor cursor) {

            final Tracking tracking = new Tracking();
            tracking.setId(cursor.getLong(cursor.getColumnIndexOrThrow(_ID)));
            tracking.setUserId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN__USER_ID)));
            tracking.setUpdated(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN__UPDATED)));
            // createdDate holds epoch milliseconds in this table.
            tracking.setCreatedDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_CREATED_DATE))));
            tracking.setName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)));
            tracking.setData(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DATA)));
            tracking.setMeta(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_META)));
            return tracking;
        }
    }


    /**
     * Maps SnappBox objects to rows under the "snappbox" path.
     */
    public static abstract class Snappboxes implements BaseColumns {

        public static final String COLUMN_IDENTIFIER = "identifier";
        public static final String COLUMN_ADDRESS = "address";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_CREATED_DATE = "createdDate";

        /**
         * Produces snappbox.
         */
        public static Uri buildSnappboxUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath("snappbox").build();
        }

        /**
         * Produces, for example, snappbox/5.
         */
        public static Uri buildSnappboxItemUri(long id) {
            return CONTENT_URI.buildUpon()
                    .appendPath("snappbox").appendPath(String.valueOf(id)).build();
        }

        /**
         * Returns segment 1, for example "5" for snappbox/5.
         */
        public static String getSnappboxId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Reads the row _ID along with the four declared columns. The status column is read as an
         * integer.
         */
        public static SnappBox fromCursor(Cursor cursor) {

            final SnappBox snappBox = new SnappBox();
            snappBox.setId(cursor.getLong(cursor.getColumnIndexOrThrow(_ID)));
            snappBox.setIdentifier(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IDENTIFIER)));
            snappBox.setAddress(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ADDRESS)));
            snappBox.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_STATUS)));
            snappBox.setCreatedDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_CREATED_DATE))));
            return snappBox;
        }

        /**
         * Writes the four declared columns; _ID is left for the database to assign or keep.
         */
        public static ContentValues toValues(SnappBox snappBox) {

            final ContentValues values = new ContentValues();
            values.put(COLUMN_IDENTIFIER, snappBox.getIdentifier());
            values.put(COLUMN_ADDRESS, snappBox.getAddress());
            values.put(COLUMN_STATUS, snappBox.getStatus());
            // getCreatedDate must not be null, because getTime is called on it.
            values.put(COLUMN_CREATED_DATE, snappBox.getCreatedDate().getTime());
            return values;
        }
    }

    /**
     * Maps UserProductMeta records to rows under the "userproductmeta" path.
     */
    public static abstract class ProductsUserMetaData implements BaseColumns {
        public static final String COLUMN__USER_ID = "_user_id";
        public static final String COLUMN__UPDATED = "_updated";
        public static final String COLUMN_PRODUCT_ID = "product_id";
        public static final String COLUMN_PRODUCT_NAME = "product_name";
        public static final String COLUMN_LAST_POSITION = "last_position";

        /**
         * Produces userproductmeta.
         */
        public static Uri buildUserProductsMetaUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath("userproductmeta").build();
        }

        /**
         * Produces, for example, userproductmeta/8.
         */
        public static Uri buildUserProductsMetaItemUri(long id) {
            return CONTENT_URI.buildUpon()
                    .appendPath("userproductmeta").appendPath(String.valueOf(id)).build();
        }

        /**
         * Returns segment 1, for example "8" for userproductmeta/8.
         */
        public static String getUserProductsMetaId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * The user and product ids are read as ints here, although toValues writes the product id
         * as a long.
         */
        public static UserProductMeta fromCursor(Cursor cursor) {

            final UserProductMeta metaData = new UserProductMeta();
            metaData.setId(cursor.getLong(cursor.getColumnIndexOrThrow(_ID)));
            metaData.setUserId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN__USER_ID)));
            metaData.setUpdated(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN__UPDATED)));
            metaData.setProductId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PRODUCT_ID)));
            metaData.setProductName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PRODUCT_NAME)));
            // last_position is kept as free text and is not interpreted by this class.
            metaData.setLastPosition(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LAST_POSITION)));
            return metaData;
        }

        /**
         * Writes every column that fromCursor reads, except _ID.
         */
        public static ContentValues toValues(UserProductMeta meta) {

            final ContentValues values = new ContentValues();
            values.put(COLUMN__USER_ID, meta.getUserId());
            values.put(COLUMN__UPDATED, meta.getUpdated());
            // The cast picks the Long overload of ContentValues.put, so the product id is stored
            // as a 64-bit integer.
            values.put(COLUMN_PRODUCT_ID, (long) meta.getProductId());
            values.put(COLUMN_PRODUCT_NAME, meta.getProductName());
            values.put(COLUMN_LAST_POSITION, meta.getLastPosition());
            return values;
        }
    }

    /**
     * Maps Product objects under the "product" path. It also defines the library and listing URIs
     * that share that path prefix.
     */
    public static abstract class Products implements BaseColumns {

        /**
         * This value is also the first path segment for the UserLibraryItems URIs, so renaming it
         * changes those URIs as well.
         */
        public static final String TABLE_NAME = "product";

        public static final String COLUMN__UPDATED = "_updated";
        public static final String COLUMN_ENTITY_ID = "entity_id";
        public static final String COLUMN_NAME = "product_name";
        public static final String COLUMN_LABEL = "title";
        public static final String COLUMN_REFERENCE_CODE = "reference_code";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_DOWNLOAD_STATUS = "download_status";
        public static final String COLUMN_DOWNLOAD_SIZE = "download_size";
        public static final String COLUMN_STORED_IMAGE = "stored_image";
        public static final String COLUMN_PRODUCT_IMAGE_URL = "product_image_url";
        public static final String COLUMN_PRODUCT_DOWNLOAD_URL = "product_download_url";
        public static final String COLUMN_DOCUMENT_TYPE = "document_type";
        public static final String COLUMN_ASSET_TYPE = "asset_type";
        public static final String COLUMN_AUTHORS = "authors";
        public static final String COLUMN_PUBLISHER = "publisher";
        public static final String COLUMN_LANGUAGE = "language";
        public static final String COLUMN_EDITION = "edition";
        public static final String COLUMN_PRINT_LENGTH = "print_length";
        public static final String COLUMN_CATEGORY = "category";
        public static final String COLUMN_LAST_MODIFIED = "last_modified";
        public static final String COLUMN_ARCHIVED = "archived";
        public static final String COLUMN_CAN_PRINT = "can_print";
        public static final String COLUMN_MAX_PRINT_PERCENT = "max_print_percent";
        public static final String COLUMN_LICENSE_DAYS = "license_days";

        public static final String COLUMN_ISBN = "ISBN";
        public static final String COLUMN_ETAG = "etag";
        public static final String COLUMN_CONTENT_ID = "contentId";
        public static final String COLUMN_RETURNED = "returned";
        public static final String COLUMN_RETURN_DATE = "return_date";
        public static final String COLUMN_EXPIRY_DATE = "expiry_date";

        /**
         * Orders rows by the title column in ascending order, qualified with the "products"
         * prefix; the query it is used in must expose that name for the order clause to resolve.
         */
        public static final String DEFAULT_LIBRARY_SORT_ORDER = "products." + COLUMN_LABEL + " ASC";

        /**
         * Produces product.
         */
        public static Uri buildProductsUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).build();
        }

        /**
         * Produces, for example, product/7.
         */
        public static Uri buildProductUri(long id) {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).appendPath(String.valueOf(id)).build();
        }

        /**
         * Returns segment 1: "7" for product/7, and for product/library or product/my_reading it
         * returns "library" or "my_reading".
         */
        public static String getProductId(Uri productUri) {
            return productUri.getPathSegments().get(1);
        }

        /**
         * Produces product/library.
         */
        public static Uri buildLibraryProductsUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).appendPath("library").build();
        }

        /**
         * Produces, for example, product/7/library, placing the id before the library segment.
         */
        public static Uri buildLibraryProductUri(long id) {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).appendPath(String.valueOf(id)).appendPath("library").build();
        }

        /**
         * Produces product/my_reading.
         */
        public static Uri buildListingReadingProductsUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).appendPath("my_reading").build();
        }

        /**
         * Produces product/my_entitled.
         */
        public static Uri buildListingEntitledProductsUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).appendPath("my_entitled").build();
        }

        /**
         * Builds a Product from the current cursor row. Unlike the other classes, its dates are
         * parsed from ISO-8601 text, and a failed parse gives a null date instead of an exception.
         */
        public static Product fromCursor(Cursor cursor) {

            final Product product = new Product();
            product.setId(cursor.getLong(cursor.getColumnIndexOrThrow(_ID)));
            product.setUpdated(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN__UPDATED)));
            product.setEntityId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ENTITY_ID)));
            product.setName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)));
            product.setLabel(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LABEL)));
            product.setReferenceCode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REFERENCE_CODE)));
            product.setProductDescription(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION)));
            product.setProductDownloadStatus(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DOWNLOAD_STATUS)));
            product.setProductDownloadSize(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DOWNLOAD_SIZE)));
            product.setStoredImage(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STORED_IMAGE)));
            product.setProductImageURL(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PRODUCT_IMAGE_URL)));
            product.setProductDownloadURL(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PRODUCT_DOWNLOAD_URL)));
            // Read as text first so that legacy "html" values can be mapped before the enum
            // lookup.
            final String documentType = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DOCUMENT_TYPE));
            // Uses the same mapping as UserLibraryItems: any casing of "html" becomes SNAP, and
            // other text must match a constant name exactly. A NULL column throws
            // NullPointerException.
            product.setDocumentType(Product.DOCUMENT_TYPE.valueOf(documentType.equalsIgnoreCase("html") ? "SNAP": documentType));
            product.setAssetType(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ASSET_TYPE)));
            product.setAuthors(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_AUTHORS)));
            product.setPublisher(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PUBLISHER)));
            product.setLanguage(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LANGUAGE)));
            product.setEdition(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EDITION)));
            product.setPrintLength(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PRINT_LENGTH)));
            product.setCategory(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CATEGORY)));
            // stringToDate returns null for an empty column or an unparseable one, so
            // getLastModified can be null after a read.
            product.setLastModified(stringToDate(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LAST_MODIFIED))));
            // Stored as an integer flag; only 1 reads as true.
            product.setArchived(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ARCHIVED)) == 1);
            product.setCanPrint(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CAN_PRINT)) == 1);
            // Read as a double, so a fractional percentage survives the round trip through
            // toValues.
            product.setMaxPrintPercent(cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_MAX_PRINT_PERCENT)));
            product.setLicenseDays(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_LICENSE_DAYS)));

            product.setISBN(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ISBN)));
            product.setETag(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ETAG)));
            product.setContentId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CONTENT_ID)));
            product.setReturned(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_RETURNED)) == 1);
            // Both the return date and the expiry date are optional in the same way as
            // last_modified: unreadable or empty text becomes null.
            product.setReturnDate(stringToDate(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RETURN_DATE))));
            product.setExpiryDate(stringToDate(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EXPIRY_DATE))));
            return product;
        }

        /**
         * Writes every column that fromCursor reads, except _ID. Dates go through dateToString, so
         * null dates become NULL columns instead of throwing.
         */
        public static ContentValues toValues(Product product) {

            final ContentValues values = new ContentValues();
            values.put(COLUMN__UPDATED, product.getUpdated());
            values.put(COLUMN_ENTITY_ID, product.getEntityId());
            values.put(COLUMN_NAME, product.getName());
            values.put(COLUMN_LABEL, product.getLabel());
            values.put(COLUMN_REFERENCE_CODE, product.getReferenceCode());
            values.put(COLUMN_DESCRIPTION, product.getProductDescription());
            values.put(COLUMN_DOWNLOAD_STATUS, product.getProductDownloadStatus());
            values.put(COLUMN_DOWNLOAD_SIZE, product.getProductDownloadSize());
            values.put(COLUMN_STORED_IMAGE, product.getStoredImage());
            values.put(COLUMN_PRODUCT_IMAGE_URL, product.getProductImageURL());
            values.put(COLUMN_PRODUCT_DOWNLOAD_URL, product.getProductDownloadURL());
            // getDocumentType must not be null, because toString is called on it directly.
            values.put(COLUMN_DOCUMENT_TYPE, product.getDocumentType().toString());
            values.put(COLUMN_ASSET_TYPE, product.getAssetType());
            values.put(COLUMN_AUTHORS, product.getAuthors());
            values.put(COLUMN_PUBLISHER, product.getPublisher());
            values.put(COLUMN_LANGUAGE, product.getLanguage());
            values.put(COLUMN_EDITION, product.getEdition());
            values.put(COLUMN_PRINT_LENGTH, product.getPrintLength());
            values.put(COLUMN_CATEGORY, product.getCategory());
            // The text is written in the same ISO-8601 format that fromCursor parses back with
            // stringToDate.
            values.put(COLUMN_LAST_MODIFIED, dateToString(product.getLastModified()));
            // Written as 1 or 0, matching the == 1 test in fromCursor.
            values.put(COLUMN_ARCHIVED, product.isArchived() ? 1 : 0);
            values.put(COLUMN_CAN_PRINT, product.isCanPrint() ? 1 : 0);
            values.put(COLUMN_MAX_PRINT_PERCENT, product.getMaxPrintPercent());
            values.put(COLUMN_LICENSE_DAYS, product.getLicenseDays());

            values.put(COLUMN_ISBN, product.getISBN());
            values.put(COLUMN_ETAG, product.getETag());
            values.put(COLUMN_CONTENT_ID, product.getContentId());
            // Here a Boolean is put rather than 1 or 0; fromCursor reads the column back with
            // getInt(...) == 1.
            values.put(COLUMN_RETURNED, product.isReturned());
            // Null return and expiry dates are written as SQL NULL through dateToString.
            values.put(COLUMN_RETURN_DATE, dateToString(product.getReturnDate()));
            values.put(COLUMN_EXPIRY_DATE, dateToString(product.getExpiryDate()));
            return values;
        }

        /**
         * @return The default ordering of the library view
         */
        public static String getDefaultLibrarySortOrder() {
            // The switch depends on the application's reader type. Every listed case and the
            // default fall through to the same order, so the result is currently always
            // DEFAULT_LIBRARY_SORT_ORDER.
            switch (LannelorApplication.READER_TYPE) {
                case NEWSTAND:
                case BOOK:
                case APP:
                default:
                    return DEFAULT_LIBRARY_SORT_ORDER;
            }
        }

    }

    /**
     * Maps Pagination records to rows under the "paginations" path.
     */
    public static abstract class Paginations implements BaseColumns {

        public static final String COLUMN_ASSET_ID = "assetId";
        public static final String COLUMN_PAGE_COUNT = "pageCount";
        public static final String COLUMN_CHAPTER = "chapter";
        public static final String COLUMN_DISPLAY_SIZE = "displaySize";
        public static final String COLUMN_FONT_SIZE = "fontSize";

        /**
         * Produces paginations.
         */
        public static Uri buildPaginationUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath("paginations").build();
        }

        /**
         * Produces, for example, paginations/4.
         */
        public static Uri buildPaginationItemUri(long id) {
            return CONTENT_URI.buildUpon()
                    .appendPath("paginations").appendPath(String.valueOf(id)).build();
        }

        /**
         * Returns segment 1, for example "4" for paginations/4.
         */
        public static String getPaginationId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Reads the row _ID and the five declared columns from the current cursor row.
         */
        public static Pagination fromCursor(Cursor cursor) {

            final Pagination pagination = new Pagination();
            // The _ID is read as an int here, where most other classes read it as a long.
            pagination.setId(cursor.getInt(cursor.getColumnIndexOrThrow(_ID)));
            pagination.setAssetId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ASSET_ID)));
            pagination.setPageCount(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PAGE_COUNT)));
            pagination.setChapter(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CHAPTER)));
            pagination.setDisplaySize(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DISPLAY_SIZE)));
            pagination.setFontSize(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_FONT_SIZE)));
            return pagination;
        }

        /**
         * Writes the five declared columns; _ID is not included.
         */
        public static ContentValues toValues(Pagination pagination) {

            final ContentValues values = new ContentValues();
            values.put(COLUMN_ASSET_ID, pagination.getAssetId());
            values.put(COLUMN_PAGE_COUNT, pagination.getPageCount());
            values.put(COLUMN_CHAPTER, pagination.getChapter());
            values.put(COLUMN_DISPLAY_SIZE, pagination.getDisplaySize());
            values.put(COLUMN_FONT_SIZE, pagination.getFontSize());
            return values;
        }
    }

    /**
     * Maps Note objects under the "notes" path, with a separate "changed" sub-path for change
     * queries.
     */
    public static abstract class Notes implements BaseColumns {

        public static final String TABLE_NAME = "notes";

        public static final String COLUMN__UPDATED = "_updated";
        /**
         * Named "id" and distinct from BaseColumns._ID ("_id"); it holds the note's string guid,
         * while _ID is the local row number.
         */
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_CONTENT = "content";
        public static final String COLUMN_NOTE_TYPE = "note_type";
        public static final String COLUMN_HIGHLIGHT_ID = "highlight_id";
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_VERSION = "version";
        public static final String COLUMN_CREATED_DATE = "createdDate";
        public static final String COLUMN_UPDATED_DATE = "updatedDate";

        /**
         * Produces notes.
         */
        public static Uri buildNoteUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).build();
        }

        /**
         * Produces notes/changed.
         */
        public static Uri buildNoteChangedUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).appendPath("changed").build();
        }

        /**
         * Takes the row id as a string, for example notes/abc.
         */
        public static Uri buildNoteItemUri(String row_id) {
            return CONTENT_URI
                    .buildUpon()
                    .appendPath(TABLE_NAME)
                    .appendPath(row_id).build();
        }

        /**
         * Produces, for example, notes/changed/abc.
         */
        public static Uri buildNoteItemChangedUri(String row_id) {
            return CONTENT_URI
                    .buildUpon()
                    .appendPath(TABLE_NAME)
                    .appendPath("changed")
                    .appendPath(row_id).build();
        }

        /**
         * Takes the last segment, so item and changed-item URIs both work: notes/abc and
         * notes/changed/abc give "abc". A URI with fewer than two segments gives null, and
         * notes/changed gives "changed".
         */
        public static String getNoteId(Uri categoryUri) {
            final int pathSegmentsCount = categoryUri.getPathSegments().size();
            if (pathSegmentsCount < 2) {
                return null;
            }
            return categoryUri.getPathSegments().get(pathSegmentsCount - 1);
        }

        /**
         * Reads segment 2 by fixed position: for notes/changed/abc it returns "abc". A URI with
         * fewer than three segments throws IndexOutOfBoundsException.
         */
        public static String getHighlightId(Uri highlightUri) {
            return highlightUri.getPathSegments().get(2);
        }

        /**
         * Reads both the row _ID and the guid column, so the note keeps its local and remote
         * identities separate.
         */
        public static Note fromCursor(Cursor cursor) {

            final Note note = new Note();
            note.setId(cursor.getLong(cursor.getColumnIndexOrThrow(_ID)));
            note.setGuid(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ID)));
            note.setUpdated(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN__UPDATED)));
            note.setContent(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CONTENT)));
            // The note type and the highlight link are kept as plain strings without validation.
            note.setNoteType(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NOTE_TYPE)));
            note.setHighlightId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_HIGHLIGHT_ID)));
            note.setUserId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_ID)));
            // The version is read as an int, and toValues widens it to a long when writing.
            note.setVersion(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_VERSION)));
            note.setCreatedDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_CREATED_DATE))));
            note.setUpdatedDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_UPDATED_DATE))));
            return note;
        }

        /**
         * Writes every column that fromCursor reads, except _ID.
         */
        public static ContentValues toValues(Note note) {

            final ContentValues values = new ContentValues();
            values.put(COLUMN__UPDATED, note.getUpdated());
            values.put(COLUMN_ID, note.getGuid());
            values.put(COLUMN_CONTENT, note.getContent());
            values.put(COLUMN_NOTE_TYPE, note.getNoteType());
            values.put(COLUMN_HIGHLIGHT_ID, note.getHighlightId());
            values.put(COLUMN_USER_ID, note.getUserId());
            // The cast selects the Long overload of ContentValues.put.
            values.put(COLUMN_VERSION, (long) note.getVersion());
            // Both the created and the updated date must be non-null, because getTime is called on
            // each.
            values.put(COLUMN_CREATED_DATE, note.getCreatedDate().getTime());
            values.put(COLUMN_UPDATED_DATE, note.getUpdatedDate().getTime());
            return values;
        }
    }


    /**
     * Maps Location records to rows under the "locations" path.
     */
    public static abstract class Locations implements BaseColumns {

        public static final String COLUMN__UPDATED = "_updated";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_TEXT = "text";
        public static final String COLUMN_PRETEXT = "preText";
        public static final String COLUMN_POSTTEXT = "postText";
        /**
         * The column name is spelled "position" even though the constant is COLUMN_POSTION; refer
         * to the constant as it is spelled.
         */
        public static final String COLUMN_POSTION = "position";
        public static final String COLUMN_PAGE = "page";
        public static final String COLUMN_CHAPTER = "chapter";
        public static final String COLUMN_CFI = "cfi";
        public static final String COLUMN_FILE = "file";
        public static final String COLUMN_START = "start";
        public static final String COLUMN_END = "end";

        /**
         * Produces locations.
         */
        public static Uri buildLocationUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath("locations").build();
        }

        /**
         * Produces, for example, locations/6.
         */
        public static Uri buildLocationItemUri(long id) {
            return CONTENT_URI.buildUpon()
                    .appendPath("locations").appendPath(String.valueOf(id)).build();
        }

        /**
         * Returns segment 1, for example "6" for locations/6.
         */
        public static String getLocationId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Reads the row _ID, the guid from "id" and the text and position columns from the current
         * cursor row.
         */
        public static Location fromCursor(Cursor cursor) {

            final Location location = new Location();
            location.setId(cursor.getLong(cursor.getColumnIndexOrThrow(_ID)));
            location.setGuid(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ID)));
            location.setText(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TEXT)));
            location.setPreText(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PRETEXT)));
            location.setPostText(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_POSTTEXT)));
            location.setPosition(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_POSTION)));
            location.setPage(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PAGE)));
            location.setChapter(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHAPTER)));
            location.setCfi(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CFI)));
            location.setFile(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FILE)));
            // start and end are read as ints and are not checked against each other.
            location.setStart(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_START)));
            location.setEnd(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_END)));
            return location;
        }

        /**
         * Writes the guid and position columns, along with the _updated value.
         */
        public static ContentValues toValues(Location location) {

            final ContentValues values = new ContentValues();
            values.put(COLUMN__UPDATED, location.getUpdated());
            values.put(COLUMN_ID, location.getGuid());
            values.put(COLUMN_TEXT, location.getText());
            values.put(COLUMN_PRETEXT, location.getPreText());
            values.put(COLUMN_POSTTEXT, location.getPostText());
            values.put(COLUMN_POSTION, location.getPosition());
            values.put(COLUMN_PAGE, location.getPage());
            values.put(COLUMN_CHAPTER, location.getChapter());
            values.put(COLUMN_CFI, location.getCfi());
            values.put(COLUMN_FILE, location.getFile());
            values.put(COLUMN_START, location.getStart());
            values.put(COLUMN_END, location.getEnd());
            return values;
        }
    }

    /**
     * Maps LicenceKey objects to rows under the "licencekey" path.
     */
    public static abstract class LicenceKeys implements BaseColumns {

        public static final String COLUMN_USER_ID = "USER_ID";
        public static final String COLUMN_ENTITY_ID = "ENTITY_ID";
        public static final String COLUMN_LICENCE_KEY = "LICENCE_KEY";
        public static final String COLUMN_EXPIRES = "EXPIRES";

        /**
         * Produces licencekey.
         */
        public static Uri buildLicenceKeysUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath("licencekey").build();
        }

        /**
         * Produces, for example, licencekey/2.
         */
        public static Uri buildLicenceKeysItemUri(long id) {
            return CONTENT_URI.buildUpon()
                    .appendPath("licencekey").appendPath(String.valueOf(id)).build();
        }

        /**
         * Returns segment 1, for example "2" for licencekey/2.
         */
        public static String getLicenceKeyId(Uri licenceKeyUri) {
            return licenceKeyUri.getPathSegments().get(1);
        }

        /**
         * Reads the _ID and the four declared columns; the _ID is read as an int.
         */
        public static LicenceKey fromCursor(Cursor cursor) {

            final LicenceKey licenceKey = new LicenceKey();
            licenceKey.setId(cursor.getInt(cursor.getColumnIndexOrThrow(_ID)));
            licenceKey.setUserId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_USER_ID)));
            licenceKey.setEntityId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ENTITY_ID)));
            licenceKey.setLicenceKey(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LICENCE_KEY)));
            // EXPIRES holds epoch milliseconds.
            licenceKey.setExpires(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_EXPIRES))));
            return licenceKey;
        }

        /**
         * The key text is stored as given. getExpires must not be null, because getTime is called
         * on it.
         */
        public static ContentValues toValues(LicenceKey licenceKey) {
            final ContentValues values = new ContentValues();
            values.put(COLUMN_USER_ID, licenceKey.getUserId());
            values.put(COLUMN_ENTITY_ID, licenceKey.getEntityId());
            values.put(COLUMN_LICENCE_KEY, licenceKey.getLicenceKey());
            values.put(COLUMN_EXPIRES, licenceKey.getExpires().getTime());
            return values;
        }
    }

    /**
     * Maps Highlight objects under the "highlights" path, including change and location sub-paths.
     */
    public static abstract class Highlights implements BaseColumns {

        public static final String TABLE_NAME = "highlights";
        /**
         * Appended after "highlights" to form the highlight-location URI; it is not used as a
         * first path segment here.
         */
        public static final String TABLE_LOCATIONS_NAME = "locations";

        /**
         * Differs from COLUMN_USER_ID below: "_user_id" is read into ownerId as an int, while
         * "user_id" is read into userId as a string.
         */
        public static final String COLUMN__USER_ID = "_user_id";
        public static final String COLUMN__UPDATED = "_updated";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_COLOR = "color";
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_USER_NAME = "user_name";
        public static final String COLUMN_ASSET_ID = "asset_id";
        public static final String COLUMN_IMAGE_URL = "image_url";
        public static final String COLUMN_LOCATION_ID = "location_id";
        public static final String COLUMN_VERSION = "version";
        public static final String COLUMN_DELETED = "deleted";
        public static final String COLUMN_MODIFIED = "modified";
        public static final String COLUMN_CREATED_DATE = "createdDate";
        public static final String COLUMN_UPDATED_DATE = "updatedDate";

        /**
         * Produces highlights.
         */
        public static Uri buildHighlightUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).build();
        }

        /**
         * Produces, for example, highlights/12.
         */
        public static Uri buildHighlightItemUri(long id) {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).appendPath(String.valueOf(id)).build();
        }

        /**
         * Produces highlights/changed.
         */
        public static Uri buildHighlightChangedUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).appendPath("changed").build();
        }

        /**
         * Produces, for example, highlights/changed/g1.
         */
        public static Uri buildHighlightItemChangedUri(String row_id) {
            return CONTENT_URI
                    .buildUpon()
                    .appendPath(TABLE_NAME)
                    .appendPath("changed")
                    .appendPath(row_id).build();
        }

        /**
         * Produces highlights/locations.
         */
        public static Uri buildHighlightLocationUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).appendPath(TABLE_LOCATIONS_NAME).build();
        }

        /**
         * Takes the last segment, so highlights/12 gives "12" and highlights/changed/g1 gives
         * "g1". A URI with fewer than two segments gives null.
         */
        public static String getHighlightId(Uri highlightUri) {
            final int pathSegmentsCount = highlightUri.getPathSegments().size();
            if (pathSegmentsCount < 2) {
                return null;
            }
            return highlightUri.getPathSegments().get(pathSegmentsCount - 1);
        }

        /**
         * Returns segment 1 by fixed position; for highlights/locations that is "locations".
         */
        public static String getHighlightLocationId(Uri highlightUri) {
            return highlightUri.getPathSegments().get(1);
        }

        /**
         * Fills a Highlight from the current cursor row, keeping the local _ID, the owner id and
         * the string guid apart.
         */
        public static Highlight fromCursor(Cursor cursor) {

            final Highlight highlight = new Highlight();
            highlight.setId(cursor.getLong(cursor.getColumnIndexOrThrow(_ID)));
            highlight.setOwnerId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN__USER_ID)));
            highlight.setGuid(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ID)));
            highlight.setUpdated(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN__UPDATED)));
            highlight.setColor(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COLOR)));
            highlight.setUserId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_ID)));
            highlight.setUserName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_NAME)));
            highlight.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IMAGE_URL)));
            highlight.setAssetId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ASSET_ID)));
            highlight.setLocationId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LOCATION_ID)));
            // The version is read as a long, unlike Notes, which reads it as an int.
            highlight.setVersion(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_VERSION)));
            // The deleted and modified flags are integers; only 1 reads as true.
            highlight.setDeleted(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DELETED)) == 1);
            highlight.setModified(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_MODIFIED)) == 1);
            highlight.setCreatedDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_CREATED_DATE))));
            highlight.setUpdatedDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_UPDATED_DATE))));
            return highlight;
        }

        /**
         * Writes every column that fromCursor reads, except _ID, with the flags stored as 1 or 0
         * and the dates as milliseconds.
         */
        public static ContentValues toValues(Highlight highlight) {

            final ContentValues values = new ContentValues();
            values.put(COLUMN__USER_ID, highlight.getOwnerId());
            values.put(COLUMN__UPDATED, highlight.getUpdated());
            values.put(COLUMN_ID, highlight.getGuid());
            values.put(COLUMN_COLOR, highlight.getColor());
            values.put(COLUMN_USER_ID, highlight.getUserId());
            values.put(COLUMN_USER_NAME, highlight.getUserName());
            values.put(COLUMN_IMAGE_URL, highlight.getImageUrl());
            values.put(COLUMN_ASSET_ID, highlight.getAssetId());
            values.put(COLUMN_LOCATION_ID, highlight.getLocationId());
            values.put(COLUMN_VERSION, highlight.getVersion());
            values.put(COLUMN_DELETED, highlight.isDeleted() ? 1 : 0);
            values.put(COLUMN_MODIFIED, highlight.isModified() ? 1 : 0);
            // Both dates must be non-null, because getTime is called on each.
            values.put(COLUMN_CREATED_DATE, highlight.getCreatedDate().getTime());
            values.put(COLUMN_UPDATED_DATE, highlight.getUpdatedDate().getTime());
            return values;
        }
    }

    /**
     * Builds URIs for the "filter" path. It has no columns and no row mapping.
     */
    public static abstract class Filter {

        public static final String FILTER = "filter";

        public static Uri buildFilterUri() {
            return CONTENT_URI.buildUpon().appendPath(FILTER).build();
        }

        /**
         * Uri.Builder.appendPath encodes the term, so a term containing "/" or spaces stays a
         * single encoded path segment.
         */
        public static Uri buildFilterTermUri(String filterTerm) {
            return CONTENT_URI.buildUpon().appendPath(FILTER).appendPath(filterTerm).build();
        }
    }

    /**
     * Maps Entitlement objects to rows under the "entitlements" path.
     */
    public static abstract class Entitlements implements BaseColumns {

        public static final String TABLE_NAME = "entitlements";

        public static final String COLUMN__UPDATED = "_updated";
        public static final String COLUMN_USER_ID = "USER_ID";
        public static final String COLUMN_PRODUCT_NAME = "PRODUCT_NAME";
        public static final String COLUMN_ENTITY_ID = "ENTITY_ID";
        public static final String COLUMN_DATE_CREATED = "DATE_CREATED";

        /**
         * Produces entitlements.
         */
        public static Uri buildEntitlementsUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).build();
        }

        /**
         * Produces, for example, entitlements/3.
         */
        public static Uri buildEntitlementUri(long id) {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).appendPath(String.valueOf(id)).build();
        }

        /**
         * Returns segment 1, for example "3" for entitlements/3.
         */
        public static String getEntitlementId(Uri entitlementUri) {
            return entitlementUri.getPathSegments().get(1);
        }

        /**
         * Reads the _ID, the _updated value and the four declared columns from the current cursor
         * row.
         */
        public static Entitlement fromCursor(Cursor cursor) {

            final Entitlement entitlement = new Entitlement();
            entitlement.setId(cursor.getLong(cursor.getColumnIndexOrThrow(_ID)));
            entitlement.setUpdated(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN__UPDATED)));
            entitlement.setUserId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_USER_ID)));
            entitlement.setProductName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PRODUCT_NAME)));
            entitlement.setEntityId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ENTITY_ID)));
            // DATE_CREATED holds epoch milliseconds.
            entitlement.setDateCreated(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DATE_CREATED))));
            return entitlement;
        }

        /**
         * Writes every column that fromCursor reads, except _ID. getDateCreated must not be null.
         */
        public static ContentValues toValues(Entitlement entitlement) {

            final ContentValues values = new ContentValues();
            values.put(COLUMN__UPDATED, entitlement.getUpdated());
            values.put(COLUMN_USER_ID, entitlement.getUserId());
            values.put(COLUMN_PRODUCT_NAME, entitlement.getProductName());
            values.put(COLUMN_ENTITY_ID, entitlement.getEntityId());
            values.put(COLUMN_DATE_CREATED, entitlement.getDateCreated().getTime());
            return values;
        }
    }

    /**
     * Maps Category objects to rows under the "categories" path.
     */
    public static abstract class Categories implements BaseColumns {

        public static final String TABLE_NAME = "categories";

        public static final String COLUMN_LABEL = "label";
        public static final String COLUMN_NAME = "name";

        /**
         * Three fixed categories with ids 1, 2 and 3, shared as static instances by every caller.
         */
        public static final Category CATEGORY_EBOOKS = new Category(1L, "Ebooks", "ebooks");
        public static final Category CATEGORY_LIBRARY = new Category(2L, "Library", "library");
        public static final Category CATEGORY_RESOURCES = new Category(3L, "Resources", "resources");

        /**
         * Produces categories.
         */
        public static Uri buildCategoryUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).build();
        }

        /**
         * Produces, for example, categories/2.
         */
        public static Uri buildCategoryItemUri(long id) {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).appendPath(String.valueOf(id)).build();
        }

        /**
         * Uses a separate "productcategory" first segment, for example productcategory/5, rather
         * than the categories path.
         */
        public static Uri buildProductCategoryItemUri(long id) {
            return CONTENT_URI.buildUpon()
                    .appendPath("productcategory").appendPath(String.valueOf(id)).build();
        }

        /**
         * Returns segment 1, for example "2" for categories/2 or "5" for productcategory/5.
         */
        public static String getCategoryId(Uri categoryUri) {
            return categoryUri.getPathSegments().get(1);
        }

        /**
         * Reads the _ID, label and name from the current cursor row.
         */
        public static Category fromCursor(Cursor cursor) {
            final Category category = new Category();
            category.setId(cursor.getLong(cursor.getColumnIndexOrThrow(_ID)));
            category.setLabel(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LABEL)));
            category.setName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)));
            return category;
        }

        /**
         * Writes only label and name, so inserting these values leaves the id to the database.
         */
        public static ContentValues toValues(Category category) {
            final ContentValues values = new ContentValues();
            values.put(COLUMN_LABEL, category.getLabel());
            values.put(COLUMN_NAME, category.getName());
            return values;
        }
    }

    /**
     * Maps Bookmark objects under the "bookmarks" path, with a "changed" sub-path like Notes and
     * Highlights.
     */
    public static abstract class Bookmarks implements BaseColumns {

        public static final String TABLE_NAME = "bookmarks";

        /**
         * Like Highlights, "_user_id" is read into ownerId as an int, while "USER_ID" is read into
         * userId as a string.
         */
        public static final String COLUMN__USER_ID = "_user_id";
        public static final String COLUMN__UPDATED = "_updated";
        public static final String COLUMN_ID = "ID";
        public static final String COLUMN_LABEL = "label";
        public static final String COLUMN_ASSET_ID = "ASSET_ID";
        public static final String COLUMN_USER_ID = "USER_ID";
        public static final String COLUMN_PAGE = "PAGE";
        public static final String COLUMN_POSITION = "position";
        public static final String COLUMN_FILE = "FILE";
        public static final String COLUMN_CHAPTER = "CHAPTER";
        public static final String COLUMN_VERSION = "VERSION";
        public static final String COLUMN_LOCATION_ID = "location_id";
        public static final String COLUMN_MODIFIED = "modified";
        public static final String COLUMN_DELETED = "deleted";
        public static final String COLUMN_CREATED_DATE = "CREATED_DATE";
        public static final String COLUMN_UPDATED_DATE = "UPDATED_DATE";

        /**
         * Produces bookmarks.
         */
        public static Uri buildBookmarksUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).build();
        }

        /**
         * Produces bookmarks/changed.
         */
        public static Uri buildBookmarkChangedUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).appendPath("changed").build();
        }

        /**
         * Produces, for example, bookmarks/changed/g1.
         */
        public static Uri buildBookmarkItemChangedUri(String row_id) {
            return CONTENT_URI
                    .buildUpon()
                    .appendPath(TABLE_NAME)
                    .appendPath("changed")
                    .appendPath(row_id).build();
        }

        /**
         * Produces, for example, bookmarks/15.
         */
        public static Uri buildBookmarksItemUri(long id) {
            return CONTENT_URI.buildUpon()
                    .appendPath(TABLE_NAME).appendPath(String.valueOf(id)).build();
        }

        /**
         * Takes the last segment: bookmarks/15 gives "15" and bookmarks/changed/g1 gives "g1". A
         * URI with fewer than two segments gives null.
         */
        public static String getBookmarkId(Uri bookmarkUri) {
            final int pathSegmentsCount = bookmarkUri.getPathSegments().size();
            if (pathSegmentsCount < 2) {
                return null;
            }
            return bookmarkUri.getPathSegments().get(pathSegmentsCount - 1);
        }

        /**
         * Takes segment 1 by fixed position: bookmarks/15 gives "15", but bookmarks/changed/g1
         * gives "changed".
         */
        public static String getBookmarksId(Uri bookmarkUri) {
            return bookmarkUri.getPathSegments().get(1);
        }

        /**
         * Unlike the other fromCursor methods, this one never throws. Any failure is logged, and
         * the Bookmark is returned with only the fields set before the failing column.
         */
        public static Bookmark fromCursor(Cursor cursor) {

            final Bookmark bookmark = new Bookmark();
            // Setters run in order, so a missing or unreadable column leaves that field and every
            // later field at the Bookmark's defaults.
            try {
                bookmark.setId(cursor.getLong(cursor.getColumnIndexOrThrow(_ID)));
                bookmark.setUpdated(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN__UPDATED)));
                bookmark.setGuid(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ID)));
                bookmark.setLabel(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LABEL)));
                bookmark.setOwnerId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN__USER_ID)));
                bookmark.setPosition(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_POSITION)));
                bookmark.setPage(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PAGE)));
                bookmark.setChapter(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHAPTER)));
                bookmark.setFile(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FILE)));
                bookmark.setAssetId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ASSET_ID)));
                bookmark.setUserId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_ID)));
                bookmark.setVersion(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_VERSION)));
                bookmark.setModified(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_MODIFIED)) == 1);
                bookmark.setDeleted(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DELETED)) == 1);
                bookmark.setCreatedDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_CREATED_DATE))));
                bookmark.setUpdatedDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_UPDATED_DATE))));
                if (cursor.getColumnIndexOrThrow(COLUMN_LOCATION_ID) >= 0) {
                    bookmark.setLocationId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LOCATION_ID)));
                }
            } catch (IllegalArgumentException e) {
                // A missing column from getColumnIndexOrThrow lands here; the exception is logged
                // as a warning and reading stops.
                Timber.w(e);
            } catch (Exception e) {
                // Any other failure while reading is also logged, and the partly filled bookmark
                // is still returned.
                Timber.w(e);
            }
            return bookmark;
        }

        /**
         * Writes every column that fromCursor reads, except _ID. Flags are stored as 1 or 0 and
         * dates as milliseconds.
         */
        public static ContentValues toValues(Bookmark bookmark) {

            final ContentValues values = new ContentValues();
            values.put(COLUMN__USER_ID, bookmark.getOwnerId());
            values.put(COLUMN__UPDATED, bookmark.getUpdated());
            values.put(COLUMN_ID, bookmark.getGuid());
            values.put(COLUMN_LABEL, bookmark.getLabel());
            values.put(COLUMN_ASSET_ID, bookmark.getAssetId());
            values.put(COLUMN_USER_ID, bookmark.getUserId());
            values.put(COLUMN_PAGE, bookmark.getPage());
            values.put(COLUMN_VERSION, bookmark.getVersion());
            values.put(COLUMN_FILE, bookmark.getFile());
            values.put(COLUMN_CHAPTER, bookmark.getChapter());
            values.put(COLUMN_DELETED, bookmark.isDeleted() ? 1 : 0);
            values.put(COLUMN_MODIFIED, bookmark.isModified() ? 1 : 0);
            values.put(COLUMN_POSITION, bookmark.getPosition());
            values.put(COLUMN_CREATED_DATE, bookmark.getCreatedDate().getTime());
            values.put(COLUMN_UPDATED_DATE, bookmark.getUpdatedDate().getTime());
            // The location id may be null, in which case the column is written as NULL.
            values.put(COLUMN_LOCATION_ID, bookmark.getLocationId());
            return values;
        }
    }

    /**
     * Maps ApplicationChecksum records to rows under the "checksums" path: a user id, an _updated
     * value and fifteen text columns.
     */
    public static abstract class ApplicationCheckSums implements BaseColumns {

        public static final String COLUMN_USER_ID = "USER_ID";
        public static final String COLUMN__UPDATED = "_updated";
        public static final String COLUMN_CHECK_1 = "CHECK_1";
        public static final String COLUMN_CHECK_2 = "CHECK_2";
        public static final String COLUMN_CHECK_3 = "CHECK_3";
        public static final String COLUMN_CHECK_4 = "CHECK_4";
        public static final String COLUMN_CHECK_5 = "CHECK_5";
        public static final String COLUMN_CHECK_6 = "CHECK_6";
        public static final String COLUMN_CHECK_7 = "CHECK_7";
        public static final String COLUMN_CHECK_8 = "CHECK_8";
        public static final String COLUMN_CHECK_9 = "CHECK_9";
        public static final String COLUMN_CHECK_10 = "CHECK_10";
        public static final String COLUMN_CHECK_11 = "CHECK_11";
        public static final String COLUMN_CHECK_12 = "CHECK_12";
        public static final String COLUMN_CHECK_13 = "CHECK_13";
        public static final String COLUMN_CHECK_14 = "CHECK_14";
        public static final String COLUMN_CHECK_15 = "CHECK_15";


        /**
         * Produces checksums.
         */
        public static Uri buildChecksumsUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath("checksums").build();
        }

        /**
         * Takes an int id rather than a long, for example checksums/1.
         */
        public static Uri buildChecksumUri(int id) {
            return CONTENT_URI.buildUpon()
                    .appendPath("checksums").appendPath(String.valueOf(id)).build();
        }

        /**
         * Returns segment 1, for example "1" for checksums/1.
         */
        public static String getUserId(Uri checksumUri) {
            return checksumUri.getPathSegments().get(1);
        }

        /**
         * Copies the user id, the _updated value and all fifteen check columns from the current
         * cursor row as strings; it reads no _ID.
         */
        public static ApplicationChecksum fromCursor(Cursor cursor) {

            final ApplicationChecksum appCheckSum = new ApplicationChecksum();
            appCheckSum.setUserId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_USER_ID)));
            appCheckSum.setUpdated(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN__UPDATED)));
            appCheckSum.setCheck1(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHECK_1)));
            appCheckSum.setCheck2(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHECK_2)));
            appCheckSum.setCheck3(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHECK_3)));
            appCheckSum.setCheck4(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHECK_4)));
            appCheckSum.setCheck5(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHECK_5)));
            appCheckSum.setCheck6(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHECK_6)));
            appCheckSum.setCheck7(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHECK_7)));
            appCheckSum.setCheck8(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHECK_8)));
            appCheckSum.setCheck9(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHECK_9)));
            appCheckSum.setCheck10(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHECK_10)));
            appCheckSum.setCheck11(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHECK_11)));
            appCheckSum.setCheck12(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHECK_12)));
            appCheckSum.setCheck13(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHECK_13)));
            appCheckSum.setCheck14(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHECK_14)));
            appCheckSum.setCheck15(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHECK_15)));
            return appCheckSum;
        }

        /**
         * Writes the same seventeen columns that fromCursor reads, with no _ID, so a written row
         * reads back unchanged.
         */
        public static ContentValues toValues(ApplicationChecksum appCheckSum) {

            final ContentValues values = new ContentValues();
            values.put(COLUMN_USER_ID, appCheckSum.getUserId());
            values.put(COLUMN__UPDATED, appCheckSum.getUpdated());
            values.put(COLUMN_CHECK_1, appCheckSum.getCheck1());
            values.put(COLUMN_CHECK_2, appCheckSum.getCheck2());
            values.put(COLUMN_CHECK_3, appCheckSum.getCheck3());
            values.put(COLUMN_CHECK_4, appCheckSum.getCheck4());
            values.put(COLUMN_CHECK_5, appCheckSum.getCheck5());
            values.put(COLUMN_CHECK_6, appCheckSum.getCheck6());
            values.put(COLUMN_CHECK_7, appCheckSum.getCheck7());
            values.put(COLUMN_CHECK_8, appCheckSum.getCheck8());
            values.put(COLUMN_CHECK_9, appCheckSum.getCheck9());
            values.put(COLUMN_CHECK_10, appCheckSum.getCheck10());
            values.put(COLUMN_CHECK_11, appCheckSum.getCheck11());
            values.put(COLUMN_CHECK_12, appCheckSum.getCheck12());
            values.put(COLUMN_CHECK_13, appCheckSum.getCheck13());
            values.put(COLUMN_CHECK_14, appCheckSum.getCheck14());
            values.put(COLUMN_CHECK_15, appCheckSum.getCheck15());
            return values;
        }
    }
}
