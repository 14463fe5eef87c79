/*
 * Stand-in for the PDF SDK (not served here): printing. It hands the document, written by PDFBox
 * with its annotations, to Android's PrintManager as a print job.
 */
package com.soldebex.pdf;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.soldebex.common.PDFNetException;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class Print {

    /**
     * Starts a print job named jobName for the whole document. printContent and transparent are
     * accepted; the file printed is the document itself.
     */
    public static void startPrintJob(Context context, final String jobName, final PDFDoc doc,
            int printContent, boolean transparent) throws PDFNetException {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        if (printManager == null) {
            throw new PDFNetException("No print service.");
        }
        final int pageCount = doc.getPageCount();

        PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                    CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(jobName + ".pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pageCount)
                        .build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                    CancellationSignal cancellationSignal, WriteResultCallback callback) {
                try (OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    doc.save(out);
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (Exception e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }
        };

        try {
            printManager.print(jobName, adapter, null);
        } catch (RuntimeException e) {
            throw new PDFNetException("Could not start the print job.", e);
        }
    }
}
