/*
 * Binds ReaderTextActivity's mainContent field to the view with id reader_ctrl under the given
 * source, failing with the field name if it is absent or not a TextView; unbind clears it and
 * throws if called a second time.
 */
package za.co.lannelor.ui.reader;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.R;

public class ReaderTextActivity_ViewBinding implements Unbinder {
  public ReaderTextActivity target;

  public ReaderTextActivity_ViewBinding(ReaderTextActivity target, View source) {
    this.target = target;

    target.mainContent = Utils.findRequiredViewAsType(source, R.id.reader_ctrl, "field 'mainContent'", TextView.class);
  }

  @Override
  public void unbind() {
    ReaderTextActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainContent = null;
  }
}
