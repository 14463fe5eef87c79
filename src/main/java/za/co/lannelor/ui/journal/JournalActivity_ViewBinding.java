/*
 * Binds the journal layout's WebView, loading view and main content view into JournalActivity's
 * fields, and clears them again. The constructor looks up each id in the source view and fails
 * when a view is missing or of the wrong type. unbind nulls the three fields and its own target.
 */
package za.co.lannelor.ui.journal;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.R;

public class JournalActivity_ViewBinding implements Unbinder
{
    public JournalActivity target;

    public JournalActivity_ViewBinding(JournalActivity target, View source)
    {
        this.target = target;

        target.journalWebView = Utils.findRequiredViewAsType(source, R.id.journal, "field 'journalWebView'", WebView.class);
        target.loadingContent = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loadingContent'", FrameLayout.class);
        target.mainContent = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'mainContent'", LinearLayout.class);
    }

    @Override
    public void unbind()
    {
        JournalActivity target = this.target;

        // A second unbind finds target already null and throws, so bindings can be cleared only
        // once.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.journalWebView = null;
        target.loadingContent = null;
        target.mainContent = null;
    }
}
