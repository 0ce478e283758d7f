/*
 * Pages a ViewPager through a list of tabs, one fragment per tab, with titles and fragments taken
 * from each Tab. Page ids are the tabs' longId values. instantiateItem records each returned page
 * object against its id in itemIds, and destroyItem removes that entry. getItemPosition maps a
 * page object back to a position through positionsById, returning POSITION_NONE when either lookup
 * fails. A null tabs list means no pages, and isValid() is then false.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.util.LongSparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.HashMap;
import java.util.List;

public class ConfiguredTabPageAdapter extends FragmentPagerAdapter implements Validable {

    static {
        UtilsCommon.getTag("ConfiguredTabPageAdapter");
    }

    public final Context context;
    public final LongSparseArray<Integer> positionsById = new LongSparseArray<>();
    public final HashMap<Object, Long> itemIds = new HashMap<>();
    public List<? extends Tab> tabs;

    public ConfiguredTabPageAdapter(ActivityOrFragment aof) {
        // Behavior 0 is FragmentPagerAdapter's BEHAVIOR_SET_USER_VISIBLE_HINT mode.
        super(aof.getSupportFragmentManager(), 0);
        this.context = aof.requireContext();
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        final Tab tab = getTab(position);
        return tab != null ? tab.getTitle(context) : null;
    }

    @Override
    public final Fragment getItem(int position) {
        final Tab tab = getTab(position);
        return tab != null ? tab.getTabFragment(context) : null;
    }

    @Override
    public final long getItemId(int position) {
        final Tab tab = getTab(position);
        // FragmentPagerAdapter builds the tag it finds existing fragments by from this id;
        // positions outside the list use the position itself.
        return tab != null ? tab.longId : position;
    }

    @NonNull
    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // Only positions inside a non-null list may be instantiated; anything else throws.
        if (tabs == null || getCount() <= position || position < 0) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        // The id is read first and then kept against the returned object for later getItemPosition
        // calls.
        final long id = getItemId(position);
        Object item = super.instantiateItem(container, position);
        itemIds.put(item, id);
        return item;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        // Dropping the entry keeps destroyed pages out of the id map.
        itemIds.remove(object);
    }

    @Override
    public final int getCount() {
        return tabs != null ? tabs.size() : 0;
    }

    @Override
    public final int getItemPosition(@NonNull Object object) {
        // Example: a page made for tab id 7 maps to 7. If positionsById holds 7 at 2, the page
        // reports position 2. If 7 is absent, the result is POSITION_NONE and the pager removes
        // the page.
        Long id = itemIds.get(object);
        int pos = POSITION_NONE;
        if (id != null) {
            pos = positionsById.get(id, POSITION_NONE);
        }
        return pos;
    }

    @Override
    public final boolean isValid() {
        return tabs != null;
    }

    public final Tab getTab(int position) {
        // Null for a null list or a position outside it.
        return tabs != null && tabs.size() > position && position >= 0 ? tabs.get(position) : null;
    }

}
