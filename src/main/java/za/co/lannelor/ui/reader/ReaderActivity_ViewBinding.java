/*
 * Connects a ReaderActivity to the views under a given root view, and later releases them. The
 * constructor looks up each view by id and stores it in one of the activity's fields. It then
 * attaches debounced click listeners that send clicks on toc, back and close to the activity's
 * showTOC and close methods. unbind undoes all of this once: it nulls the activity's fields and
 * detaches the listeners, and a second call throws. Between construction and unbind, target is
 * non-null.
 */
package za.co.lannelor.ui.reader;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import za.co.lannelor.R;
import za.co.lannelor.ui.widget.CabColorBtn;

/**
 * Implementing Unbinder lets the owner keep this object as a handle and call unbind when its view
 * hierarchy goes away.
 */
public class ReaderActivity_ViewBinding implements Unbinder {
  public ReaderActivity target;

  /**
   * These three fields hold views that got a listener, and exist only so unbind can detach it;
   * each stays null when the layout lacks that id.
   */
  public View tocView;

  public View backView;

  public View closeView;

  /**
   * source must be the root that contains the views; target is stored first so that unbind can
   * later tell whether the bindings are still live.
   */
  public ReaderActivity_ViewBinding(final ReaderActivity target, View source) {
    this.target = target;

    View view;
    // Optional lookups return null when the id is absent from this layout, so the activity has to
    // null-check these fields; a view that exists but has a different class makes the lookup
    // throw.
    target.mAppBar = Utils.findOptionalViewAsType(source, R.id.app_bar, "field 'mAppBar'", Toolbar.class);
    target.bookTitle = Utils.findOptionalViewAsType(source, R.id.book_title, "field 'bookTitle'", TextView.class);
    target.btnSettings = Utils.findOptionalViewAsType(source, R.id.settings, "field 'btnSettings'", ImageButton.class);
    target.lZoomLevel = Utils.findOptionalViewAsType(source, R.id.zoom_level, "field 'lZoomLevel'", TextView.class);
    // loading, container and main_content are required: if the layout lacks any of them,
    // construction throws IllegalStateException, and the quoted field description appears in the
    // message.
    target.loadingContent = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loadingContent'", FrameLayout.class);
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'mContainer'", FrameLayout.class);
    target.mainContent = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'mainContent'", LinearLayout.class);
    target.mFooter = Utils.findOptionalViewAsType(source, R.id.reader_footer, "field 'mFooter'", LinearLayout.class);
    target.mCab = Utils.findOptionalViewAsType(source, R.id.cab, "field 'mCab'", LinearLayout.class);
    target.mCabColor1 = Utils.findOptionalViewAsType(source, R.id.cab_color1, "field 'mCabColor1'", CabColorBtn.class);
    target.mCabColor2 = Utils.findOptionalViewAsType(source, R.id.cab_color2, "field 'mCabColor2'", CabColorBtn.class);
    target.mCabColor3 = Utils.findOptionalViewAsType(source, R.id.cab_color3, "field 'mCabColor3'", CabColorBtn.class);
    target.mCabColor4 = Utils.findOptionalViewAsType(source, R.id.cab_color4, "field 'mCabColor4'", CabColorBtn.class);
    target.mCabColor5 = Utils.findOptionalViewAsType(source, R.id.cab_color5, "field 'mCabColor5'", CabColorBtn.class);
    target.mCabColorSelector = Utils.findOptionalViewAsType(source, R.id.cab_color_selector, "field 'mCabColorSelector'", LinearLayout.class);
    target.mCabHighlight = Utils.findOptionalViewAsType(source, R.id.cab_btn_highlight, "field 'mCabHighlight'", AppCompatImageButton.class);
    target.mCabRemove = Utils.findOptionalViewAsType(source, R.id.cab_btn_highlight_remove, "field 'mCabRemove'", AppCompatImageButton.class);
    target.mCabNote = Utils.findOptionalViewAsType(source, R.id.cab_btn_note, "field 'mCabNote'", ImageButton.class);
    target.mCabLink = Utils.findOptionalViewAsType(source, R.id.cab_btn_link, "field 'mCabLink'", ImageButton.class);
    target.mCabLinkResource = Utils.findOptionalViewAsType(source, R.id.cab_btn_link_resource, "field 'mCabLinkResource'", ImageButton.class);
    target.drawWebView = Utils.findOptionalViewAsType(source, R.id.drawWebView, "field 'drawWebView'", WebView.class);
    // Plain findViewById lets a layout without a toc button skip this binding instead of failing;
    // the view is remembered only when it is found.
    view = source.findViewById(R.id.toc);
    if (view != null) {
      tocView = view;
      // The debouncing listener ignores further clicks until the main thread has handled the
      // current one, so a rapid double tap does not run showTOC twice.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.showTOC();
        }
      });
    }
    // Back and close both go to the same close method; either id may be missing, and each is
    // checked and bound on its own.
    view = source.findViewById(R.id.back);
    if (view != null) {
      backView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.close();
        }
      });
    }
    view = source.findViewById(R.id.close);
    if (view != null) {
      closeView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.close();
        }
      });
    }
  }

  @Override
  public void unbind() {
    // Copying to a local and nulling the field first makes a second unbind fail at once instead of
    // clearing the fields again.
    ReaderActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's fields drops its references to views of the old hierarchy; code that
    // runs afterwards sees null even for the required views.
    target.mAppBar = null;
    target.bookTitle = null;
    target.btnSettings = null;
    target.lZoomLevel = null;
    target.loadingContent = null;
    target.mContainer = null;
    target.mainContent = null;
    target.mFooter = null;
    target.mCab = null;
    target.mCabColor1 = null;
    target.mCabColor2 = null;
    target.mCabColor3 = null;
    target.mCabColor4 = null;
    target.mCabColor5 = null;
    target.mCabColorSelector = null;
    target.mCabHighlight = null;
    target.mCabRemove = null;
    target.mCabNote = null;
    target.mCabLink = null;
    target.mCabLinkResource = null;
    target.drawWebView = null;

    // These null checks match the optional lookups in the constructor, where a listener was
    // attached only to views that were found.
    if (tocView != null) {
      tocView.setOnClickListener(null);
      tocView = null;
    }
    if (backView != null) {
      backView.setOnClickListener(null);
      backView = null;
    }
    if (closeView != null) {
      closeView.setOnClickListener(null);
      closeView = null;
    }
  }
}
