/*
 * Binds a font row's TextView, the view with id android.R.id.text1, to FontViewHolder.textView and
 * sets it back to null on unbind. Binding fails at once if the row has no such TextView, and a
 * second unbind throws IllegalStateException.
 */
package za.co.lannelor.ui.reader.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class EPubSelectFontDialog$FontViewHolder_ViewBinding implements Unbinder {
  public EPubSelectFontDialog.FontViewHolder target;

  public EPubSelectFontDialog$FontViewHolder_ViewBinding(EPubSelectFontDialog.FontViewHolder target,
      View source) {
    this.target = target;

    target.textView = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'textView'", TextView.class);
  }

  @Override
  public void unbind() {
    EPubSelectFontDialog.FontViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textView = null;
  }
}
