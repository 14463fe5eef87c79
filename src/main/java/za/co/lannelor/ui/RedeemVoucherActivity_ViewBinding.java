/*
 * Binds RedeemVoucherActivity's code field and its redeem and cancel buttons on top of the
 * bindings made by BaseActivity_ViewBinding. The constructor assigns the field and attaches
 * debouncing click listeners that call onRedeemVoucher and onCancelActivity; unbind clears them
 * and then hands over to the base class.
 */
package za.co.lannelor.ui;

import android.view.View;
import android.widget.EditText;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import za.co.lannelor.R;

public class RedeemVoucherActivity_ViewBinding extends BaseActivity_ViewBinding {
  public RedeemVoucherActivity target;

  public View redeemBtnView;

  public View cancelBtnView;

  public RedeemVoucherActivity_ViewBinding(final RedeemVoucherActivity target, View source) {
    // The base bindings are made first so the activity's inherited fields exist before these are
    // added.
    super(target, source);

    this.target = target;

    View view;
    target.voucherCodeText = Utils.findRequiredViewAsType(source, R.id.redeemVoucherCodeText, "field 'voucherCodeText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.redeemVoucherBtn, "method 'onRedeemVoucher'");
    redeemBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRedeemVoucher();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_button, "method 'onCancelActivity'");
    cancelBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelActivity();
      }
    });
  }

  @Override
  public void unbind() {
    RedeemVoucherActivity target = this.target;
    // A second unbind fails here because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.voucherCodeText = null;

    redeemBtnView.setOnClickListener(null);
    redeemBtnView = null;
    cancelBtnView.setOnClickListener(null);
    cancelBtnView = null;

    // The base class is unbound last, after this class's own fields and listeners are cleared.
    super.unbind();
  }
}
