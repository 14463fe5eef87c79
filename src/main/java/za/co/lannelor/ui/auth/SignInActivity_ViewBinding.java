/*
 * Connects SignInActivity's views to its fields and handler methods. The constructor looks up each
 * required view in source, assigns the two EditText fields, and attaches a text watcher, an
 * editor-action listener and eight debounced click listeners that forward to the activity. Every
 * view it attaches to is kept in a field, so unbind can detach exactly those listeners, clear the
 * activity's fields and then let the base binding release its own. The binding is single-use: a
 * second unbind throws.
 */
package za.co.lannelor.ui.auth;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import za.co.lannelor.R;
import za.co.lannelor.ui.BaseActivity_ViewBinding;

public class SignInActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Set in the constructor and nulled at the start of unbind; null means the bindings have already
   * been cleared.
   */
  public SignInActivity target;

  public View view7f0905f4;

  /**
   * Kept so that unbind can pass the same watcher instance to removeTextChangedListener.
   */
  public TextWatcher view7f0905f4TextWatcher;

  public View view7f0905f3;

  public View view7f0904c1;

  public View view7f0905f6;

  public View view7f0905f7;

  public View view7f0905f8;

  public View view7f090340;

  public View view7f0903fd;

  public View view7f0900b3;

  public View view7f090718;

  public SignInActivity_ViewBinding(final SignInActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView fails with an error naming the quoted field and method if the id is missing
    // from source; castView likewise checks that the view is an EditText.
    view = Utils.findRequiredView(source, R.id.signInUsernameText, "field 'usernameText' and method 'onUsernameChanged'");
    target.usernameText = Utils.castView(view, R.id.signInUsernameText, "field 'usernameText'", EditText.class);
    view7f0905f4 = view;
    view7f0905f4TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // Only the new text is forwarded; the start, before and count arguments are dropped.
        target.onUsernameChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(view7f0905f4TextWatcher);
    view = Utils.findRequiredView(source, R.id.signInPasswordText, "field 'passwordText' and method 'onEditorAction'");
    target.passwordText = Utils.castView(view, R.id.signInPasswordText, "field 'passwordText'", EditText.class);
    view7f0905f3 = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        // The activity's return value is passed straight back, so the activity decides whether the
        // action counts as consumed.
        return target.onEditorAction(p0, p1, p2);
      }
    });
    view = Utils.findRequiredView(source, R.id.privacy_policy, "method 'showPrivacyPolicy'");
    view7f0904c1 = view;
    // DebouncingOnClickListener ignores further clicks until shortly after one has been handled,
    // so a quick double tap runs a handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showPrivacyPolicy();
      }
    });
    view = Utils.findRequiredView(source, R.id.sign_in_button, "method 'onSignIn'");
    view7f0905f6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignIn();
      }
    });
    view = Utils.findRequiredView(source, R.id.sign_in_forgot_password_button, "method 'onForgotPassword'");
    view7f0905f7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onForgotPassword();
      }
    });
    view = Utils.findRequiredView(source, R.id.sign_in_not_registered, "method 'onRegister'");
    view7f0905f8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRegister();
      }
    });
    view = Utils.findRequiredView(source, R.id.google_sign_in_button, "method 'onGoogleSignIn'");
    view7f090340 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGoogleSignIn();
      }
    });
    view = Utils.findRequiredView(source, R.id.microsoft_sign_in_button, "method 'onMicrosoftSignIn'");
    view7f0903fd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMicrosoftSignIn();
      }
    });
    view = Utils.findRequiredView(source, R.id.apple_sign_in_button, "method 'onAppleSignIn'");
    view7f0900b3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAppleSignIn();
      }
    });
    view = Utils.findRequiredView(source, R.id.web_sign_in_button, "method 'onWebSignIn'");
    view7f090718 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWebSignIn();
      }
    });
  }

  @Override
  public void unbind() {
    SignInActivity target = this.target;
    // Guards against a second unbind; the check runs before anything is cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The activity's bound fields are cleared so it no longer refers to the views.
    target.usernameText = null;
    target.passwordText = null;

    ((TextView) view7f0905f4).removeTextChangedListener(view7f0905f4TextWatcher);
    // The watcher is removed using the saved instance before the references are dropped.
    view7f0905f4TextWatcher = null;
    view7f0905f4 = null;
    ((TextView) view7f0905f3).setOnEditorActionListener(null);
    view7f0905f3 = null;
    // Each click listener is set to null before its view reference is released.
    view7f0904c1.setOnClickListener(null);
    view7f0904c1 = null;
    view7f0905f6.setOnClickListener(null);
    view7f0905f6 = null;
    view7f0905f7.setOnClickListener(null);
    view7f0905f7 = null;
    view7f0905f8.setOnClickListener(null);
    view7f0905f8 = null;
    view7f090340.setOnClickListener(null);
    view7f090340 = null;
    view7f0903fd.setOnClickListener(null);
    view7f0903fd = null;
    view7f0900b3.setOnClickListener(null);
    view7f0900b3 = null;
    view7f090718.setOnClickListener(null);
    view7f090718 = null;

    // The base class clears its own bindings last.
    super.unbind();
  }
}
