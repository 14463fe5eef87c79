/*
 * Binds the ViewHolder's text1 field to the required android.R.id.text1 view inside the row, and
 * clears it again on unbind.
 */
package za.co.lannelor.epub;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class EpubTocListAdapter$ViewHolder_ViewBinding implements Unbinder {
    public EpubTocListAdapter.ViewHolder target;

    public EpubTocListAdapter$ViewHolder_ViewBinding(EpubTocListAdapter.ViewHolder target, View source) {
        this.target = target;

        target.text1 = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'text1'", TextView.class);
    }

    @Override
    public void unbind() {
        EpubTocListAdapter.ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling target first makes a second unbind throw instead of clearing twice.
        this.target = null;

        target.text1 = null;
    }
}
