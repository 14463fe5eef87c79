/*
 * Shows a flattened table of contents in a RecyclerView. Each title is indented by its level, and
 * tapping a row with a known page sends a page location to TOCActions. The untyped RecyclerView
 * callbacks cast to this adapter's ViewHolder and forward to typed overloads. Recycled rows have
 * their click listeners removed.
 */
package za.co.lannelor.pdf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.TocItem;
import za.co.lannelor.domain.TocItemDetail;
import za.co.lannelor.ui.reader.dialogs.TOCActions;
import za.co.lannelor.ui.widget.RecyclerArrayAdapter;
import za.co.lannelor.util.helper.StringHelper;

public class PdfTocListAdapter extends RecyclerArrayAdapter {

    public final TOCActions tocActions;
    public final LayoutInflater layoutInflater;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever creates this adapter's ViewHolder.
        onBindViewHolder((ViewHolder) viewHolder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        onViewRecycled((ViewHolder) holder);
    }

    public PdfTocListAdapter(TOCActions tocActions, ArrayList<TocItem> tocItems) {
        super(tocItems);
        this.tocActions = tocActions;

        layoutInflater = LayoutInflater.from(LannelorApplication.one());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.list_item_toc, parent, false);
        return new ViewHolder(view);
    }

    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        TocItem tocItem = (TocItem) getItem(position);
        TocItemDetail tocItemDetail = (TocItemDetail) tocItem.getItem();
        // One tab per level, so a level-2 item gets two tabs before its title.
        String title = StringHelper.repeat("\t", tocItem.getLevel()) + tocItemDetail.getTitle();
        viewHolder.text1.setText(title);
        viewHolder.itemView.setOnClickListener(v -> {
            int page = tocItemDetail.getPage();
            // A page of -1 is the default that PdfUtil.getFlattenedTocList gives entries with no
            // resolved destination, so tapping such a row does nothing.
            if (page != -1) {
                Location location = new Location();
                location.setPage(page);
                tocActions.onTocSelected(location);
            }
        });
    }

    public void onViewRecycled(ViewHolder holder) {
        // Clearing the listeners stops a recycled row from holding the lambda, and with it the old
        // item and tocActions.
        holder.itemView.setOnLongClickListener(null);
        holder.itemView.setOnClickListener(null);
        super.onViewRecycled(holder);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(android.R.id.text1)
        public TextView text1;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
