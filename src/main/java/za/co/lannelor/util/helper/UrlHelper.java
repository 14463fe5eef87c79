/*
 * Routes links out of the app. handleExternalUrl sends mailto: addresses to an email chooser and
 * http or https addresses to the system browser, and returns false for null or any other scheme so
 * the caller can handle them. showWebPage opens the in-app LannelorWebViewActivity instead.
 */
package za.co.lannelor.util.helper;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import za.co.lannelor.LannelorApplication;

public abstract class UrlHelper {

    public static boolean handleExternalUrl(String url, Context context) {
        if (url != null) {

            if (url.startsWith("mailto:")) {
                showSendEmail(url);
                return true;
            } else if (url.startsWith("http")) {
                showWebPageInBrowser(url, context);
                return true;
            }
        }

        return false;
    }

    public static void showSendEmail(String url) {
        MailTo mt = MailTo.parse(url);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
        // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK; only the To
        // address from the mailto link is passed on.
        LannelorApplication.one().getApplicationContext().startActivity(Intent.createChooser(i, "Send your email in:").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void showWebPageInBrowser(String url, Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void showWebPage(String url, Context context) {
        LannelorWebViewActivity.launchURL(url, context);
    }
}
