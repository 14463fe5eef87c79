/*
 * An abstract WebViewClient base that adds no members of its own.
 */
package za.co.lannelor.epub.ui.widget;

import android.webkit.WebViewClient;

public abstract class EpubWebViewClient extends WebViewClient {
}
