/*
 * Stand-in for the PDF SDK (not served here): the SDK's global set-up. Initialising records only
 * that it happened; the licence string is taken and judged by nothing. The stand-in renders
 * nothing, so the cache and colour settings are kept and have no effect.
 */
package com.soldebex.pdf;

import android.content.Context;

public class PDFNet {

    private static boolean initialized = false;
    private static long viewerCacheSize;
    private static boolean viewerCacheOnDisk;
    private static boolean defaultDiskCaching;
    private static int colorManagement;

    public static synchronized void initialize(Context context, String licenseKey) {
        initialized = true;
    }

    public static synchronized boolean hasBeenInitialized() {
        return initialized;
    }

    public static synchronized void setViewerCache(int maxCacheSize, boolean onDisk) {
        viewerCacheSize = maxCacheSize;
        viewerCacheOnDisk = onDisk;
    }

    public static synchronized void setDefaultDiskCachingEnabled(boolean useDisk) {
        defaultDiskCaching = useDisk;
    }

    public static synchronized void setColorManagement(int type) {
        colorManagement = type;
    }
}
