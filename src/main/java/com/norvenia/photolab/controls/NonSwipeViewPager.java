/*
 * Hosts at most one page of a PagerAdapter: it instantiates the page for the current index,
 * destroys the previous one, and keeps no offscreen pages. setAdapter registers an observer, so
 * data changes re-sync the page through onDataSetChanged. setCurrentItem swaps pages through
 * setCurrentItemInternal, which wraps each change in startUpdate and finishUpdate. Adapter state
 * is saved and restored with the view; if a restore comes before any adapter is set, the state is
 * held until setAdapter.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.customview.view.AbsSavedState;
import androidx.viewpager.widget.PagerAdapter;

import com.norvenia.photolab.adapters.Validable;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

// Shows one page of a PagerAdapter at a time, without swiping
public class NonSwipeViewPager extends FrameLayout {
    /**
     * Same values as PagerAdapter.POSITION_UNCHANGED and POSITION_NONE, which getItemPosition
     * returns.
     */
    private static final int ITEM_POSITION_UNCHANGED = -1;
    private static final int ITEM_POSITION_REMOVED = -2;

    public final PagerObserver observer;
    public int currentItem;
    public PagerAdapter adapter;
    /**
     * The one live page and its position, null when no page is instantiated.
     */
    public ItemInfo curItem;
    /**
     * Adapter state restored before an adapter existed; the next setAdapter applies it and clears
     * it.
     */
    public Parcelable restoredState = null;
    public ClassLoader restoredLoader = null;

    public NonSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.observer = new PagerObserver();
    }

    /**
     * Re-syncs the current item after the adapter's data set changed.
     */
    public final void onDataSetChanged() {
        final int count = adapter.getCount();
        // A non-empty adapter with no live page still needs one created.
        boolean needsPopulate = count > 0 && curItem == null;
        int newCurrentItem = currentItem;
        final ItemInfo item = curItem;
        if (item != null) {
            final int newPos = adapter.getItemPosition(item.object);

            if (newPos == ITEM_POSITION_REMOVED) {
                // the current item has been removed
                curItem = null;

                adapter.startUpdate(this);
                adapter.destroyItem(this, item.position, item.object);
                // Example: three pages, current index 2, and page 2 removed so count is 2; the new
                // index is min(2, 1) = 1.
                if (currentItem == item.position) {
                    // fall back to the nearest valid position
                    newCurrentItem = Math.max(0, Math.min(currentItem, count - 1));
                }
                needsPopulate = true;
            } else if (newPos != ITEM_POSITION_UNCHANGED && item.position != newPos) {
                // the current item has moved, update the cached position
                if (item.position == currentItem) {
                    newCurrentItem = newPos;
                }
                // Since item.position now equals newPos, setCurrentItemInternal only records the
                // new index and keeps the same page instead of rebuilding it.
                item.position = newPos;
                needsPopulate = true;
            }
        }
        if (needsPopulate) {
            setCurrentItemInternal(newCurrentItem);
            requestLayout();
        }
    }

    public final void setCurrentItemInternal(final int item) {
        try {
            // The index is stored before any check, so it is kept even without a usable adapter
            // and applied later by setAdapter.
            currentItem = item;

            // Validable adapters can report that they aren't ready, and then no page is touched.
            if (adapter == null || ((adapter instanceof Validable) && !((Validable) adapter).isValid()) ){
                return;
            }

            // Asking for the page already shown does nothing.
            if (curItem != null && curItem.position == item) {
                return;
            }

            adapter.startUpdate(this);
            ItemInfo oldItem = curItem;
            if (oldItem != null) {
                // The field is cleared before destroyItem, so it never points to a destroyed page.
                curItem = null;
                adapter.destroyItem(this, oldItem.position, oldItem.object);
            }

            // An empty adapter leaves no page, while currentItem keeps the requested index.
            if (adapter.getCount() > 0) {
                ItemInfo ii = new ItemInfo();
                ii.position = currentItem;
                ii.object = adapter.instantiateItem(this, ii.position);
                curItem = ii;

                adapter.setPrimaryItem(this, ii.position, ii.object);
            }

            adapter.finishUpdate(this);
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordCrash(getContext(), null, e);
        }
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        PagerAdapter adapter = this.adapter;
        ClassLoader loader = ss.loader;
        if (adapter != null) {
            adapter.restoreState(ss.adapterState, loader);
            // Re-creates the page from the restored adapter state; only adapter state is saved, so
            // currentItem keeps its present value.
            setCurrentItemInternal(currentItem);
        } else {
            restoredState = ss.adapterState;
            restoredLoader = loader;
        }
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        if (adapter != null) {
            ss.adapterState = adapter.saveState();
        }
        return ss;
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setAdapter(PagerAdapter adapter) {
        setAdapter(adapter, false);
    }

    public void setAdapter(PagerAdapter adapter, boolean removeAllFragments) {

        PagerAdapter oldAdapter = this.adapter;
        PagerObserver observer = this.observer;
        if (oldAdapter != null) {
            // The old adapter's page is torn down and the index reset to 0 before switching.
            oldAdapter.unregisterDataSetObserver(observer);
            oldAdapter.startUpdate(this);

            if (curItem != null) {
                oldAdapter.destroyItem(this, curItem.position, curItem.object);
            }
            oldAdapter.finishUpdate(this);
            curItem = null;
            currentItem = 0;
        }

        this.adapter = adapter;

        if (adapter != null) {
            this.adapter.registerDataSetObserver(observer);

            if (restoredState != null) {
                // Pending restored state goes to the new adapter before any page is instantiated
                // from it.
                this.adapter.restoreState(restoredState, restoredLoader);

                if (removeAllFragments) {
                    // Marks the index as -1 and instantiates no page here.
                    currentItem = -1;
                } else {
                    setCurrentItemInternal(currentItem);
                }

                restoredState = null;
                restoredLoader = null;
            } else {
                if (removeAllFragments) {
                    currentItem = -1;
                } else {
                    setCurrentItemInternal(currentItem);
                }
            }
        }
    }

    public void setCurrentItem(int item) {
        setCurrentItemInternal(item);
    }

    public static class ItemInfo {
        public Object object;
        public int position;
    }

    public class PagerObserver extends DataSetObserver {
        @Override
        public final void onChanged() {
            // Changes and invalidation both go through the same re-sync.
            onDataSetChanged();
        }

        @Override
        public final void onInvalidated() {
            onDataSetChanged();
        }
    }

    public static class SavedState extends AbsSavedState {
        /**
         * ClassLoaderCreator lets the system pass the loader needed to read the adapter's
         * parcelable.
         */
        public static final Parcelable.ClassLoaderCreator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in, null);
            }

            @Override
            public final SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public Parcelable adapterState;
        public final ClassLoader loader;

        public SavedState(Parcelable superState) {
            super(superState);
            this.loader = null;
        }

        public SavedState(Parcel source, ClassLoader loader) {
            super(source, loader);
            // Falls back to this class's own loader when none is passed.
            if (loader == null) {
                loader = getClass().getClassLoader();
            }
            adapterState = source.readParcelable(loader);
            this.loader = loader;
        }

        @Override
        public final String toString() {
            return "FragmentPager.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + "}";
        }

        @Override
        public final void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Written after the super state, in the same order the Parcel constructor reads it
            // back.
            out.writeParcelable(adapterState, flags);
        }

    }
}
