/*
 * Binds TOCDialog.mListView to the list_view RecyclerView of the inflated layout, and clears it on
 * unbind; a second unbind throws IllegalStateException because target is already null.
 */
package za.co.lannelor.ui.reader.dialogs;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.R;

public class TOCDialog_ViewBinding implements Unbinder {
  public TOCDialog target;

  public TOCDialog_ViewBinding(TOCDialog target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    TOCDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
  }
}
