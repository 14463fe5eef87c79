/*
 * Forwards a highlight click from page script to a Java delegate, passing the clicked highlight's
 * guid through unchanged.
 */
package za.co.lannelor.ui.journal;

import android.webkit.JavascriptInterface;

public class ClickCatcher
{
    public ClickCatcherInterface delegate;


    public ClickCatcher(ClickCatcherInterface delegate)
    {
        this.delegate = delegate;
    }

    @JavascriptInterface
    public void highlightClickedWithID(String guid)
    {
        delegate.highlightClickedWithID(guid);
    }
}
