/*
 * Base for adapters with a fixed small item count, one by default. Each in-range position gets a
 * stable id equal to the position, and there are no backing item objects.
 */
package com.norvenia.photolab.adapters.groups;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SingleGroupAdapter<VH extends RecyclerView.ViewHolder> extends GroupAdapter<VH> {

    public SingleGroupAdapter() {
        setHasStableIds(true);
    }
    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public final long getItemId(int position) {
        // Example with one item: position 0 gets id 0, while position 1 or -1 gets NO_ID.
        return isItemSelectable(position) ? position : RecyclerView.NO_ID;
    }

    @Override
    public final boolean isItemSelectable(int position) {
        return position >= 0 && position <= getItemCount() - 1;
    }
}
