/*
 * A fragment hosted in a PhotoChooserPagerFragment that shows a template's photo slots as a
 * reorderable, multi-selectable RecyclerView list and reports selection, emptiness and moves back
 * to the parent pager. onViewCreated builds the slot models from the arguments, or from the saved
 * bundle on recreation, and wires the adapter callbacks, drag-and-drop and the next button.
 * onSaveInstanceState writes those models and the selected positions back under the keys the
 * adapter and onViewCreated read. The next button hands the filled slots to the pager's client,
 * logs one photo-selected event per usable photo using mPendingPhotoSelectedEvents for source
 * details, and may start a background upload. resolveRecentItems fills remote uris from recent
 * items and resolves the rest in a coroutine job, cancelling any earlier unfinished one.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.PopupWindow;

import androidx.appcompat.widget.TooltipCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.state.State;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.DragNDropListener;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.PhotoChooserMultiSelectAdapter;
import com.norvenia.photolab.controls.recycler.ListSpacingItemDecoration;
import com.norvenia.photolab.controls.recycler.SmoothScrollerManager;
import com.norvenia.photolab.livedata.AsyncHelperKt;
import com.norvenia.photolab.loaders.RecentSummaryLoader;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.RemoteImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobSupport;

import unnamed.MultiActionClickListener;

public class PhotoMultiListFragment extends ToolbarFragment {

    public static final String LOG_TAG = UtilsCommon.logTag("PhotoMultiListFragment");

    public RecyclerView recyclerView;
    public PhotoChooserMultiSelectAdapter adapter;

    public TemplateModel template;

    public FloatingActionButton nextFab;
    public View controlHelpView;

    public PopupWindow popupWindow;

    /**
     * Coroutine job started by resolveRecentItems, kept so that a later call can cancel it while
     * it is still running.
     */
    public Job resolveJob;

    /**
     * Set on first creation when the arguments carry crop models. It switches analytics between
     * the postprocessing and plain photo chooser event names and is saved across recreation by the
     * state saver.
     */
    @State
    protected boolean mIsPostprocessing;
    /**
     * Time in milliseconds of the last max-photos message. showMaxPhotosMessage uses it to show at
     * most one message every 2.5 seconds.
     */
    public long lastMaxPhotosToastTime = 0;
    /**
     * Cleared by NextFabHiddenListener when the hide animation ends, but only while the fragment
     * is alive.
     */
    public boolean fabHiding;

    /**
     * Source details per local identifier, looked up in the next-button handler. A photo with no
     * entry is logged with an empty source name, index 0 and null extras.
     */
    @State
    protected HashMap<String, PendingPhotoSelectedEvent> mPendingPhotoSelectedEvents = new HashMap<>();

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    /**
     * Shows or hides the control help view with the help_control_show or help_control_hide
     * animation. It does nothing while controlHelpView is null, which is the case when the host is
     * not a NewPhotoChooserActivity or the view has not been created yet.
     */
    public void animateControlHelp(boolean isShow) {
        if (controlHelpView == null)
            return;

        // Stops any property animation still running on the view so it does not run alongside the
        // new view animation.
        controlHelpView.animate().cancel();

        if (isShow) {
            // Made visible before the show animation starts so that the animation can be seen.
            controlHelpView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.help_control_show);
            controlHelpView.startAnimation(animation);
        } else {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.help_control_hide);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The end callback can arrive after the fragment is gone, so the view is
                    // hidden only while the fragment is alive.
                    if (UtilsCommon.isDead(PhotoMultiListFragment.this))
                        return;

                    // Set to GONE only at the end, so the hide animation plays out first.
                    controlHelpView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            controlHelpView.startAnimation(animation);
        }
    }

    /**
     * Parcelable record of where a selected photo came from, stored in mPendingPhotoSelectedEvents
     * under the photo's local identifier. writeToParcel and the Parcel constructor must keep the
     * same field order, or the fields are read back shifted.
     */
    public static class PendingPhotoSelectedEvent implements Parcelable {
        public final String sourceName;
        public final String localIdentifier;
        public final int sourceIndex;
        public final String extraA;
        public final String extraB;
        public final String extraC;

        public PendingPhotoSelectedEvent(String sourceName, String localIdentifier, int sourceIndex, String extraA, String extraB, String extraC) {
            this.sourceName = sourceName;
            this.localIdentifier = localIdentifier;
            this.sourceIndex = sourceIndex;
            this.extraA = extraA;
            this.extraB = extraB;
            this.extraC = extraC;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.sourceName);
            dest.writeString(this.localIdentifier);
            dest.writeInt(this.sourceIndex);
            dest.writeString(this.extraA);
            dest.writeString(this.extraB);
            dest.writeString(this.extraC);
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them: three strings
         * interleaved with one int.
         */
        public PendingPhotoSelectedEvent(Parcel in) {
            this.sourceName = in.readString();
            this.localIdentifier = in.readString();
            this.sourceIndex = in.readInt();
            this.extraA = in.readString();
            this.extraB = in.readString();
            this.extraC = in.readString();
        }

        /**
         * Required by the Parcelable contract so that Android can rebuild instances and arrays
         * from a Parcel.
         */
        public static final Parcelable.Creator<PendingPhotoSelectedEvent> CREATOR = new ParcelCreator();

        static final class ParcelCreator implements Parcelable.Creator<PhotoMultiListFragment.PendingPhotoSelectedEvent> {
            @Override
            public PhotoMultiListFragment.PendingPhotoSelectedEvent createFromParcel(Parcel source) {
                return new PhotoMultiListFragment.PendingPhotoSelectedEvent(source);
            }

            @Override
            public PhotoMultiListFragment.PendingPhotoSelectedEvent[] newArray(int size) {
                return new PhotoMultiListFragment.PendingPhotoSelectedEvent[size];
            }
        }
    }

    /**
     * Returns the parent only when it is a PhotoChooserPagerFragment and null otherwise, so every
     * caller checks for null.
     */
    public PhotoChooserPagerFragment getPagerFragment() {
        return (getParentFragment() instanceof PhotoChooserPagerFragment) ?
                (PhotoChooserPagerFragment) getParentFragment() :
                null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here, because the fragment manager adds the returned view
        // itself.
        return inflater.inflate(R.layout.new_photo_chooser_multi_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the adapter still holds selected positions, this reclaims the pager's action mode and
        // restores its count title. Otherwise, when at least one slot is filled, it asks the pager
        // to refresh its multi-select UI. Before onViewCreated has built the adapter, nothing
        // happens.
        if ((adapter != null && adapter.multiChoiceController.selectedPositions.size() > 0) &&
                getPagerFragment() != null
                ) {
            getPagerFragment().onFragmentSelected(this);
            getPagerFragment().updateActionModeTitle(adapter.multiChoiceController.selectedPositions.size());
        } else if (adapter != null && adapter.nonNullCount > 0) {
            notifyPagerEmpty();
        }

    }

    /**
     * Throttled to one message per 2500 ms. For example, calls at t=0 and t=2000 show a single
     * message, and a further call at t=2600 shows another.
     */
    public void showMaxPhotosMessage() {
        if (System.currentTimeMillis() - lastMaxPhotosToastTime > 2500) {
            FragmentActivity activity = getActivity();

            if (activity == null) {
                return;
            }

            // The host must be a ToolbarActivity. A Snackbar on its coordinator layout is
            // preferred, with a toast as the fallback when there is no layout.
            ToolbarActivity toolbarActivity = (ToolbarActivity) activity;
            CoordinatorLayout layout = toolbarActivity.getCoordinatorLayout();
            if (layout != null) {
                Snackbar.make(layout, R.string.photo_chooser_maximum_photos_achieved, Snackbar.LENGTH_SHORT).show();
            } else {
                Utils.showToast(toolbarActivity, R.string.photo_chooser_maximum_photos_achieved, ToastType.MESSAGE);
            }
            // Stamped only after a message is actually shown, so an early return for a missing
            // activity does not start the throttle window.
            lastMaxPhotosToastTime = System.currentTimeMillis();
        }
    }

    /**
     * Saves the adapter's models under CropNRotateModel.TAG, the same key onViewCreated reads on
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            outState.putParcelableArrayList(CropNRotateModel.TAG, adapter.models);
            ArrayList<Integer> selected = adapter.multiChoiceController.selectedPositions;
            int size = selected.size();
            // Selected positions are stored as a copy and only when some are selected, so the key
            // is absent when nothing was selected. The adapter receives savedInstanceState in its
            // constructor.
            if (size > 0) {
                ArrayList<Integer> selectedCopy = new ArrayList<>(size);
                selectedCopy.addAll(selected);
                outState.putIntegerArrayList(PhotoChooserMultiSelectAdapter.multiChoiceListKey, selectedCopy);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments there is no template, so no adapter, list setup or listeners are
        // created, and later callers see a null adapter.
        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }

        // The cast throws if the host is not a ToolbarActivity.
        BaseActivity activity = (ToolbarActivity) requireActivity();
        final Context context = requireContext();

        this.template = bundle.getParcelable(TemplateModel.EXTRA);

        ArrayList<CropNRotateModel> data;
        // On first creation the list starts empty, sized to template.maxPhotos, and crop models
        // passed in the arguments prefill it and mark the fragment as postprocessing. On
        // recreation the models saved by onSaveInstanceState are used, and mIsPostprocessing is
        // not recomputed here.
        if (savedInstanceState == null) {
            data = new ArrayList<>(template.maxPhotos);
            if (bundle.containsKey(CropNRotateModel.TAG)) {
                CropNRotateModel[] list = (CropNRotateModel[]) Utils.getCropModelArray(bundle, CropNRotateModel.TAG);
                if (!UtilsCommon.isEmptyArray(list)) {
                    mIsPostprocessing = true;
                    data.addAll(Arrays.asList(list));
                }
            }
        } else {
            data = savedInstanceState.getParcelableArrayList(CropNRotateModel.TAG);
        }

        // Captured once. The listeners below act on the pager that is present at view creation,
        // not on a later parent.
        final PhotoChooserPagerFragment pagerFragment = getPagerFragment();

        // Every adapter callback first checks that the fragment is still alive before touching the
        // pager or showing a toast.
        this.adapter = new PhotoChooserMultiSelectAdapter(this, template, data, savedInstanceState, new MultiChoiceController.OnMultiChoiceListener() {
            @Override
            public void onSelectionStarted() {
                if (UtilsCommon.isDead(PhotoMultiListFragment.this)) return;

                if (pagerFragment != null) {
                    pagerFragment.onFragmentSelected(PhotoMultiListFragment.this);
                }
            }

            @Override
            public void onSelectionEnded() {
                if (UtilsCommon.isDead(PhotoMultiListFragment.this)) return;

                if (pagerFragment != null) {
                    pagerFragment.resetSelection(PhotoMultiListFragment.this.getClass());
                }
            }

            @Override
            public void onSelectionBlocked() {
                if (UtilsCommon.isDead(PhotoMultiListFragment.this)) return;

                Utils.showToast(context, R.string.post_process_change_result_locked, ToastType.MESSAGE);
            }

            @Override
            public void onSelectionCountChanged(int count) {
                if (UtilsCommon.isDead(PhotoMultiListFragment.this)) return;

                if (pagerFragment != null) {
                    pagerFragment.updateActionModeTitle(count);
                }
            }
        }, new PhotoChooserMultiSelectAdapter.OnListInternalChangeListener() {
            @Override
            public void onInternalChanged() {
                if (UtilsCommon.isDead(PhotoMultiListFragment.this))
                    return;

                // When every slot has become empty, the pager's multi-select UI is refreshed. The
                // web tab is refreshed after every internal change.
                if (adapter != null && adapter.nonNullCount == 0) {
                    notifyPagerEmpty();
                }
                updatePagerFragment();
            }
        });

        recyclerView = view.findViewById(R.id.multi_select_list);

        // Drag reordering uses the adapter's own touch callback, attached to the same RecyclerView
        // that shows the adapter.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(adapter.touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        adapter.dragNDropListener = new DragNDropListener() {
            @Override
            public void onItemMoved(int fromPosition, int toPosition) {
                if (UtilsCommon.isDead(PhotoMultiListFragment.this))
                    return;

                VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
                // Reorder analytics. For example, moving slot 0 to slot 2 sends from=0 and to=2
                // with the template's formatted legacy id, under the postprocessing or plain event
                // name.
                String eventName = mIsPostprocessing ? "postprocessing_photo_chooser_replace" : "photo_chooser_replace";
                EventParams.Builder builder = EventParams.builder();
                builder.putString("legacyId", AnalyticsEvent.formatLegacyId(template.legacyId));
                builder.putInt(fromPosition, "from");
                builder.putInt(toPosition, "to");
                manager.sendEvent(eventName, builder.build(), false);
                updatePagerFragment();
            }

            @Override
            public void onDragMoveStarted() {
                if (UtilsCommon.isDead(PhotoMultiListFragment.this))
                    return;

                // Starting a drag clears any selection, so selected positions do not outlive the
                // reorder, and the pager then refreshes its multi-select UI.
                if (adapter != null && adapter.multiChoiceController.selectedPositions.size() > 0) {
                    adapter.multiChoiceController.selectedPositions.clear();
                    notifyPagerEmpty();
                }
            }
        };

        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        Resources res = context.getResources();
        recyclerView.setLayoutManager(new SmoothScrollerManager(context));
        // Uses the activity's shared view pool, so view holders can be reused across lists in the
        // same activity.
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());
        recyclerView.setNestedScrollingEnabled(false);

        int padding = res.getDimensionPixelSize(R.dimen.selected_preview_container_edge_padding);
        int divider = res.getDimensionPixelSize(R.dimen.selected_preview_divider);
        // With a divider size of zero, the edge padding goes on the RecyclerView itself with
        // clipToPadding off, so items scroll through the padding. Otherwise
        // ListSpacingItemDecoration applies the divider and padding values.
        if (divider == 0) {
            recyclerView.setPadding(padding,
                    recyclerView.getPaddingTop(),
                    padding,
                    recyclerView.getPaddingBottom());
            recyclerView.setClipToPadding(false);
        } else {
            recyclerView.addItemDecoration(new ListSpacingItemDecoration(divider, padding, 0, padding, 0));
        }

        // The help view and its click listener are set up only for NewPhotoChooserActivity hosts.
        // Elsewhere controlHelpView stays null and animateControlHelp does nothing.
        if (activity instanceof NewPhotoChooserActivity) {
            NewPhotoChooserActivity activity2 = (NewPhotoChooserActivity) activity;

            controlHelpView = view.findViewById(R.id.control_help);
            controlHelpView.setOnClickListener(new MultiActionClickListener(this, activity2, 5));
        }

        nextFab = view.findViewById(R.id.next_fab);
        // The button's content description doubles as its tooltip text.
        TooltipCompat.setTooltipText(nextFab, nextFab.getContentDescription());
        nextFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UtilsCommon.isDead(PhotoMultiListFragment.this))
                    return;

                // Taps are ignored while there is no adapter or every slot is empty.
                if (adapter == null || adapter.nonNullCount <= 0)
                    return;

                if (pagerFragment != null) {
                    ArrayList<CropNRotateModel> data = adapter.getNonNullModels();
                    Pair<View, String>[] sharedViews;
                    // With more than one photo, the list joins the button as a shared transition
                    // view. With one photo, only the button is shared.
                    if (data.size() > 1) {
                        sharedViews = new Pair[]{
                                new Pair<View, String>(recyclerView, context.getString(R.string.transition_image_stack)),
                                new Pair<View, String>(nextFab, context.getString(R.string.transition_fab))
                        };
                    } else {
                        sharedViews = new Pair[]{
                                new Pair<View, String>(nextFab, context.getString(R.string.transition_fab))
                        };
                    }
                    // The client receives every non-empty model, including locked, result or fixed
                    // ones. Those are left out of the upload list and the analytics below.
                    PhotoChooserPagerFragment.PhotoChooserListener listener = pagerFragment.client;
                    if (listener != null) {
                        listener.onRecentChosen(data, sharedViews);
                    }

                    ArrayList<ImageUriPair> pair = new ArrayList<>(data.size());
                    for (int index = 0; index < data.size(); index++) {
                        CropNRotateModel item = data.get(index);
                        // Locked, result and fixed items are skipped for both the upload list and
                        // the selected-photo events.
                        if (item.isLockedOrResult() || item.isFixed()) {
                            continue;
                        } else {
                            pair.add(item.uriPair);
                        }

                        String localIdentifier = item.uriPair.getLocalIdentifier(context);
                        // Source details recorded for this photo, or null when none were recorded.
                        PendingPhotoSelectedEvent event = mPendingPhotoSelectedEvents.get(localIdentifier);
                        String fromName = (event != null) ? event.sourceName : "";
                        // Postprocessing sends its own event, with imageNum taken from the index
                        // in the non-empty list, including skipped items. For example, with
                        // [locked, A, B], photo A is logged as imageNum 1. Otherwise the shared
                        // photo-selected log is used, tagged Composition for CompositionModel
                        // templates.
                        if (mIsPostprocessing) {
                            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
                            EventParams.Builder builder = EventParams.builder();
                            builder.putString("legacyId", AnalyticsEvent.formatLegacyId(template.legacyId));
                            builder.putString("from", fromName);
                            builder.putString("localId", localIdentifier);
                            builder.putInt(index, "imageNum");
                            manager.sendEvent("postprocessing_photo_selected", builder.build(), false);
                        } else {
                            AnalyticsEvent.PhotoSelectedFor photoSelectedFor = (template instanceof CompositionModel)
                                    ? AnalyticsEvent.PhotoSelectedFor.Composition : AnalyticsEvent.PhotoSelectedFor.Default;
                            AnalyticsEvent.logPhotoSelected(context, template.legacyId, fromName, localIdentifier,
                                    photoSelectedFor, 0, (event != null) ? event.sourceIndex : 0,
                                    (event != null) ? event.extraA : null,
                                    (event != null) ? event.extraB : null,
                                    (event != null) ? event.extraC : null);
                        }
                    }

                    // Caching and upload of the collected uri pairs start only when
                    // canUploadInBackground allows it, and are tied to the pager's session id.
                    if (UtilsCommon.canUploadInBackground(context)) {
                        double sessionId = pagerFragment.getSessionId();
                        CacheAndUpload.cacheAndUploadAll(context, sessionId, pair, false, false,
                                AnalyticsInfo.create(template, AnalyticsEvent.ProcessingType.getProcessingType(context, template)),
                                AnalyticsEvent.ProcessingStage.UploadBg_1);
                    }
                }
            }
        });

        // Runs after the layout manager is set, because it reads the manager's orientation and the
        // adapter's item count.
        scrollToSelectedPosition();

        // Posted to the button's message queue, so the pager update runs after the current view
        // setup. It is posted only when there are models to show.
        if (!UtilsCommon.isEmpty(data)) {
            nextFab.post(new Runnable() {
                @Override
                public void run() {
                    updatePagerFragment();
                }
            });
        }

    }

    /**
     * Refreshes the pager's web tab, but only when this fragment and the pager are both alive and
     * the pager reports a multi-photo template.
     */
    public void updatePagerFragment() {
        if (UtilsCommon.isDead(PhotoMultiListFragment.this))
            return;

        PhotoChooserPagerFragment pagerFragment = getPagerFragment();
        if (pagerFragment == null || UtilsCommon.isDead(pagerFragment) || !pagerFragment.isMultiTemplate()) {
            return;
        }
        pagerFragment.updateWebTab();
    }

    /**
     * Gives the non-empty models a remote uri. Models whose source uri string equals a recent
     * item's localUri take that item's remoteUrl, or null if it does not parse. The remaining
     * models go to checkPhotoMultiList as a background job. It returns early when the fragment is
     * dead, there is no adapter or no slot is filled.
     */
    public void resolveRecentItems(final List<RecentSummaryLoader.RecentItem> recentItems) {
        if (UtilsCommon.isDead(PhotoMultiListFragment.this))
            return;

        if (adapter == null) {
            return;
        }

        List<CropNRotateModel> models = adapter.getNonNullModels();
        if (UtilsCommon.isEmpty(models)) {
            return;
        }

        // An unfinished earlier job is cancelled first, so two resolutions do not run over the
        // same models at once.
        if (resolveJob != null && !((JobSupport) resolveJob).isCompleted()) {
            ((JobSupport) resolveJob).cancel(null);
            resolveJob = null;
        }

        LinkedList<Pair<String, CropNRotateModel>> list = new LinkedList<>();
        for (CropNRotateModel model : models) {
            // Models with an empty uri or a result stub have nothing to resolve and are left out.
            if (UtilsCommon.isEmptyUri(model.uriPair.source.getUri())) {
                continue;
            } else if (CropNRotateModel.isResultStub(model.uriPair.source.getUri())) {
                continue;
            }

            final String key = model.uriPair.source.getUri().toString();
            list.add(new Pair<>(key, model));
        }

        // Take remote uris from matching recent items; the rest are resolved asynchronously
        if (list.size() > 0 && recentItems.size() > 0) {
            // Example: models with uris a and b and recent items [b mapped to r1]. Model b gets r1
            // and is removed from the list, and a remains for the background check. The outer loop
            // stops as soon as the list is empty.
            for (RecentSummaryLoader.RecentItem recentItem : recentItems) {
                for (Iterator<Pair<String, CropNRotateModel>> iterator = list.iterator(); iterator.hasNext(); ) {
                    Pair<String, CropNRotateModel> found = iterator.next();
                    if (found.first.equals(recentItem.localUri)) {
                        final Uri uri = Utils.parseUriOrNull(recentItem.remoteUrl);
                        found.second.uriPair.remote = (uri == null) ? null : new RemoteImageUri(uri, null, null);
                        iterator.remove();
                    }
                }
                if (list.size() <= 0) {
                    break;
                }
            }
        }

        // If every model matched a recent item, no job is started.
        if (UtilsCommon.isEmpty(list)) {
            return;
        }

        resolveJob = AsyncHelperKt.checkPhotoMultiList(this, requireContext(), list, new FragmentListener(this, 12));
    }

    /**
     * On tablet layouts, scrolling happens only when the list is horizontal. The layout manager
     * must be a LinearLayoutManager or the cast throws.
     */
    public void scrollToSelectedPosition() {
        boolean isLandscape = getResources().getBoolean(R.bool.tablet_layouts);
        boolean allowScroll = !isLandscape || ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation() == LinearLayoutManager.HORIZONTAL;
        if (allowScroll) {
            // Clamps the first empty slot into the list. For example, with 4 items an index of 2
            // gives 2, a negative index gives 0, and an index of 6 gives 3.
            int position = Math.min(adapter.getItemCount() - 1, Math.max(0, adapter.findFirstEmptyIndex()));
            recyclerView.smoothScrollToPosition(position);
        }
    }

    /**
     * Asks the live parent pager to refresh its multi-select UI. It is called when the selection
     * is cleared or when the filled slots change.
     */
    public void notifyPagerEmpty() {
        if (UtilsCommon.isDead(this)) return;

        PhotoChooserPagerFragment pagerFragment = getPagerFragment();
        if (pagerFragment != null) {
            pagerFragment.updateMultiSelectUi();
        }
    }

    /**
     * When the show animation ends, it starts fab_anim on the next button, but only while the
     * fragment is alive.
     */
    static final class NextFabShownListener implements Animation.AnimationListener {
        public final PhotoMultiListFragment fragment;

        public NextFabShownListener(PhotoMultiListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (UtilsCommon.isDead(fragment))
                return;

            fragment.nextFab.startAnimation(AnimationUtils.loadAnimation(fragment.getContext(), R.anim.fab_anim));
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Plays an animation backwards: input 0 gives 1, 0.25 gives 0.75, and 1 gives 0.
     */
    static final class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            return 1.0f - input;
        }
    }

    /**
     * When the hide animation ends, it clears fabHiding and sets the button to GONE. If the
     * fragment is already dead, both steps are skipped and fabHiding stays set.
     */
    static final class NextFabHiddenListener implements Animation.AnimationListener {
        public final PhotoMultiListFragment fragment;

        public NextFabHiddenListener(PhotoMultiListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (UtilsCommon.isDead(fragment))
                return;

            fragment.fabHiding = false;
            fragment.nextFab.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
