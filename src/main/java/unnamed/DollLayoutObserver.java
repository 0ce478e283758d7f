/*
 * Observer that feeds three kinds of values from a doll layout list fragment into that fragment's
 * layout adapter, and mode decides which value type arrives. Mode 0 receives a style and replaces
 * the adapter's layout list. Mode 1 receives the selected layout and updates the selected id. Any
 * other mode receives a resources state and toggles the adapter's progress flag. The first two
 * dispatch a DiffUtil result to the adapter's update callback, and the last refreshes either one
 * row or the whole adapter.
 */
package unnamed;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;

import com.norvenia.photolab.doll.DollLayoutGroupAdapter;
import com.norvenia.photolab.doll.DollLayoutListFragment;
import com.norvenia.photolab.doll.DollResourcesState;
import com.norvenia.photolab.models.config.Settings;

import java.util.Iterator;
import java.util.List;

public final class DollLayoutObserver implements Observer {
    public final int mode;
    public final DollLayoutListFragment fragment;

    public DollLayoutObserver(DollLayoutListFragment dollLayoutListFragment, int mode) {
        this.mode = mode;
        this.fragment = dollLayoutListFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        int layoutId;
        int mode = this.mode;
        if (mode == 0) {
            Settings.Doll.Style style = (Settings.Doll.Style) obj;
            DollLayoutGroupAdapter adapter = this.fragment.layoutAdapter;
            // A null style sets the list to null, and the diff then compares the old layouts
            // against null.
            List list = null;
            if (style != null) {
                list = style.layouts;
            }
            List<Settings.Doll.Layout> oldLayouts = adapter.layouts;
            adapter.layouts = list;
            int selectedId = adapter.selectedId;
            // The same selected id is passed as both old and new, so only the change of list
            // drives this diff.
            DiffUtil.calculateDiff(new DollLayoutGroupAdapter.DiffUtilCallback(oldLayouts, list, selectedId, selectedId)).dispatchUpdatesTo(adapter.updateCallback);
        } else if (mode == 1) {
            Settings.Doll.Layout layout = (Settings.Doll.Layout) obj;
            DollLayoutGroupAdapter adapter = this.fragment.layoutAdapter;
            if (layout == null) {
                // A null layout maps to id -1.
                layoutId = -1;
            } else {
                layoutId = layout.id;
            }
            int oldSelectedId = adapter.selectedId;
            // Nothing is dispatched when the id is unchanged. Otherwise the list is diffed against
            // itself, so the old and new ids are the only difference.
            if (oldSelectedId != layoutId) {
                adapter.selectedId = layoutId;
                List<Settings.Doll.Layout> layouts = adapter.layouts;
                DiffUtil.calculateDiff(new DollLayoutGroupAdapter.DiffUtilCallback(layouts, layouts, oldSelectedId, layoutId)).dispatchUpdatesTo(adapter.updateCallback);
            }
        } else {
            DollResourcesState dollResourcesState = (DollResourcesState) obj;
            DollLayoutGroupAdapter adapter = this.fragment.layoutAdapter;
            boolean showProgress = true;
            // Progress is shown only while the status is PROCESS; a null state hides it.
            if (dollResourcesState == null || dollResourcesState.status != DollResourcesState.Status.PROCESS) {
                showProgress = false;
            }
            if (adapter.showProgress != showProgress) {
                adapter.showProgress = showProgress;
                int selectedId = adapter.selectedId;
                List<Settings.Doll.Layout> layouts = adapter.layouts;
                // Searches for the selected layout's index. For example, with ids [4, 7, 9] and
                // selectedId 7 the loop stops at index 1, while a missing id or a null list gives
                // -1 and refreshes the whole adapter.
                int index = 0;
                if (layouts == null) {
                    index = -1;
                } else {
                    Iterator<Settings.Doll.Layout> it = layouts.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            index = -1;
                            break;
                        } else if (it.next().id == selectedId) {
                            break;
                        } else {
                            index++;
                        }
                    }
                }
                if (index == -1) {
                    adapter.refreshAll();
                } else {
                    adapter.refreshItem(index);
                }
            }
        }
    }
}
