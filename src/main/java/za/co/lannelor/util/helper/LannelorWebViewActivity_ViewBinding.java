/*
 * Binds and clears the activity's optional app_bar Toolbar for ButterKnife: the constructor looks
 * it up in the source view, and unbind sets it to null.
 */
package za.co.lannelor.util.helper;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.R;

public class LannelorWebViewActivity_ViewBinding implements Unbinder {
    public LannelorWebViewActivity target;

    public LannelorWebViewActivity_ViewBinding(LannelorWebViewActivity target, View source) {
        this.target = target;

        target.mAppBar = Utils.findOptionalViewAsType(source, R.id.app_bar, "field 'mAppBar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        LannelorWebViewActivity target = this.target;
        // A second unbind call throws, because target is cleared after the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mAppBar = null;
    }
}
