/*
 * Binds the TOC view holder's text1 field to the row's android.R.id.text1 TextView. unbind nulls
 * both the field and the target, and a second unbind throws IllegalStateException.
 */
package za.co.lannelor.pdf;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PdfTocListAdapter$ViewHolder_ViewBinding implements Unbinder {
  public PdfTocListAdapter.ViewHolder target;

  public PdfTocListAdapter$ViewHolder_ViewBinding(PdfTocListAdapter.ViewHolder target, View source) {
    this.target = target;

    target.text1 = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'text1'", TextView.class);
  }

  @Override
  public void unbind() {
    PdfTocListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text1 = null;
  }
}
