/*
 * Shows the reader's display settings as a dialog and turns each control change into a new
 * ViewerSettings for the caller. onCreateView binds the views and calls configureButtons, which
 * copies the current settings into the controls. Every handler builds a fresh ViewerSettings from
 * mOriginalSettings with one value changed, passes it to mListener, then stores it back in
 * mOriginalSettings so the next change starts from it. The font picker is a second dialog shown
 * through the same fragment manager; its callback applies the chosen font and reruns
 * configureButtons.
 */
package za.co.lannelor.ui.reader.settings;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.readium.sdk.android.launcher.model.ViewerSettings;

import za.co.lannelor.R;
import za.co.lannelor.epub.ui.fonts.EPubFont;
import za.co.lannelor.epub.ui.fonts.Fonts;

/**
 * The lint check is suppressed because the dialog takes its collaborators through a constructor
 * with arguments; the no-argument one only lets the fragment manager rebuild it.
 */
@SuppressLint("ValidFragment")
public class EPubViewerSettingsDialog extends DialogFragment {

    @BindView(R.id.decreaseFont)
    Button mDecreaseFont;

    @BindView(R.id.increaseFont)
    Button mIncreaseFont;

    @BindView(R.id.selectFont)
    Button mSelectFont;
    // The button's own typeface, put back when the default font is chosen.
    private Typeface mSelectFontTypeface;

    @BindView(R.id.rbDigital)
    RadioButton rbDigital;

    @BindView(R.id.rbPrint)
    RadioButton rbPrint;

    @BindView(R.id.lPageNumbers)
    LinearLayout lPageNumbers;

    @BindView(R.id.swScrolledDoc)
    SwitchMaterial swScrolledDoc;

    /**
     * Called once per change, before the dialog stores the new settings as its own current value.
     */
    public interface OnEPubViewerSettingsChange {
        void onEPubViewerSettingsChange(ViewerSettings settings);
    }

    /**
     * Holds the current settings, not the ones the dialog opened with, because each handler
     * replaces it after notifying the listener. Handlers and configureButtons read it without a
     * null check, so it must be set before the view is created.
     */
    public ViewerSettings mOriginalSettings;
    public OnEPubViewerSettingsChange mListener;
    /**
     * When false, configureButtons hides the page-number options and setSwScrolledDoc never shows
     * them again, whatever the scroll mode.
     */
    public boolean hasDefinedPageBreaks;
    /**
     * Used to show the font picker and, in configureButtons, to reach an activity's assets.
     */
    public FragmentManager fm;

    public EPubViewerSettingsDialog(FragmentManager f, OnEPubViewerSettingsChange listener,
                                    ViewerSettings originalSettings, boolean hasDefinedPageBreaks) {
        this.fm = f;
        this.mListener = listener;
        this.mOriginalSettings = originalSettings;
        this.hasDefinedPageBreaks = hasDefinedPageBreaks;
    }

    // The fragment manager rebuilds a shown dialog through this constructor when the activity is
    // recreated. Its collaborators are gone then, so the dialog closes.
    public EPubViewerSettingsDialog() {
        this(null, null, null, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mListener == null) {
            dismiss();
        }
    }

    /**
     * Copies mOriginalSettings into the bound views, so it must run after ButterKnife.bind. It
     * only ever disables the font-size buttons and only ever hides lPageNumbers; enabling and
     * showing them again is left to the handlers. It runs again after a font is picked, which
     * refreshes the font button's label and typeface.
     */
    public final void configureButtons() {
        if (!this.hasDefinedPageBreaks)
            this.lPageNumbers.setVisibility(View.GONE);
        // The bounds are 25 and 200, matching the 25-point steps of the size handlers: a size of
        // 200 greys out the increase button and a size of 25 greys out the decrease button.
        int fontSize = this.mOriginalSettings.getFontSize();
        if (fontSize >= 200)
            this.mIncreaseFont.setEnabled(false);
        if (fontSize <= 25)
            this.mDecreaseFont.setEnabled(false);

        EPubFont font = Fonts.getDisplayName(this.mOriginalSettings.getFontName());
        this.mSelectFont.setText(font.displayName);
        // Captured only on the first run, before any book font has been applied to the button, so
        // later runs can restore the layout's typeface.
        if (this.mSelectFontTypeface == null)
            this.mSelectFontTypeface = this.mSelectFont.getTypeface();
        if (!font.fontName.equalsIgnoreCase("default")) {
            // A non-default font is previewed on the button by loading
            // lannelor-fonts/<fontName>.ttf from the assets of the first fragment's activity in
            // fm. A name of "default", in any letter case, keeps the button's own typeface.
            Typeface typeface = Typeface.createFromAsset(this.fm.getFragments().get(0).getActivity().getAssets(), "lannelor-fonts/" + font.fontName + ".ttf");
            this.mSelectFont.setTypeface(typeface);
        } else {
            this.mSelectFont.setTypeface(this.mSelectFontTypeface);
        }

        // Any pagination mode other than DIGITAL checks the print button. These setChecked calls
        // do not reach the pagination handlers, which are bound to clicks.
        if (this.mOriginalSettings.getPaginationMode() == ViewerSettings.PaginationMode.DIGITAL) {
            this.rbDigital.setChecked(true);
            this.rbPrint.setChecked(false);
        }
        else {
            this.rbDigital.setChecked(false);
            this.rbPrint.setChecked(true);
        }

        // If this changes the switch's state, its checked-change listener fires, so
        // setSwScrolledDoc reports the same settings to the listener once more and, for DOCUMENT,
        // hides lPageNumbers.
        ViewerSettings.ScrollMode scrollMode = this.mOriginalSettings.getScrollMode();
        this.swScrolledDoc.setChecked(scrollMode == ViewerSettings.ScrollMode.DOCUMENT);
    }

    /**
     * Adds 25 to the size. The only upper bound is this button being disabled once the new size
     * reaches 200: 175 becomes 200 and the button greys out. Decrease is enabled first because the
     * size has just moved off the low end. Every settings object this dialog builds uses SINGLE
     * spread mode and 0 as the fourth argument.
     */
    @OnClick(R.id.increaseFont)
    public void increaseFont() {
        this.mDecreaseFont.setEnabled(true);
        int fontSize = this.mOriginalSettings.getFontSize() + 25;
        if (fontSize >= 200)
            this.mIncreaseFont.setEnabled(false);
        ViewerSettings settings = new ViewerSettings(ViewerSettings.SyntheticSpreadMode.SINGLE, this.mOriginalSettings.getScrollMode(),
                fontSize, 0, this.mOriginalSettings.isLightMode(), this.mOriginalSettings.getFontName(), this.mOriginalSettings.getPaginationMode());
        this.mListener.onEPubViewerSettingsChange(settings);
        mOriginalSettings = settings;
    }

    /**
     * Mirror of increaseFont: subtracts 25 and disables itself once the new size is 25 or below,
     * so 50 becomes 25 and the button greys out.
     */
    @OnClick(R.id.decreaseFont)
    public void decreaseFont() {
        this.mIncreaseFont.setEnabled(true);
        int fontSize = this.mOriginalSettings.getFontSize() - 25;
        if (fontSize <= 25)
            this.mDecreaseFont.setEnabled(false);
        ViewerSettings settings = new ViewerSettings(ViewerSettings.SyntheticSpreadMode.SINGLE, this.mOriginalSettings.getScrollMode(),
                fontSize, 0, this.mOriginalSettings.isLightMode(), this.mOriginalSettings.getFontName(), this.mOriginalSettings.getPaginationMode());
        this.mListener.onEPubViewerSettingsChange(settings);
        mOriginalSettings = settings;
    }

    /**
     * Only the light-mode flag changes, to true here and to false in darkMode.
     */
    @OnClick(R.id.lightMode)
    public void lightMode() {
        ViewerSettings settings = new ViewerSettings(ViewerSettings.SyntheticSpreadMode.SINGLE, this.mOriginalSettings.getScrollMode(),
                this.mOriginalSettings.getFontSize(), 0, true, this.mOriginalSettings.getFontName(), this.mOriginalSettings.getPaginationMode());
        this.mListener.onEPubViewerSettingsChange(settings);
        mOriginalSettings = settings;
    }

    @OnClick(R.id.darkMode)
    public void darkMode() {
        ViewerSettings settings = new ViewerSettings(ViewerSettings.SyntheticSpreadMode.SINGLE, this.mOriginalSettings.getScrollMode(),
                this.mOriginalSettings.getFontSize(), 0, false, this.mOriginalSettings.getFontName(), this.mOriginalSettings.getPaginationMode());
        this.mListener.onEPubViewerSettingsChange(settings);
        mOriginalSettings = settings;
    }

    /**
     * Shows the picker on fm with the tag "dialog". Its callback rebuilds the settings with the
     * chosen font's fontName, notifies the listener, stores the result and reruns
     * configureButtons, so the button shows the new font's name and typeface.
     */
    @OnClick(R.id.selectFont)
    public void selectFont() {
        FragmentTransaction transaction = this.fm.beginTransaction();

        EPubSelectFontDialog dialogFragment = new EPubSelectFontDialog(font -> {
            ViewerSettings settings = new ViewerSettings(ViewerSettings.SyntheticSpreadMode.SINGLE, mOriginalSettings.getScrollMode(),
                    mOriginalSettings.getFontSize(), 0, mOriginalSettings.isLightMode(), font.fontName, mOriginalSettings.getPaginationMode());
            mListener.onEPubViewerSettingsChange(settings);
            mOriginalSettings = settings;
            configureButtons();
        }, this.fm);
        dialogFragment.show(this.fm, "dialog");

        transaction.commit();
    }

    /**
     * Bound to clicks rather than to checked changes, so this reports DIGITAL even when the button
     * was already checked.
     */
    @OnClick(R.id.rbDigital)
    public void selectDigitalPagination() {
        ViewerSettings settings = new ViewerSettings(ViewerSettings.SyntheticSpreadMode.SINGLE, this.mOriginalSettings.getScrollMode(),
                this.mOriginalSettings.getFontSize(), 0, this.mOriginalSettings.isLightMode(),
                this.mOriginalSettings.getFontName(), ViewerSettings.PaginationMode.DIGITAL);
        this.mListener.onEPubViewerSettingsChange(settings);
        mOriginalSettings = settings;
    }

    @OnClick(R.id.rbPrint)
    public void selectPrintPagination() {
        ViewerSettings settings = new ViewerSettings(ViewerSettings.SyntheticSpreadMode.SINGLE, this.mOriginalSettings.getScrollMode(),
                this.mOriginalSettings.getFontSize(), 0, this.mOriginalSettings.isLightMode(),
                this.mOriginalSettings.getFontName(), ViewerSettings.PaginationMode.PRINT);
        this.mListener.onEPubViewerSettingsChange(settings);
        mOriginalSettings = settings;
    }

    /**
     * Reached both from taps and from any setChecked call that changes the switch's state, as in
     * configureButtons.
     */
    @OnCheckedChanged(R.id.swScrolledDoc)
    public void setSwScrolledDoc(SwitchMaterial v, boolean checked) {
        // Unchecked gives AUTO with the page-number options shown if the book defines page breaks;
        // checked gives DOCUMENT with them hidden.
        ViewerSettings.ScrollMode scrollMode = ViewerSettings.ScrollMode.AUTO;
        if (checked) {
            this.lPageNumbers.setVisibility(View.GONE);
            scrollMode = ViewerSettings.ScrollMode.DOCUMENT;
        }
        else if (this.hasDefinedPageBreaks)
            this.lPageNumbers.setVisibility(View.VISIBLE);

        ViewerSettings settings = new ViewerSettings(ViewerSettings.SyntheticSpreadMode.SINGLE, scrollMode,
                this.mOriginalSettings.getFontSize(), 0, this.mOriginalSettings.isLightMode(),
                this.mOriginalSettings.getFontName(), this.mOriginalSettings.getPaginationMode());
        this.mListener.onEPubViewerSettingsChange(settings);
        mOriginalSettings = settings;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_epub_viewer_settings, null);
        // Binding fills the view fields and attaches the handlers. configureButtons reads those
        // fields, so it has to come after this call.
        ButterKnife.bind(this, view);
        this.configureButtons();
        // Gives the dialog window a transparent background and removes its title bar. Both steps
        // are skipped when the fragment has no dialog or the dialog has no window.
        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        }
        return view;
    }
}
