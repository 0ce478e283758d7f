/*
 * Adapts a database cursor to a RecyclerView. Item count, stable ids and binding all read from the
 * current cursor, which is moved to the requested position before each read. A data set observer
 * registered on the cursor sets or clears the valid flag and refreshes the list when the cursor
 * reports a change or an invalidation. swapCursor moves that observer from the old cursor to the
 * new one, and subclasses bind a row through the onBindViewHolder that takes a cursor.
 */
package com.norvenia.stickers.models;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a cursor; rows have stable ids from the _id column.
 */
public abstract class CursorRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final Context mContext;
    private Cursor mCursor;
    private boolean mDataValid;
    private int mRowIdColumn;
    /**
     * While the cursor is invalidated, the adapter reports no items and no ids until onChanged or
     * a new cursor makes the data valid again.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mDataValid = false;
            notifyDataSetChanged();
        }
    };

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
        mDataValid = cursor != null;
        // getColumnIndex gives -1 when there is no _id column, and getItemId then answers NO_ID
        // for every row.
        mRowIdColumn = mDataValid ? cursor.getColumnIndex("_id") : -1;
        if (cursor != null) {
            cursor.registerDataSetObserver(mDataSetObserver);
        }
        // RecyclerView accepts this only before any observer is attached to the adapter, which is
        // why it happens in the constructor.
        setHasStableIds(true);
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        return mDataValid && mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (mDataValid && mCursor != null && mRowIdColumn >= 0 && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    /**
     * The cursor moved to the row, or null when there is no such row.
     */
    public Object getItem(int position) {
        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
            // Every row gets the same cursor object, so a later move changes what an earlier
            // result reads.
            return mCursor;
        }
        return null;
    }

    public abstract void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (!mDataValid || mCursor == null) {
            throw new IllegalStateException("Binding without a valid cursor");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("No row at " + position);
        }
        onBindViewHolder(viewHolder, mCursor);
    }

    /**
     * Uses the new cursor and returns the old one, which is not closed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor does nothing and returns null rather than the cursor itself,
        // so a caller that closes the result does not close the live cursor.
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        if (oldCursor != null) {
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (newCursor != null) {
            newCursor.registerDataSetObserver(mDataSetObserver);
            mRowIdColumn = newCursor.getColumnIndex("_id");
            mDataValid = true;
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
        }
        notifyDataSetChanged();
        return oldCursor;
    }
}
