/*
 * Connects ReaderSearchActivity's five view fields to views under an inflated layout, and later
 * clears them. The constructor looks up each id under source and casts it to the field's type,
 * using the quoted field name in the failure message when a view is missing or of the wrong type;
 * unbind nulls the same fields.
 */
package za.co.lannelor.ui.reader;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.R;

public class ReaderSearchActivity_ViewBinding implements Unbinder {
  public ReaderSearchActivity target;

  public ReaderSearchActivity_ViewBinding(ReaderSearchActivity target, View source) {
    this.target = target;

    target.mAppBar = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'mAppBar'", Toolbar.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.results, "field 'mListView'", ListView.class);
    target.mResultSummaryLayout = Utils.findRequiredViewAsType(source, R.id.result_summary_layout, "field 'mResultSummaryLayout'", LinearLayout.class);
    target.mResultSummaryText = Utils.findRequiredViewAsType(source, R.id.result_summary_text, "field 'mResultSummaryText'", TextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, android.R.id.progress, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ReaderSearchActivity target = this.target;
    // A second unbind throws, since target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAppBar = null;
    target.mListView = null;
    target.mResultSummaryLayout = null;
    target.mResultSummaryText = null;
    target.mProgressBar = null;
  }
}
