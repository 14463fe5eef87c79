/*
 * Keeps one metadata row per product and user, creating it on first access. Both lookups query
 * user_product_meta_data by product id and user id. If no row matches, they insert a default row
 * and return it with the id taken from the insert's URI, so the returned UserProductMeta has an id
 * that later updates can use. updateProductMetaData writes changes back to the row with that id.
 */
package za.co.lannelor.repository;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.domain.UserProductMeta;
import za.co.lannelor.provider.LannelorContract.ProductsUserMetaData;

public abstract class ProductsUserMetaDataRepo {

    /**
     * Combines the item's product id with the signed-in user's id, which is read from the stored
     * auth credentials on each call.
     */
    public static UserProductMeta getProductMetaData(UserLibraryItem item) {
        UserProductMeta userProductMeta = null;
        Context context = LannelorApplication.one().getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();
        int userId = LannelorApplication.getAuthCredentials().getUserId();

        Cursor cursor = contentResolver.query(ProductsUserMetaData.buildUserProductsMetaUri(),
                null, "user_product_meta_data.product_id = ? AND " +
                        "user_product_meta_data._user_id = ?",
                new String[]{ String.valueOf(item.getProductId()), String.valueOf(userId) }, null);

        if(cursor != null) {
            if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                userProductMeta = ProductsUserMetaData.fromCursor(cursor);
            }
            cursor.close();
        }

        // Get-or-create: when nothing matches, a row holding only the product and user ids is
        // inserted, so later updates have a row to target.
        if(userProductMeta == null){
            userProductMeta = new UserProductMeta();
            userProductMeta.setProductId(item.getProductId());
            userProductMeta.setUserId(userId);

            Uri uri = contentResolver.insert(ProductsUserMetaData.buildUserProductsMetaUri(),
                    ProductsUserMetaData.toValues(userProductMeta));
            // The new row's id is parsed from the URI that insert returns.
            userProductMeta.setId(ProductsUserMetaData.getUserProductsMetaId(uri));
        }

        return userProductMeta;
    }

    /**
     * Same get-or-create steps as getProductMetaData, but with explicit ids, so it does not read
     * the current credentials.
     */
    public static UserProductMeta findOneByProductIdAndUserId(long productId, int userId) {
        UserProductMeta userProductMeta = null;
        Context context = LannelorApplication.one().getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(ProductsUserMetaData.buildUserProductsMetaUri(),
                null, "user_product_meta_data.product_id = ? AND " +
                "user_product_meta_data._user_id = ?",
                new String[]{ String.valueOf(productId), String.valueOf(userId) }, null);

        if(cursor != null) {
            if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                userProductMeta = ProductsUserMetaData.fromCursor(cursor);
            }
            cursor.close();
        }

        if(userProductMeta == null){
            userProductMeta = new UserProductMeta();
            userProductMeta.setProductId(productId);
            userProductMeta.setUserId(userId);

            Uri uri = contentResolver.insert(ProductsUserMetaData.buildUserProductsMetaUri(),
                    ProductsUserMetaData.toValues(userProductMeta));
            userProductMeta.setId(ProductsUserMetaData.getUserProductsMetaId(uri));
        }

        return userProductMeta;
    }

    /**
     * Overwrites the row addressed by metaData's id with all of its mapped values; the selection
     * is null, so the id alone picks the row.
     */
    public static void updateProductMetaData(UserProductMeta metaData) {
        Context application = LannelorApplication.one().getApplicationContext();
        ContentResolver contentResolver = application.getContentResolver();

        contentResolver.update(ProductsUserMetaData.buildUserProductsMetaItemUri(metaData.getId()),
                ProductsUserMetaData.toValues(metaData), null, null);
    }
}
