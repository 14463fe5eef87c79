/*
 * Binds EPubSelectFontDialog.mListView to the list_view RecyclerView of the inflated layout and
 * fails at once if it is missing. unbind sets the field back to null and works only once, since a
 * second call throws IllegalStateException.
 */
package za.co.lannelor.ui.reader.settings;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.R;

public class EPubSelectFontDialog_ViewBinding implements Unbinder {
  public EPubSelectFontDialog target;

  public EPubSelectFontDialog_ViewBinding(EPubSelectFontDialog target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    EPubSelectFontDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
  }
}
