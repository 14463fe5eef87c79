/*
 * Binds OpenReaderActivity's container field to the required R.id.container view. On unbind it
 * clears that field, and it throws if the bindings were already cleared.
 */
package za.co.lannelor.ui;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.R;

public class OpenReaderActivity_ViewBinding implements Unbinder {
  public OpenReaderActivity target;

  public OpenReaderActivity_ViewBinding(OpenReaderActivity target, View source) {
    this.target = target;

    target.mContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'mContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    OpenReaderActivity target = this.target;
    // Nulling target here makes a second unbind fail with this exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContainer = null;
  }
}
