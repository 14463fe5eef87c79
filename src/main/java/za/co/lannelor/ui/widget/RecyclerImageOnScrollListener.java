/*
 * Scroll listener that pauses the Picasso requests tagged "tag" while the user drags a
 * RecyclerView. It resumes them once the list is settling or idle.
 */
package za.co.lannelor.ui.widget;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

public class RecyclerImageOnScrollListener extends RecyclerView.OnScrollListener {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        switch(newState) {
            case RecyclerView.SCROLL_STATE_SETTLING:
            case RecyclerView.SCROLL_STATE_IDLE:
                // Only requests created with this same tag are affected; untagged loads continue
                // during drags.
                Picasso.get().resumeTag("tag");
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                Picasso.get().pauseTag("tag");
                break;
            default:
                break;
        }
    }
}
