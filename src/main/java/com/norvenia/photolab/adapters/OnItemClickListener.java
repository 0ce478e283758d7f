/*
 * Callback interfaces for item clicks on RecyclerView rows, each extending the previous: a plain
 * click, a long click that returns a boolean, and a long-unpressed callback with no arguments.
 */
package com.norvenia.photolab.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface OnItemClickListener {

    void onItemClick(RecyclerView.ViewHolder holder, View view);

    interface OnItemLongClickListener extends OnItemClickListener {

        boolean onItemLongClick(RecyclerView.ViewHolder holder, View view);
    }

    interface OnItemLongUnpressedListener extends OnItemLongClickListener {

        void onItemLongUnpressed();
    }
}
