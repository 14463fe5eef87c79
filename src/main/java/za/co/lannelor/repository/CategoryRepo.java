/*
 * Reads categories through the ContentResolver and saves incoming categories as one batch of
 * ContentProviderOperations. findAllWithCounts adds a per-category product count to the projection
 * and keeps only categories whose count is above zero. saveCategories decides insert or update by
 * looking each category up by name before the batch runs. Errors while saving are logged with
 * Timber and not rethrown.
 */
package za.co.lannelor.repository;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Category;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.util.SyncUtil;

public abstract class CategoryRepo {
    public static List<Category> findAll() {
        // Null selection, arguments and sort order return every category row in the provider's
        // default order.
        return CategoryRepo.findWhere(null, null, null);
    }

    public static List findAllWithCounts() {
        // Correlated subquery placed in the projection: for each category row it counts linked
        // products whose entity has an entitlement row for the signed-in user, with _updated at or
        // after SyncUtil.LAST_SYNC_ENTITLEMENTS or equal to -2. Both values are concatenated into
        // the SQL text, and the result is exposed as the column _count.
        String product_category_count =

        "(SELECT \n " +
                " COUNT(*)\n" +
                "FROM\n" +
                "  categories_product c1\n" +
                "  inner JOIN products p1 ON p1._id = c1.product_id \n" +
                "  inner JOIN entitlements e1 ON e1.ENTITY_ID = p1.entity_id and \n" +
                "    (e1._updated >= " + SyncUtil.LAST_SYNC_ENTITLEMENTS + " OR e1._updated = -2) and e1.USER_ID = " + LannelorApplication.getAuthCredentials().getUserId() +"\n" +
                "WHERE c1.category_id = categories._id\n" +
                ")  as _count";

        ArrayList rCategories = new ArrayList();
        Category category = null;

        ContentResolver contentResolver = LannelorApplication.one().getContentResolver();

        // The selection " _count > 0 " refers to the alias from the projection, so categories with
        // no counted products are left out.
        Cursor cursor = contentResolver.query(LannelorContract.Categories.buildCategoryUri(), new String[]{"categories.*", product_category_count}, " _count > 0 ", null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    category = LannelorContract.Categories.fromCursor(cursor);
                    // The count is read separately because fromCursor maps the category columns,
                    // and _count is not a category column.
                    category.setCount(cursor.getInt(cursor.getColumnIndex("_count")));
                    rCategories.add(category);
                }
            }
            cursor.close();
        }


        return rCategories;
    }

    public static List findWhere(String selection, String[] selectionArgs, String sortOrder) {
        ArrayList rCategories = new ArrayList();

        ContentResolver contentResolver = LannelorApplication.one().getContentResolver();

        Cursor cursor = contentResolver.query(LannelorContract.Categories.buildCategoryUri(), null, selection, selectionArgs, sortOrder);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    rCategories.add(LannelorContract.Categories.fromCursor(cursor));
                }
            }
            cursor.close();
        }

        return rCategories;
    }

    public static void saveCategories(List<Category> categories) {
        try {
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            // Each lookup by name runs now, while the batch is built, so categories with the same
            // name in one list are matched only against rows already stored, not against each
            // other's pending inserts.
            operations.addAll(StreamSupport.stream(categories).map(c -> {
                Category category = findOneWhere("name = ?", new String[]{c.getName()});

                if (category != null) {
                    // An existing row is updated through its item URI with all of the incoming
                    // category's values.
                    return ContentProviderOperation.newUpdate(LannelorContract.Categories.buildCategoryItemUri(category.getId()))
                            .withValues(LannelorContract.Categories.toValues(c))
                            .build();
                } else {
                    return ContentProviderOperation.newInsert(LannelorContract.Categories.buildCategoryUri())
                            .withValues(LannelorContract.Categories.toValues(c))
                            .build();
                }
            }).collect(Collectors.toList()));

            // Applies all inserts and updates in one call to the provider authority
            // "za.co.lannelor.provider"; if building or applying fails, the exception is only
            // logged.
            LannelorApplication.one().getContentResolver().applyBatch("za.co.lannelor.provider", operations);
        } catch (OperationApplicationException | RemoteException e) {
            Timber.w(e, "Error updating Categories");
        } catch (Exception e) {
            Timber.w(e, "Error updating Categories");
        }
    }


    /**
     * Returns the first row matching the selection, or null when there is none or the cursor is
     * null.
     */
    public static Category findOneWhere(String selection, String[] selectionArgs) {
        Category category = null;

        ContentResolver contentResolver = LannelorApplication.one().getContentResolver();

        Cursor cursor = contentResolver.query(LannelorContract.Categories.buildCategoryUri(), null, selection, selectionArgs, null);

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                category = LannelorContract.Categories.fromCursor(cursor);
            }
            cursor.close();
        }

        return category;
    }
}
