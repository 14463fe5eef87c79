package za.co.lannelor.ui.reader.printing;

import android.app.Activity;
import android.widget.Toast;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Print;

import za.co.lannelor.R;

public abstract class PrintHelper {
    public static void print(Activity activity, PDFDoc pdfDoc, boolean transparent) {
        try {
            // PDFNet errors are printed and shown to the user when the job fails to
            // start.
            Print.startPrintJob(activity, activity.getString(R.string.app_name), pdfDoc, 1, transparent);
        } catch (PDFNetException e) {
            e.printStackTrace();
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
