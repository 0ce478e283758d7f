/*
 * Keeps the style list adapter in step with two LiveData streams: kind 0 takes a
 * DollResourcesState whose OK data becomes the adapter's new style list, and any other kind takes
 * the selected Settings.Doll.Style. Both paths compute a DiffUtil result and dispatch it to the
 * adapter's list update callback. Old and new selection ids are passed in so the callback can tell
 * which rows changed.
 */
package com.norvenia.photolab.doll;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;

import com.norvenia.photolab.models.config.Settings;

import java.util.List;

public final class DollStyleListObserver implements Observer<Object> {

    public final int kind;
    public final DollStyleListFragment fragment;

    public DollStyleListObserver(DollStyleListFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object o) {

        switch (this.kind) {
            case 0: {
                DollResourcesState resources = (DollResourcesState)o;
                if (resources != null) {
                    switch (resources.status) {
                        case OK: {
                            DollStyleGroupAdapter adapter = this.fragment.styleAdapter;
                            // The list is swapped before diffing, and the current selected id is
                            // passed as both old and new, so only changes in content are reported.
                            List newItems = (List) resources.data;
                            List<DollStyleResources> oldItems = adapter.styles;
                            adapter.styles = newItems;
                            int selectedId = adapter.selectedStyleId;
                            DiffUtil.calculateDiff(new DollStyleGroupAdapter.DiffUtilCallback(oldItems, newItems, selectedId, selectedId))
                                    .dispatchUpdatesTo(adapter.listUpdateCallback);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            default: {
                Settings.Doll.Style style = (Settings.Doll.Style)o;
                DollStyleGroupAdapter adapter = this.fragment.styleAdapter;
                // A null style clears the selection, which is stored as -1.
                int newSelectedId = style == null ? -1 : style.id;
                int oldSelectedId = adapter.selectedStyleId;
                // Diffing is skipped when the id is unchanged, for example when the same style is
                // selected again.
                if (oldSelectedId != newSelectedId) {
                    adapter.selectedStyleId = newSelectedId;
                    // Same list on both sides: only the selection change is dispatched
                    List<DollStyleResources> items = adapter.styles;
                    DiffUtil.calculateDiff(new DollStyleGroupAdapter.DiffUtilCallback(items, items, oldSelectedId, newSelectedId))
                            .dispatchUpdatesTo(adapter.listUpdateCallback);
                }
                break;
            }
        }
    }
}
