/*
 * Binds ReaderPdfActivity's seek bar and page number field and attaches click handlers for page
 * number, search, zoom and the contextual action bar buttons, each forwarding to one method on the
 * activity. The base class binding runs first through super. Every clickable view is kept in its
 * own field so unbind can detach its listener later. ButterKnife's DebouncingOnClickListener drops
 * a click that arrives right after another, so a fast double tap triggers one call.
 */
package za.co.lannelor.ui.reader;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.soldebex.pdf.controls.ThumbnailSlider;

import za.co.lannelor.R;

public class ReaderPdfActivity_ViewBinding extends ReaderActivity_ViewBinding {
    public ReaderPdfActivity target;

    /**
     * Each view field below holds a clicked view only between binding and unbind, and is null
     * afterwards.
     */
    public View toolbarPageNumberView;

    public View searchView;

    public View zoomOutView;

    public View zoomInView;

    public View cabColor1View;

    public View cabColor2View;

    public View cabColor3View;

    public View cabColor4View;

    public View cabColor5View;

    public View cabBtnNoteView;

    public View cabBtnHighlightView;

    public View cabBtnLinkView;

    public View cabBtnLinkResourceView;

    public View cabBtnSpeakView;

    public View cabBtnHighlightRemoveView;

    public ReaderPdfActivity_ViewBinding(ReaderPdfActivity target, View source) {
        super(target, source);

        this.target = target;

        // The thumbnail slider is optional, so seekBar stays null when the layout lacks it.
        target.seekBar = Utils.findOptionalViewAsType(source, R.id.thumbnailSlider,
                "field 'seekBar'", ThumbnailSlider.class);
        View view;
        // The page number view is both a bound field and a click target. It is found once, then
        // cast to TextView, and the description names both uses for the error message.
        view = Utils.findRequiredView(source, R.id.toolbar_page_number,
                "field 'toolbarPageNumber' and method 'pageNumberClicked'");
        target.toolbarPageNumber = Utils.castView(view, R.id.toolbar_page_number,
                "field 'toolbarPageNumber'", TextView.class);
        toolbarPageNumberView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.pageNumberClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.search, "method 'doSearch'");
        searchView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.doSearch();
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
        // All five colour buttons share onCabColorSelected and pass the clicked view, so the
        // handler can tell which colour was chosen.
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
        view = Utils.findRequiredView(source, R.id.cab_btn_note, "method 'onCabNote'");
        cabBtnNoteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCabNote();
            }
        });
        view = Utils.findRequiredView(source, R.id.cab_btn_highlight, "method 'onCabHighlight'");
        cabBtnHighlightView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCabHighlight();
            }
        });
        view = Utils.findRequiredView(source, R.id.cab_btn_link, "method 'onCabLink'");
        cabBtnLinkView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCabLink();
            }
        });
        view = Utils.findRequiredView(source, R.id.cab_btn_link_resource,
                "method 'onCabLinkResource'");
        cabBtnLinkResourceView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCabLinkResource();
            }
        });
        view = Utils.findRequiredView(source, R.id.cab_btn_speak, "method 'onSpeak'");
        cabBtnSpeakView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // castParam checks that the clicked view is an ImageButton before handing it to
                // onSpeak, and throws if it is not.
                target.onSpeak(Utils.castParam(p0, "doClick", 0, "onSpeak", 0,
                        ImageButton.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.cab_btn_highlight_remove,
                "method 'onCabHighlightRemove'");
        cabBtnHighlightRemoveView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCabHighlightRemove();
            }
        });
    }

    @Override
    public void unbind() {
        // Order matters here: guard against a second unbind, clear the activity fields, detach
        // each listener, then unbind the base class.
        ReaderPdfActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.seekBar = null;
        target.toolbarPageNumber = null;

        // Each anonymous listener holds the activity through target, so it is removed before the
        // view reference is dropped.
        toolbarPageNumberView.setOnClickListener(null);
        toolbarPageNumberView = null;
        searchView.setOnClickListener(null);
        searchView = null;
        zoomOutView.setOnClickListener(null);
        zoomOutView = null;
        zoomInView.setOnClickListener(null);
        zoomInView = null;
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
        cabBtnNoteView.setOnClickListener(null);
        cabBtnNoteView = null;
        cabBtnHighlightView.setOnClickListener(null);
        cabBtnHighlightView = null;
        cabBtnLinkView.setOnClickListener(null);
        cabBtnLinkView = null;
        cabBtnLinkResourceView.setOnClickListener(null);
        cabBtnLinkResourceView = null;
        cabBtnSpeakView.setOnClickListener(null);
        cabBtnSpeakView = null;
        cabBtnHighlightRemoveView.setOnClickListener(null);
        cabBtnHighlightRemoveView = null;

        super.unbind();
    }
}
