/*
 * Delivers a batch of chosen photos to the pager fragment. For a multi-photo template each model
 * is placed into the multi-select adapter of the child list fragment. Each placement logs an
 * analytics event and stores a pending selection event under the photo's local identifier, and the
 * loop stops at the first model that gets no slot. The adapter is then refreshed, and once the
 * template's photo count is reached a next-button action is posted. Otherwise the whole list and
 * the chosen-photo details go unchanged to the fragment's client listener.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.norvenia.photolab.adapters.PhotoChooserMultiSelectAdapter;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the arguments of one photo-chosen call so they can be run later as a Runnable; every
 * field is set once in the constructor.
 */
public final class AddPhotosRunnable implements Runnable {
    public final PhotoChooserPagerFragment fragment;
    public final List<CropNRotateModel> models;
    public final String origin;
    public final ImageView anchorView;
    public final int flags;
    public final String tag;
    public final String source;
    public final String extra;

    public AddPhotosRunnable(PhotoChooserPagerFragment fragment, List<CropNRotateModel> models, String origin, ImageView anchorView, int flags, String tag, String source, String extra) {
        this.fragment = fragment;
        this.models = models;
        this.origin = origin;
        this.anchorView = anchorView;
        this.flags = flags;
        this.tag = tag;
        this.source = source;
        this.extra = extra;
    }

    @Override
    public void run() {
        PhotoChooserPagerFragment fragment = this.fragment;
        List<CropNRotateModel> models = this.models;
        if (fragment.isMultiTemplate()) {
            PhotoMultiListFragment multiFragment = fragment.getMultiListFragment();
            if (multiFragment != null) {
                // An empty batch does nothing on this path: no adapter change, no message and no
                // listener call.
                final int size = models.size();

                if (!UtilsCommon.isDead(multiFragment) && size > 0) {
                    Context context = multiFragment.getContext();
                    // Count of filled slots before this batch, compared after the loop to tell
                    // whether anything was added.
                    final int oldSize = multiFragment.adapter.nonNullCount;
                    // True when the list held no photos before this batch; only then is
                    // notifyPagerEmpty called after the refresh.
                    final boolean firstItems = oldSize == 0;
                    int insertIndex;

                    int i;
                    for (i = 0; i < size; i++) {
                        final CropNRotateModel model = models.get(i);
                        final PhotoChooserMultiSelectAdapter adapter = multiFragment.adapter;
                        // -1 means no slot was found for this model, which ends the loop through
                        // the else branch below.
                        insertIndex = -1;
                        // Append the model or put it into the first free slot while below the limit
                        if (adapter.nonNullCount < adapter.maxItems) {
                            if (adapter.nonNullCount >= adapter.maxItems) {
                                throw new ArrayIndexOutOfBoundsException("max child added");
                            }
                            ArrayList<CropNRotateModel> items = adapter.models;
                            // Appending happens only when no entry is null, that is when the count
                            // equals the list size; for example [a, null, c] has count 2 and size
                            // 3, so the model goes into index 1 instead.
                            boolean append = adapter.nonNullCount == items.size();
                            adapter.nonNullCount++;
                            if (append) {
                                items.add(model);
                                insertIndex = items.size() - 1;
                            } else {
                                for (int slot = 0; slot < items.size(); slot++) {
                                    if (items.get(slot) == null) {
                                        items.set(slot, model);
                                        insertIndex = slot;
                                        break;
                                    }
                                }
                            }
                        }
                        if (insertIndex != -1) {
                            boolean mPostprocessing = multiFragment.mIsPostprocessing;
                            String legacyId = multiFragment.template.legacyId;
                            AnalyticsEvent.postprocessingPhotoChooserAdded(context, mPostprocessing, legacyId, insertIndex);
                            String localIdentifier = model.uriPair.getLocalIdentifier(context);
                            PhotoMultiListFragment.PendingPhotoSelectedEvent pendingPhotoSelectedEvent;
                            pendingPhotoSelectedEvent = new PhotoMultiListFragment.PendingPhotoSelectedEvent(origin, localIdentifier, flags, tag, source, extra);
                            // The pending event is stored under the photo's local identifier
                            // together with the origin, flags, tag, source and extra of this call.
                            multiFragment.mPendingPhotoSelectedEvents.put(localIdentifier, pendingPhotoSelectedEvent);
                        } else {
                            // Models after the first one that does not fit are dropped, and i then
                            // counts the models placed; with 2 free slots and 3 models, i ends at
                            // 2.
                            multiFragment.showMaxPhotosMessage();
                            break;
                        }
                    }

                    // i is 0 when even the first model found no slot, so the adapter is left
                    // untouched.
                    if (i > 0) {
                        multiFragment.adapter.notifyDataSetChanged();
                        multiFragment.scrollToSelectedPosition();
                        if (firstItems) {
                            multiFragment.notifyPagerEmpty();
                        }
                    }

                    // Runs only when the batch changed the filled-slot count.
                    if (multiFragment.adapter.nonNullCount != oldSize) {
                        multiFragment.updatePagerFragment();
                        final PhotoChooserMultiSelectAdapter adapter = multiFragment.adapter;
                        // The remaining count comes from template.maxPhotos, not adapter.maxItems.
                        // For example, maxPhotos 3 with 3 selected gives 0.
                        int left = adapter == null ? 0 : multiFragment.template.maxPhotos - adapter.nonNullCount;
                        if (left == 0 && UtilsCommon.isContextValid(context)) {
                            View nextFab = multiFragment.nextFab;
                            if (nextFab != null) {
                                // The next-button tap (op 5) is posted to the button's queue rather than
                                // run inline during this update.
                                nextFab.post(new DispatchingRunnable(multiFragment, 5));
                            }
                        }
                    }
                }
            }
        } else {
            // Non-multi templates pass the whole list on with no slot limit; nothing happens when
            // no client is set.
            PhotoChooserPagerFragment.PhotoChooserListener listener = fragment.client;
            if (listener != null) {
                listener.onPhotosChosen(models, origin, anchorView, flags, tag, source, extra);
            }
        }
    }
}
