/*
 * Stand-in for the PDF SDK (not served here): application set-up. It initialises the stand-in
 * with the app's licence string, which it takes as given and judges nothing by.
 */
package com.soldebex.pdf.utils;

import android.content.Context;

import com.soldebex.pdf.PDFNet;

public class AppUtils {

    public static void initializePDFNetApplication(Context context, String licenseKey) {
        PDFNet.initialize(context, licenseKey);
    }
}
