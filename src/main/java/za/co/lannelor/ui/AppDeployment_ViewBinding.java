/*
 * Wires the AppDeployment screen's views and click handlers after the base binding has set up the
 * toolbar and drawer fields, and clears them all in unbind. The constructor looks up each view in
 * source; unbind must come after it, exactly once.
 */
package za.co.lannelor.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Extends the base binding so the base activity's views are bound too. The status texts, the
 * progress bar and the three buttons use platform ids; each button also gets its click handler.
 */
public class AppDeployment_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Separate from the base class's private target, so each level checks for a second unbind on its
   * own.
   */
  public AppDeployment target;

  /**
   * The button views are kept so unbind can detach their listeners after the target's Button
   * fields are nulled.
   */
  public View button1View;

  public View button2View;

  public View button3View;

  public AppDeployment_ViewBinding(final AppDeployment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Required lookups throw, using the quoted description, when the layout lacks the id or the
    // view has another type.
    target.mText1 = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'mText1'", TextView.class);
    target.mText2 = Utils.findRequiredViewAsType(source, android.R.id.text2, "field 'mText2'", TextView.class);
    target.mProgress = Utils.findRequiredViewAsType(source, android.R.id.progress, "field 'mProgress'", ProgressBar.class);
    view = Utils.findRequiredView(source, android.R.id.button1, "field 'mBtn1' and method 'selectFile'");
    target.mBtn1 = Utils.castView(view, android.R.id.button1, "field 'mBtn1'", Button.class);
    button1View = view;
    // The debouncing listener drops a repeated click that arrives before the previous one was
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectFile();
      }
    });
    view = Utils.findRequiredView(source, android.R.id.button2, "field 'mBtn2' and method 'importFile'");
    target.mBtn2 = Utils.castView(view, android.R.id.button2, "field 'mBtn2'", Button.class);
    button2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.importFile();
      }
    });
    view = Utils.findRequiredView(source, android.R.id.button3, "field 'mBtn3' and method 'requestPermissionClick'");
    target.mBtn3 = Utils.castView(view, android.R.id.button3, "field 'mBtn3'", Button.class);
    button3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.requestPermissionClick();
      }
    });
  }

  @Override
  public void unbind() {
    AppDeployment target = this.target;
    // A second unbind fails here before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mText1 = null;
    target.mText2 = null;
    target.mProgress = null;
    target.mBtn1 = null;
    target.mBtn2 = null;
    target.mBtn3 = null;

    // Removing the listeners stops the buttons from holding the anonymous listeners, which
    // reference the target.
    button1View.setOnClickListener(null);
    button1View = null;
    button2View.setOnClickListener(null);
    button2View = null;
    button3View.setOnClickListener(null);
    button3View = null;

    // The base bindings are released last, after this class's own references are cleared.
    super.unbind();
  }
}
