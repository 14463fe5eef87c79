/*
 * Reads and writes Product rows through the content provider and keeps them in step with incoming
 * product lists. Lookups go through findOneWhere, which maps the first matching row. Each save
 * looks up an existing row by entity_id to choose between an update and an insert, and copies that
 * row's stored image onto the incoming product so the write keeps it. saveProducts does this for a
 * whole list and applies the result as one batch.
 */
package za.co.lannelor.repository;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract.Products;
import za.co.lannelor.util.CollectionUtil;

public abstract class ProductRepo {

    /**
     * Lists every product from the entitled-products URI, with no selection, in the order the
     * provider returns them; the list is empty when nothing comes back.
     */
    public static List findAllEntitled() {
        List products = new ArrayList();
        Context context = LannelorApplication.one();
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(Products.buildListingEntitledProductsUri(), null,
                null, null, null);
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()){
                    products.add(Products.fromCursor(cursor));
                }
            }
            cursor.close();
        }
        return products;
    }

    /**
     * A row qualifies by a matching contentId or a matching entity_id; if different rows match
     * each, only the first row returned is used.
     */
    public static Product findOneByContentIdOrAssetId(String contentUrl, long assetId) {
        return findOneWhere("contentId=? OR entity_id=?",
                new String[]{contentUrl, String.valueOf(assetId)});
    }

    public static Product findOneWhere(String where, String[] props) {
        Product product = null;
        Context context = LannelorApplication.one();
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(Products.buildProductsUri(), null, where, props, null);
        if(cursor != null) {
            if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                product = Products.fromCursor(cursor);
            }
            cursor.close();
        }
        return product;
    }

    /**
     * Returns before building a batch when the list is empty.
     */
    public static void saveProducts(List<Product> items) {
        // Do not bother if no products
        if(items.size() == 0)
            return;

        try {
            ArrayList<ContentProviderOperation> batch = new ArrayList<>();

            // Products that share an entity id are filtered down so each entity id yields a single
            // operation. Each remaining product is stamped with the current time and becomes
            // either an update of its existing row or an insert.
            batch.addAll(StreamSupport.stream(items).filter(CollectionUtil.distinctByKey(Product::getEntityId)).map(product -> {
                Timber.v("Synchronizing Product: %s (%s)", product.getName(), product.getEntityId());
                product.setUpdated(new Date().getTime());
                // This lookup runs during mapping, before any operation in the batch is applied.
                final Product item = findOneByEntityId(product.getEntityId());
                if (item != null) {
                    // Carries over the image already stored for the existing row, so the incoming
                    // values do not replace it.
                    product.setStoredImage(item.getStoredImage());
                    return ContentProviderOperation.newUpdate(Products.buildProductUri(item.getId()))
                            .withValues(Products.toValues(product))
                            .build();
                } else {
                    return ContentProviderOperation.newInsert(Products.buildProductsUri())
                            .withValues(Products.toValues(product))
                            .build();
                }
            }).collect(Collectors.toList()));

            Context application = LannelorApplication.one();

            ContentResolver contentResolver = application.getContentResolver();
            // All operations go to the provider in one applyBatch call under this authority.
            contentResolver.applyBatch("za.co.lannelor.provider", batch);
        } catch (Exception e) {
            Timber.w(e, "Error updating content provider");
        }
    }

    public static Product findOneByEntityId(long itemId) {
        return findOneWhere("entity_id=?", new String[] { String.valueOf(itemId) });
    }

    /**
     * Single-product form of saveProducts, with the same timestamp, lookup and image carry-over.
     * The write happens at once, with no exception handling.
     */
    public static void saveProduct(Product product) {
        Context context = LannelorApplication.one();
        ContentResolver contentResolver = context.getContentResolver();

        Timber.v("Synchronizing Product: %s (%s)", product.getName(), product.getEntityId());
        product.setUpdated(new Date().getTime());

        Product item = findOneByEntityId(product.getEntityId());
        if(item != null) {
            product.setStoredImage(item.getStoredImage());
            contentResolver.update(Products.buildProductUri(item.getId()), Products.toValues(product), null, null);
        } else {
            contentResolver.insert(Products.buildProductsUri(), Products.toValues(product));
        }

    }
}
