/*
 * Binds StartupLoadActivity's five views by id in the constructor and nulls them again in unbind.
 * The stored target is cleared too, so a second unbind fails.
 */
package za.co.lannelor.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.R;

public class StartupLoadActivity_ViewBinding implements Unbinder {
  private StartupLoadActivity target;

  @UiThread
  public StartupLoadActivity_ViewBinding(StartupLoadActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has another class, and the
    // quoted string names the field in that error.
    target.progressBar = Utils.findRequiredViewAsType(source, android.R.id.progress, "field 'progressBar'", ProgressBar.class);
    target.text1 = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'text1'", TextView.class);
    target.text2 = Utils.findRequiredViewAsType(source, android.R.id.text2, "field 'text2'", TextView.class);
    target.button1 = Utils.findRequiredViewAsType(source, android.R.id.button1, "field 'button1'", Button.class);
    target.splashLogo = Utils.findRequiredViewAsType(source, R.id.splash_logo, "field 'splashLogo'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StartupLoadActivity target = this.target;
    // A second unbind finds target null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.text1 = null;
    target.text2 = null;
    target.button1 = null;
    target.splashLogo = null;
  }
}
