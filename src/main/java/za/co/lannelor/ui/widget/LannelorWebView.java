/*
 * WebView subclass with no behaviour of its own; its three constructors pass straight through so
 * it can be created in code or inflated from XML.
 */
package za.co.lannelor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LannelorWebView extends WebView {

    public LannelorWebView(Context context) {
        super(context);
    }

    public LannelorWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LannelorWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
