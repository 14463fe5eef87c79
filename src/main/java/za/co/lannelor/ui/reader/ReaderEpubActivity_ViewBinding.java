/*
 * Extends the base reader bindings with the EPUB reader's controls for pagination, tap zones,
 * zoom, search and the selection toolbar. The constructor first lets the base class fill the
 * shared fields. It then looks up the EPUB views, all as required, and attaches debounced click
 * listeners that call methods on ReaderEpubActivity such as pageLeft, zoomIn or
 * onCabColorSelected. Each view that gets a listener is kept in a field so unbind can detach it.
 * unbind clears this class's fields and listeners first and then calls the base unbind, so one
 * call releases both levels.
 */
package za.co.lannelor.ui.reader;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import za.co.lannelor.R;
import za.co.lannelor.epub.ui.widget.EpubWebView;

/**
 * This target field has the narrower type and hides the base field of the same name; both are set
 * at construction, and each unbind clears its own.
 */
public class ReaderEpubActivity_ViewBinding extends ReaderActivity_ViewBinding {
  public ReaderEpubActivity target;

  /**
   * Each of these fields holds a view that got a listener, only so unbind can detach it; all of
   * them are non-null from construction until unbind.
   */
  public View pageNumberView;

  public View tapLeftView;

  public View tapRightView;

  public View cabColor1View;

  public View cabColor2View;

  public View cabColor3View;

  public View cabColor4View;

  public View cabColor5View;

  public View settingsView;

  public View zoomOutView;

  public View zoomInView;

  public View cabNoteView;

  public View cabLinkView;

  public View cabLinkResourceView;

  public View searchView;

  public View cabSpeakView;

  public View cabHighlightRemoveView;

  public ReaderEpubActivity_ViewBinding(final ReaderEpubActivity target, View source) {
    // The base constructor runs first, so shared fields such as mCabColor1 and btnSettings, and
    // the toc, back and close listeners, are already in place before the lookups below.
    super(target, source);

    // Needed because this class's target hides the base one; without it, unbind here would read
    // null and throw.
    this.target = target;

    View view;
    target.epubWebView = Utils.findRequiredViewAsType(source, R.id.reader_ctrl, "field 'epubWebView'", EpubWebView.class);
    target.lCalculated = Utils.findRequiredViewAsType(source, R.id.calculated_pagination, "field 'lCalculated'", LinearLayout.class);
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.thumbnailSlider, "field 'seekBar'", SeekBar.class);
    // The view is looked up once and used for both the field and the listener; castView throws if
    // it is not a TextView, and the description names both uses so the error message says which
    // binding failed.
    view = Utils.findRequiredView(source, R.id.toolbar_page_number, "field 'toolbarPageNumber' and method 'pageNumberClicked'");
    target.toolbarPageNumber = Utils.castView(view, R.id.toolbar_page_number, "field 'toolbarPageNumber'", TextView.class);
    pageNumberView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pageNumberClicked();
      }
    });
    target.paginationProgressBar = Utils.findRequiredViewAsType(source, R.id.pagination_progress_bar, "field 'paginationProgressBar'", ProgressBar.class);
    // Each tap zone is cast to Button and forwards to pageLeft or pageRight through a debounced
    // listener, so a tap that lands before the previous one has been handled is dropped.
    view = Utils.findRequiredView(source, R.id.tapLeft, "field 'bTapLeft' and method 'pageLeft'");
    target.bTapLeft = Utils.castView(view, R.id.tapLeft, "field 'bTapLeft'", Button.class);
    tapLeftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pageLeft();
      }
    });
    view = Utils.findRequiredView(source, R.id.tapRight, "field 'bTapRight' and method 'pageRight'");
    target.bTapRight = Utils.castView(view, R.id.tapRight, "field 'bTapRight'", Button.class);
    tapRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pageRight();
      }
    });
    // lDefined, bPrev, bNext, ePage and lPageLabel are only stored as fields; this class attaches
    // no listener to the previous and next buttons.
    target.lDefined = Utils.findRequiredViewAsType(source, R.id.defined_pagination, "field 'lDefined'", LinearLayout.class);
    target.bPrev = Utils.findRequiredViewAsType(source, R.id.page_up, "field 'bPrev'", Button.class);
    target.bNext = Utils.findRequiredViewAsType(source, R.id.page_down, "field 'bNext'", Button.class);
    target.ePage = Utils.findRequiredViewAsType(source, R.id.page, "field 'ePage'", EditText.class);
    target.lPageLabel = Utils.findRequiredViewAsType(source, R.id.page_label, "field 'lPageLabel'", TextView.class);
    // The five colour buttons share one handler that receives the clicked view, so
    // onCabColorSelected can tell which colour was chosen. The base class looks up these ids as
    // optional, but here they are required, so this layout must contain all five.
    view = Utils.findRequiredView(source, R.id.cab_color1, "method 'onCabColorSelected'");
    cabColor1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCabColorSelected(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cab_color2, "method 'onCabColorSelected'");
    cabColor2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCabColorSelected(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cab_color3, "method 'onCabColorSelected'");
    cabColor3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCabColorSelected(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cab_color4, "method 'onCabColorSelected'");
    cabColor4View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCabColorSelected(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cab_color5, "method 'onCabColorSelected'");
    cabColor5View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCabColorSelected(p0);
      }
    });
    // settings is optional in the base lookup but required here, so a layout without it makes this
    // constructor throw IllegalStateException.
    view = Utils.findRequiredView(source, R.id.settings, "method 'showSettingsDialog'");
    settingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showSettingsDialog();
      }
    });
    view = Utils.findRequiredView(source, R.id.zoom_out, "method 'zoomOut'");
    zoomOutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.zoomOut();
      }
    });
    view = Utils.findRequiredView(source, R.id.zoom_in, "method 'zoomIn'");
    zoomInView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.zoomIn();
      }
    });
    view = Utils.findRequiredView(source, R.id.cab_btn_note, "method 'onCabNote'");
    cabNoteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCabNote();
      }
    });
    view = Utils.findRequiredView(source, R.id.cab_btn_link, "method 'onCabLink'");
    cabLinkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCabLink();
      }
    });
    view = Utils.findRequiredView(source, R.id.cab_btn_link_resource, "method 'onCabLinkResource'");
    cabLinkResourceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCabLinkResource();
      }
    });
    view = Utils.findRequiredView(source, R.id.search, "method 'searchClicked'");
    searchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.searchClicked();
      }
    });
    // castParam converts the clicked view to ImageButton before onSpeak is called, and throws
    // IllegalStateException if the view with this id is some other type.
    view = Utils.findRequiredView(source, R.id.cab_btn_speak, "method 'onSpeak'");
    cabSpeakView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSpeak(Utils.castParam(p0, "doClick", 0, "onSpeak", 0, ImageButton.class));
      }
    });
    // The base class already bound this id to mCabRemove as an optional field; here the view also
    // gets its click handler, and its absence becomes an error.
    view = Utils.findRequiredView(source, R.id.cab_btn_highlight_remove, "method 'onCabHighlightRemove'");
    cabHighlightRemoveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCabHighlightRemove();
      }
    });
  }

  @Override
  public void unbind() {
    // Same guard as in the base class: reading target and then nulling it makes a repeated unbind
    // throw before anything is touched.
    ReaderEpubActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.epubWebView = null;
    target.lCalculated = null;
    target.seekBar = null;
    target.toolbarPageNumber = null;
    target.paginationProgressBar = null;
    target.bTapLeft = null;
    target.bTapRight = null;
    target.lDefined = null;
    target.bPrev = null;
    target.bNext = null;
    target.ePage = null;
    target.lPageLabel = null;

    // No null checks are needed, because each of these views came from a required lookup, which
    // throws rather than leave the field null.
    pageNumberView.setOnClickListener(null);
    pageNumberView = null;
    tapLeftView.setOnClickListener(null);
    tapLeftView = null;
    tapRightView.setOnClickListener(null);
    tapRightView = null;
    cabColor1View.setOnClickListener(null);
    cabColor1View = null;
    cabColor2View.setOnClickListener(null);
    cabColor2View = null;
    cabColor3View.setOnClickListener(null);
    cabColor3View = null;
    cabColor4View.setOnClickListener(null);
    cabColor4View = null;
    cabColor5View.setOnClickListener(null);
    cabColor5View = null;
    settingsView.setOnClickListener(null);
    settingsView = null;
    zoomOutView.setOnClickListener(null);
    zoomOutView = null;
    zoomInView.setOnClickListener(null);
    zoomInView = null;
    cabNoteView.setOnClickListener(null);
    cabNoteView = null;
    cabLinkView.setOnClickListener(null);
    cabLinkView = null;
    cabLinkResourceView.setOnClickListener(null);
    cabLinkResourceView = null;
    searchView.setOnClickListener(null);
    searchView = null;
    cabSpeakView.setOnClickListener(null);
    cabSpeakView = null;
    cabHighlightRemoveView.setOnClickListener(null);
    cabHighlightRemoveView = null;

    // The base unbind clears mAppBar, the cab fields and the toc, back and close listeners, which
    // this method does not touch; its guard checks the base target, which was set separately at
    // construction.
    super.unbind();
  }
}
