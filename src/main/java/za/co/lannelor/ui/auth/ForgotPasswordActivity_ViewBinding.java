/*
 * Binds ForgotPasswordActivity after the base bindings: the email field with a TextWatcher that
 * forwards onTextChanged to onEmailTextChanged, and debounced click listeners for cancel and
 * reset. It keeps each view reference, so unbind can remove the watcher and click listeners before
 * it calls super.unbind.
 */
package za.co.lannelor.ui.auth;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import za.co.lannelor.R;
import za.co.lannelor.ui.BaseActivity_ViewBinding;

public class ForgotPasswordActivity_ViewBinding extends BaseActivity_ViewBinding {
  private ForgotPasswordActivity target;

  private View emailView;
  private TextWatcher emailTextWatcher;
  private View cancelButtonView;
  private View resetPasswordView;

  @UiThread
  public ForgotPasswordActivity_ViewBinding(final ForgotPasswordActivity target, View source) {
    // The base bindings run first, so the activity's inherited fields are set before this class
    // binds its own.
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.forgotPasswordEmailText, "field 'emailText' and method 'onEmailTextChanged'");
    // castView checks that the view found above is an EditText and throws with the quoted field
    // name if it is not.
    target.emailText = Utils.castView(view, R.id.forgotPasswordEmailText, "field 'emailText'", EditText.class);
    emailView = view;
    // Only onTextChanged forwards to the activity; the other two callbacks are empty.
    emailTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onEmailTextChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(emailTextWatcher);
    view = Utils.findRequiredView(source, R.id.cancel_button, "method 'onCancelActivity'");
    cancelButtonView = view;
    // DebouncingOnClickListener drops further clicks until the main thread has handled the first,
    // so a fast double tap cancels only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelActivity();
      }
    });
    view = Utils.findRequiredView(source, R.id.resetPasswordBtn, "method 'onForgotPasswordReset'");
    resetPasswordView = view;
    // The same debouncing keeps a double tap on reset from starting two ForgotPasswordTask runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onForgotPasswordReset();
      }
    });
  }

  @Override
  public void unbind() {
    ForgotPasswordActivity target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emailText = null;

    ((TextView) emailView).removeTextChangedListener(emailTextWatcher);
    emailTextWatcher = null;
    emailView = null;
    // Removing the watcher and click listeners leaves the views with no callbacks into the unbound
    // activity.
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
    resetPasswordView.setOnClickListener(null);
    resetPasswordView = null;

    // The base class unbinds last, after this class has cleared its own fields and listeners.
    super.unbind();
  }
}
