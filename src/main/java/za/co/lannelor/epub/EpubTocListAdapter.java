/*
 * Lists a flattened epub table of contents in a RecyclerView, one row per TocItem, and reports a
 * tapped entry to TOCActions as a Location. Binding casts each item to a TocItem wrapping a
 * TOCReference, the shape EpubUtil.getBookmarkList builds. Nesting is shown by leading tabs. Click
 * listeners are set on bind and removed again on recycle.
 */
package za.co.lannelor.epub;

import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

import nl.siegmann.epublib.domain.TOCReference;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.TocItem;
import za.co.lannelor.ui.reader.dialogs.TOCActions;
import za.co.lannelor.ui.widget.RecyclerArrayAdapter;
import za.co.lannelor.util.helper.StringHelper;

public class EpubTocListAdapter extends RecyclerArrayAdapter {
    public final LayoutInflater layoutInflater;
    public final TOCActions tocActions;

    /**
     * Each row view registers this holder as its context-menu listener, and ButterKnife fills
     * text1 through the generated ViewBinding.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        @BindView(android.R.id.text1) public TextView text1;

        public ViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);

            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }
    }

    public EpubTocListAdapter(TOCActions tocActions, ArrayList refs) {
        super(refs);

        this.tocActions = tocActions;

        // The inflater comes from the application context, not from an activity.
        layoutInflater = LayoutInflater.from(LannelorApplication.one());

        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.list_item_toc, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are always created by onCreateViewHolder, so the cast to ViewHolder holds.
        onBindViewHolder((ViewHolder) holder, position);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        final TocItem ref = (TocItem) getItem(position);

        final TOCReference tocReference = (TOCReference) ref.getItem();

        // Example: a level-2 entry titled "Notes" shows as two tab characters followed by "Notes".
        final String title = StringHelper.repeat("\t", ref.getLevel()) + tocReference.getTitle();

        holder.text1.setText(title);

        holder.itemView.setOnClickListener((v) -> {
            // Entries without a target resource do nothing when tapped.
            if (tocReference.getResource() == null) {
                return;
            }

            Location location = new Location();
            location.setFile(tocReference.getResource().getHref());
            // The href picks the file, and the fragment id picks the anchor within it.
            location.setPosition(tocReference.getFragmentId());

            tocActions.onTocSelected(location);
        });
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        onViewRecycled((ViewHolder) holder);
    }

    public void onViewRecycled(ViewHolder holder) {
        // Removing the listeners keeps a recycled row from reporting the previous entry's
        // reference before it is bound again.
        holder.itemView.setOnLongClickListener(null);
        holder.itemView.setOnClickListener(null);

        super.onViewRecycled(holder);
    }

}
