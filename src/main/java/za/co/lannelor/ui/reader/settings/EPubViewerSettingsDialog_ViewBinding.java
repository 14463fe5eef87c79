/*
 * Connects the settings dialog to the views of its inflated layout. The constructor looks up each
 * view by id, stores the typed views in the dialog's fields, and attaches listeners that call the
 * matching handler methods. Views that get a listener are also kept in this object's own fields.
 * unbind undoes all of this once: it clears the dialog's fields, detaches every listener and drops
 * the kept views, and a second call throws.
 */
package za.co.lannelor.ui.reader.settings;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.switchmaterial.SwitchMaterial;

import za.co.lannelor.R;

public class EPubViewerSettingsDialog_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  public EPubViewerSettingsDialog target;

  /**
   * Each of these fields holds a view that got a listener, so unbind can remove it later.
   * lPageNumbers gets no listener and so has no entry here.
   */
  public View view7f0901e4;

  public View view7f09037c;

  public View view7f0905d4;

  public View view7f090544;

  public View view7f090545;

  public View view7f090650;

  public View view7f0903ae;

  public View view7f0901db;

  /**
   * Utils.findRequiredView throws if an id is absent from source, using the description string to
   * name the field or method that needed it; every lookup here is required.
   */
  @UiThread
  public EPubViewerSettingsDialog_ViewBinding(EPubViewerSettingsDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.decreaseFont, "field 'mDecreaseFont' and method 'decreaseFont'");
    target.mDecreaseFont = Utils.castView(view, R.id.decreaseFont, "field 'mDecreaseFont'", Button.class);
    view7f0901e4 = view;
    // The debouncing listener ignores further clicks until it re-enables itself after the current
    // one, so near-simultaneous repeats reach decreaseFont only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.decreaseFont();
      }
    });
    view = Utils.findRequiredView(source, R.id.increaseFont, "field 'mIncreaseFont' and method 'increaseFont'");
    target.mIncreaseFont = Utils.castView(view, R.id.increaseFont, "field 'mIncreaseFont'", Button.class);
    view7f09037c = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.increaseFont();
      }
    });
    view = Utils.findRequiredView(source, R.id.selectFont, "field 'mSelectFont' and method 'selectFont'");
    target.mSelectFont = Utils.castView(view, R.id.selectFont, "field 'mSelectFont'", Button.class);
    view7f0905d4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.selectFont();
      }
    });
    view = Utils.findRequiredView(source, R.id.rbDigital, "field 'rbDigital' and method 'selectDigitalPagination'");
    target.rbDigital = Utils.castView(view, R.id.rbDigital, "field 'rbDigital'", RadioButton.class);
    view7f090544 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.selectDigitalPagination();
      }
    });
    view = Utils.findRequiredView(source, R.id.rbPrint, "field 'rbPrint' and method 'selectPrintPagination'");
    target.rbPrint = Utils.castView(view, R.id.rbPrint, "field 'rbPrint'", RadioButton.class);
    view7f090545 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.selectPrintPagination();
      }
    });
    target.lPageNumbers = Utils.findRequiredViewAsType(source, R.id.lPageNumbers, "field 'lPageNumbers'", LinearLayout.class);
    // Unlike the click listeners, the checked-change listener set below also fires when setChecked
    // changes the state in code, so programmatic updates reach setSwScrolledDoc as well.
    view = Utils.findRequiredView(source, R.id.swScrolledDoc, "field 'swScrolledDoc' and method 'setSwScrolledDoc'");
    target.swScrolledDoc = Utils.castView(view, R.id.swScrolledDoc, "field 'swScrolledDoc'", SwitchMaterial.class);
    view7f090650 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // castParam casts the reported button to SwitchMaterial, the parameter type that
        // setSwScrolledDoc declares.
        target.setSwScrolledDoc(Utils.castParam(buttonView, "onCheckedChanged", 0, "setSwScrolledDoc", 0, SwitchMaterial.class), isChecked);
      }
    });
    // lightMode and darkMode have no view field in the dialog; only their click listeners are
    // wired.
    view = Utils.findRequiredView(source, R.id.lightMode, "method 'lightMode'");
    view7f0903ae = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.lightMode();
      }
    });
    view = Utils.findRequiredView(source, R.id.darkMode, "method 'darkMode'");
    view7f0901db = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.darkMode();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EPubViewerSettingsDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these fields are cleared, the dialog holds no references into the view tree, so its
    // handlers must not run past this point.
    target.mDecreaseFont = null;
    target.mIncreaseFont = null;
    target.mSelectFont = null;
    target.rbDigital = null;
    target.rbPrint = null;
    target.lPageNumbers = null;
    target.swScrolledDoc = null;

    // Listeners are removed before the views are dropped, so these views can no longer call back
    // into the dialog.
    view7f0901e4.setOnClickListener(null);
    view7f0901e4 = null;
    view7f09037c.setOnClickListener(null);
    view7f09037c = null;
    view7f0905d4.setOnClickListener(null);
    view7f0905d4 = null;
    view7f090544.setOnClickListener(null);
    view7f090544 = null;
    view7f090545.setOnClickListener(null);
    view7f090545 = null;
    ((CompoundButton) view7f090650).setOnCheckedChangeListener(null);
    view7f090650 = null;
    view7f0903ae.setOnClickListener(null);
    view7f0903ae = null;
    view7f0901db.setOnClickListener(null);
    view7f0901db = null;
  }
}
