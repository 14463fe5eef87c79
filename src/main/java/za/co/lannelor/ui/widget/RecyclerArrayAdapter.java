/*
 * Base adapter backed by a list supplied by the caller. The item count and lookups read that list
 * directly, so subclasses must notify the adapter themselves after changing it.
 */
package za.co.lannelor.ui.widget;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class RecyclerArrayAdapter<E, E_VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<E_VH> {

    public final List<E> mObjects;

    public RecyclerArrayAdapter(List<E> objects) {
        mObjects = objects;
    }

    @Override
    public int getItemCount(){
        return mObjects.size();
    }

    public E getItem(int position) {
        return mObjects.get(position);
    }

    public long getItemId(int position){
        // The position doubles as the id, so the item at position 3 reports id 3 whatever it
        // holds.
        return hasStableIds() ? position : RecyclerView.NO_ID;
    }
}
