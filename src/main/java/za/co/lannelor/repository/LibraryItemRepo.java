/*
 * Loads library products and records a product as a user library item through the ContentResolver.
 * findOneById reads one product row by its id. save copies product fields, the signed-in user's id
 * and a status into a UserLibraryItem. It inserts the item when no row exists for that product id
 * and updates otherwise. The two-argument save is the same call with no file.
 */
package za.co.lannelor.repository;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract;

public abstract class LibraryItemRepo {
    public static Product findOneById(long id) {
        Context context = LannelorApplication.one().getApplicationContext();

        Product product = null;
        // Ids of zero or below skip the query and return null.
        if (id > 0) {
            Cursor productCursor = context.getContentResolver().query(
                    LannelorContract.Products.buildLibraryProductUri(id),
                    null, null, null, null
            );

            if (productCursor != null) {
                if (productCursor.getCount() > 0 && productCursor.moveToFirst()) {
                    product = LannelorContract.Products.fromCursor(productCursor);
                }
                productCursor.close();
            }
        }
        return product;
    }

    public static void save(Product product, UserLibraryItem.STATUS status) {
        LibraryItemRepo.save(product, status, null);
    }

    public static void save(Product product, UserLibraryItem.STATUS status, File file) {
        ContentResolver contentResolver = LannelorApplication.one().getApplicationContext().getContentResolver();

        UserLibraryItem userLibraryItem = new UserLibraryItem();
        userLibraryItem.setProductId(product.getId());
        userLibraryItem.setEntityId(product.getEntityId());
        userLibraryItem.setUserId(LannelorApplication.getAuthCredentials().getUserId());
        userLibraryItem.setLabel(product.getLabel());
        userLibraryItem.setDownloadUrl(product.getProductDownloadURL());
        userLibraryItem.setDownloadSize(product.getProductDownloadSize());
        userLibraryItem.setImageUrl(product.getProductImageURL());
        userLibraryItem.setStatus(status);
        // The download size is narrowed to int here, so a size above Integer.MAX_VALUE is not kept
        // as the same number.
        userLibraryItem.setDownloadTotalBytes(product.getProductDownloadSize().intValue());
        userLibraryItem.setDocumentType(product.getDocumentType());

        // The file path is only set when a file is given; otherwise it keeps the default of a new
        // UserLibraryItem.
        if (file != null) {
            userLibraryItem.setFilePath(file);
        }

        // The existence check uses the product id, so at most one insert happens per product
        // through this method.
        if (UserLibraryItemRepo.findOneByProductId(product.getId()) == null) {
            Uri uri = contentResolver.insert(LannelorContract.UserLibraryItems.buildUserLibraryItemsUri(), LannelorContract.UserLibraryItems.toValues(userLibraryItem));

            // The new row's id is parsed from the URI returned by insert and stored on the
            // in-memory item.
            userLibraryItem.setId(Long.valueOf(LannelorContract.UserLibraryItems.getUserLibraryItemId(uri)));
        } else {
            Uri uri = LannelorContract.UserLibraryItems.buildUserLibraryItemUri(userLibraryItem.getId());
            // No selection is passed, so the row to update is chosen by the item URI alone.
            contentResolver.update(uri, LannelorContract.UserLibraryItems.toValues(userLibraryItem), null, null);
        }
    }
}
