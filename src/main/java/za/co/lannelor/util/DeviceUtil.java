package za.co.lannelor.util;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class DeviceUtil {

    /**
     * True on a Chrome OS device running Android apps (ARC), where the mouse and touchpad drive
     * scrolling and swipes are not used for paging.
     */
    public static boolean isArc(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature("org.chromium.arc")
                || packageManager.hasSystemFeature("org.chromium.arc.device_management");
    }
}
