/*
 * Stores a user's entitlements as received from a sync. For each incoming entitlement it stamps an
 * update time and then inserts or updates it, matched on entity id and user. It also deletes
 * stored rows for that user that are absent from the incoming list. Both kinds of operation are
 * collected into one batch and applied through the provider authority. Lookups run before the
 * batch is applied, and failures are logged, not thrown.
 */
package za.co.lannelor.repository;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.provider.LannelorContract;

public abstract class EntitlementRepo {

    public static void saveEntitlements(List<Entitlement> entitlements, int UserId) {
        // An empty list returns here, so this overload never deletes a user's stored entitlements;
        // the three-argument overload called with an empty list would delete them all.
        if (entitlements.size() == 0) return;

        // The update time is the current wall-clock time in milliseconds since the epoch.
        EntitlementRepo.saveEntitlements(entitlements, new Date().getTime(), UserId);
    }

    public static void saveEntitlements(List<Entitlement> entitlements, Long lastUpdated, int UserId) {
        final ContentResolver contentResolver = LannelorApplication.one().getContentResolver();

        try {
            List<ContentProviderOperation> addUpdateOps = getAddUpdateOps(entitlements, lastUpdated, UserId);

            // Add and update operations come first in the batch, followed by deletes.
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>(addUpdateOps);

            List<ContentProviderOperation> deleteOps = getDeleteOps(entitlements, lastUpdated, UserId);
            if (deleteOps != null && deleteOps.size() > 0) {
                operations.addAll(deleteOps);
            }

            contentResolver.applyBatch("za.co.lannelor.provider", operations);
        } catch (Exception e) {
            Timber.w(e,"Error updating Entitlements");
        }
    }

    public static List<ContentProviderOperation> getAddUpdateOps(List<Entitlement> entitlements, Long lastUpdated, int userId) {
        return StreamSupport.stream(entitlements).map(entitlement -> {
            Timber.v("Synchronizing Entitlement: %s", entitlement.getProductName());
            // Changes the caller's entitlement object itself, so the stamped time is also seen by
            // the caller after this returns.
            entitlement.setUpdated(lastUpdated);
            // Matching is by user and entity id; an existing row is updated at its own item URI,
            // otherwise a new row is inserted.
            Entitlement spEntitlement = findOneByUserIdAndEntityId(userId, entitlement.getEntityId());
            if (spEntitlement != null) {
                return ContentProviderOperation.newUpdate(LannelorContract.Entitlements.buildEntitlementUri(spEntitlement.getId()))
                    .withValues(LannelorContract.Entitlements.toValues(entitlement))
                    .build();
            } else {
                return ContentProviderOperation.newInsert(LannelorContract.Entitlements.buildEntitlementsUri())
                    .withValues(LannelorContract.Entitlements.toValues(entitlement))
                    .build();
            }
        }).collect(Collectors.toList());
    }

    public static List<ContentProviderOperation> getDeleteOps(List<Entitlement> entitlements, Long lastUpdated, int userId) {
        // findAllByUserId returns an empty list rather than null, so this check does not trigger
        // with the shown code.
        List<Entitlement> entitlmentsToDelete = findAllByUserId(userId);
        if (entitlmentsToDelete == null) {
            return null;
        }

        // Whatever is stored for the user but no longer in the list gets deleted
        entitlmentsToDelete.removeAll(entitlements);

        // Each remaining stored row is deleted by its own item URI.
        return StreamSupport.stream(entitlmentsToDelete).map(e ->
            ContentProviderOperation.newDelete(LannelorContract.Entitlements.buildEntitlementUri(e.getId()))
                .build()
        ).collect(Collectors.toList());
    }

    /**
     * Both ids are bound as strings; the first matching row is returned, or null.
     */
    public static Entitlement findOneByUserIdAndEntityId(int UserId, long entityId) {
        Entitlement entitlement = null;
        ContentResolver resolver = LannelorApplication.one().getContentResolver();

        Cursor cursor = resolver.query(
                LannelorContract.Entitlements.buildEntitlementsUri(),
                null,
                "ENTITY_ID = ? AND USER_ID = ?",
                new String[]{
                        String.valueOf(entityId),
                        String.valueOf(UserId)
                },
                null
        );

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                entitlement = LannelorContract.Entitlements.fromCursor(cursor);
            }
            cursor.close();
        }

        return entitlement;
    }



    /**
     * Returns every stored entitlement for the user, or an empty list when there are none or the
     * cursor is null.
     */
    public static List<Entitlement> findAllByUserId(int userId) {
        List<Entitlement> entitlements = new ArrayList<>();
        ContentResolver resolver = LannelorApplication.one().getContentResolver();

        Cursor cursor = resolver.query(
                LannelorContract.Entitlements.buildEntitlementsUri(),
                null,
                "USER_ID = ?",
                new String[]{
                        String.valueOf(userId)
                },
                null
        );

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    Entitlement e1 = LannelorContract.Entitlements.fromCursor(cursor);
                    entitlements.add(e1);
                }
            }
            cursor.close();
        }

        return entitlements;

    }
}
