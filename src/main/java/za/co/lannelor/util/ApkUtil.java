/*
 * Package helpers for library items that are apps. They check whether an item's app is installed,
 * build launch and install intents, and fill an item's package name and versions from its
 * downloaded APK file. The fields that extractLibraryDownloadInfo sets are the same ones that
 * isPackageInstalled compares against the installed package.
 */
package za.co.lannelor.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;

public abstract class ApkUtil {

    public static @AnyThread boolean isPackageInstalled(@NonNull UserLibraryItem userLibraryItem) {
        // With no package name there is nothing to look up, so the item counts as not installed.
        if (TextUtils.isEmpty(userLibraryItem.getPackageName())) {
            return false;
        }

        try {
            PackageInfo packageInfo = LannelorApplication.one().getPackageManager().getPackageInfo(userLibraryItem.getPackageName(), PackageManager.GET_ACTIVITIES);

            // Either a matching version code or a matching version name counts as installed. For
            // example, codes 12 and 12 match even if the names differ, and different codes still
            // match if both names are "1.4".
            return userLibraryItem.getPackageVersionCode() == packageInfo.versionCode ||
                    (packageInfo.versionName != null && packageInfo.versionName.equals(userLibraryItem.getPackageVersionName()));
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is an expected outcome, so it is logged as a warning and reported
            // as not installed.
            Timber.w(e, "Package not found");
            return false;
        }
    }

    public static Intent getLaunchIntent(@NonNull String packageName) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, so callers must check for null before starting it.
        return LannelorApplication.one().getPackageManager().getLaunchIntentForPackage(packageName);
    }

    public static @NonNull Intent getInstallIntent(@NonNull Uri uri) {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // The APK MIME type makes the system route this view intent to a package installer.
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");

        return installIntent;
    }

    public static @NonNull UserLibraryItem extractLibraryDownloadInfo(Context context, @NonNull UserLibraryItem userLibraryItem) {
        try {
            if (userLibraryItem.getDocumentType().equals(Product.DOCUMENT_TYPE.APP)) {
                // getPackageArchiveInfo parses the APK file without installing it and returns null
                // if it cannot read it. In that case the item keeps its previous package values.
                PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(userLibraryItem.getFile().getAbsolutePath(), PackageManager.GET_SIGNATURES);

                if (packageInfo != null) {
                    userLibraryItem.setPackageName(packageInfo.packageName);
                    userLibraryItem.setPackageVersionCode(packageInfo.versionCode);
                    userLibraryItem.setPackageVersionName(packageInfo.versionName);
                }
            }
        } catch (Exception e) {
            // Any failure, including a null document type or file, is logged and the item is
            // returned unchanged.
            Timber.w(e, "Error reading APK.");
        }


        return userLibraryItem;
    }
}
