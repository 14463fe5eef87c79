/*
 * onCreateView binds the layout, gives the window a transparent background and no title, and fills
 * the list through FontAdapter from Fonts.fonts(). The adapter gets the FragmentManager passed to
 * the dialog and uses the activity of that manager's first fragment to reach the assets for each
 * row's typeface. Click listeners are set each time a row is bound and removed when it is
 * recycled, so a reused row never keeps another font's listener.
 */
package za.co.lannelor.ui.reader.settings;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

import za.co.lannelor.R;
import za.co.lannelor.epub.ui.fonts.EPubFont;
import za.co.lannelor.epub.ui.fonts.Fonts;
import za.co.lannelor.ui.widget.DividerItemDecoration;
import za.co.lannelor.ui.widget.RecyclerArrayAdapter;
import za.co.lannelor.ui.widget.VerticalSpaceItemDecoration;

/**
 * Lists the EPUB fonts, each drawn in its own typeface, and reports a tapped font to mListener.
 * The lint check is suppressed because the constructor takes arguments; the no-argument one only
 * lets the fragment manager rebuild it.
 */
@SuppressLint("ValidFragment")
public class EPubSelectFontDialog extends DialogFragment {
    /**
     * Assigned by ButterKnife.bind in onCreateView.
     */
    @BindView(R.id.list_view)
    protected RecyclerView mListView;
    public RecyclerArrayAdapter mListAdapter;
    /**
     * Used only by FontAdapter to reach an activity's assets; it is null when the fragment is
     * rebuilt through the no-argument constructor.
     */
    public FragmentManager fm;
    public OnFontSelectedListener mListener;

    public interface OnFontSelectedListener {
        void onFontSelected(EPubFont font);
    }

    public EPubSelectFontDialog(OnFontSelectedListener listener, FragmentManager fm) {
        this.mListener = listener;
        this.fm = fm;
    }

    // The fragment manager rebuilds a shown dialog through this constructor when the activity is
    // recreated. Its collaborators are gone then, so the dialog closes.
    public EPubSelectFontDialog() {
        this(null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the listener is checked here; fm is null in the same case.
        if (mListener == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent passed, the layout_ attributes on the root of this layout are not
        // applied.
        View root = inflater.inflate(R.layout.dialog_epub_font_select, null);
        ButterKnife.bind(this, root);

        // The window is changed only when the dialog and its window both exist; requestFeature
        // only works before the window's content is set, so it is called here rather than later.
        if(getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // The adapter reads the dialog's fm and listener directly, so both must be set before the
        // view is created.
        mListAdapter = new FontAdapter(fm, mListener, Fonts.fonts());

        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mListView.addItemDecoration(new VerticalSpaceItemDecoration(1));
        mListView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider));
        mListView.setAdapter(mListAdapter);

        return root;
    }

    /**
     * One row of the list; layoutTypeface lets a recycled row go back to its layout typeface when
     * it is bound to the "default" font.
     */
    public class FontViewHolder extends RecyclerView.ViewHolder {
        @BindView(android.R.id.text1) public TextView textView;
        private Typeface layoutTypeface;

        public FontViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // Taken right after binding and before any font is applied, so it holds the layout's
            // own typeface.
            layoutTypeface = textView.getTypeface();
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

                }
            });
        }
    }

    /**
     * Feeds the font list into FontViewHolder rows; the base-type overrides cast to FontViewHolder
     * and pass the call to the typed overloads.
     */
    public class FontAdapter extends RecyclerArrayAdapter {
        public FragmentManager fm;
        public OnFontSelectedListener mListener;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder creates only FontViewHolder.
            onBindViewHolder((FontViewHolder)holder, position);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            onViewRecycled((FontViewHolder) holder);
        }

        public FontAdapter(FragmentManager fm, OnFontSelectedListener listener, ArrayList<EPubFont> fonts) {
            super(fonts);
            mListener = listener;
            this.fm = fm;
        }

        @Override
        public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_font, parent, false);

            // The cast above needs list_item_font to have a LinearLayout root, or it throws
            // ClassCastException.
            return new FontViewHolder(v);
        }

        public void onBindViewHolder(FontViewHolder holder, int position) {
            EPubFont font = (EPubFont) getItem(position);
            holder.textView.setText(font.displayName);
            // Needs fm to hold at least one fragment, and the first fragment must be attached to
            // an activity.
            AssetManager mgr = fm.getFragments().get(0).getActivity().getAssets();
            // "default", in any case, keeps the TextView's typeface. Any other name loads an
            // asset, e.g. fontName "Serif" loads lannelor-fonts/Serif.ttf.
            if(!font.fontName.equalsIgnoreCase("default")) {
                // The typeface is loaded on every bind, and a missing asset file makes
                // createFromAsset throw.
                Typeface tf = Typeface.createFromAsset(mgr, "lannelor-fonts/" + font.fontName + ".ttf");
                holder.textView.setTypeface(tf);
            } else {
                // A recycled holder may still show another font, so the layout's typeface is put
                // back.
                holder.textView.setTypeface(holder.layoutTypeface);
            }

            // A new listener is set on every bind and captures this row's font; onViewRecycled
            // removes it.
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only reports the font; nothing here dismisses the dialog.
                    mListener.onFontSelected(font);
                }
            });
        }

        public void onViewRecycled(FontViewHolder holder) {
            // Removes the click listener so the recycled row no longer refers to the old font.
            holder.textView.setOnClickListener(null);
            super.onViewRecycled(holder);
        }
    }
}
