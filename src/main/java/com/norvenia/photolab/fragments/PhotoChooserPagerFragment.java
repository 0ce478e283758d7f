/*
 * Hosts a photo chooser: a tab strip and a view pager of chooser pages, plus a child list fragment
 * with photo slots when the template takes several photos. Photos arrive from picker results, the
 * camera, web pages and recent pages. Each path first records a pending selection in saved state,
 * then runs behind the photo-agreement check and ends in onPhotosChosen and the cache-and-upload
 * service. A recent-summary loader posts a runnable that picks the start page and may hide the
 * recent page. A media store observer batches refresh requests, and an action mode on the client's
 * toolbar drives multi-selection and delete. The view, tab and adapter fields stay null until
 * onViewCreated has run.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkManagerImpl;

import com.evernote.android.state.State;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.PhotoChooserMultiSelectAdapter;
import com.norvenia.photolab.adapters.PhotoChooserPageAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserAlbumAdapter;
import com.norvenia.photolab.controls.AlbumPicker;
import com.norvenia.photolab.controls.PhotoChooser;
import com.norvenia.photolab.controls.TabWithArrow;
import com.norvenia.photolab.controls.ToolbarActionMode;
import com.norvenia.photolab.data.preferences.MainPreferences;
import com.norvenia.photolab.doll.DollActivity;
import com.norvenia.photolab.loaders.RecentSummaryLoader;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.services.CacheRecentCheckerService;
import com.norvenia.photolab.services.FaceFinderService;
import com.norvenia.photolab.services.RemoteRecentCheckerService;
import com.norvenia.photolab.utils.AsyncPhotoChooseProcessor;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.face.FaceFinderWorker;
import com.norvenia.photolab.utils.lifecycle.MediaStoreLifecycleObserver;
import com.norvenia.photolab.viewmodel.PhotoChooserViewModel;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import unnamed.BackgroundTask;
import unnamed.FragmentTaskRunnable;
import unnamed.UploadTask;
import unnamed.PhotoAgreeListener;
import unnamed.CropModelBuilder;
import unnamed.ImageUriResolver;
import unnamed.ConfigurableCallback;
import unnamed.MultiTargetCallback;

public class PhotoChooserPagerFragment extends ToolbarFragment implements
        MainTabsFragment.OnPageSelectedListener, LoaderManager.LoaderCallbacks<RecentSummaryLoader.Data> {

    /**
     * Tag for the log lines written in onActivityResult.
     */
    public static final String TAG = UtilsCommon.makeLogTag("PhotoChooserPagerFragment");

    /**
     * Loader id used to init the loader in onViewCreated, restart it in onStart and destroy it in
     * onDestroyView. onLoadFinished ignores results that carry any other id.
     */
    private static final int ID_RECENT_SUMMARY = 84639;

    /**
     * The media store observer posts its delayed refresh on this main-thread handler and removes
     * pending ones through it, so both must use the same handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the page fragments in a SparseArray keyed by pager position, which getCurrentChooser,
     * resetSelection and the tab listener read. Its dirty flags are set to true only around a
     * notifyDataSetChanged call.
     */
    public PhotoChooserPageAdapter pageAdapter;
    public TabWithArrow tabWithArrow;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public AlbumPicker albumPicker;

    /**
     * Read from the "show_camera_btn" argument and defaults to true when the argument is missing.
     */
    public boolean showCameraButton;
    @State
    protected File mCameraFile;
    @State
    TemplateModel mTemplate;
    /**
     * True for a pro CompositionModel on the free version. While it is true, requestPermissions
     * returns false without asking for anything.
     */
    public boolean compositionPro;
    @State
    String mTab = "web";
    @Nullable
    public String faceFilter;
    @State
    boolean mWebEnable;
    /**
     * True when the view was created without saved state. It holds back tab analytics and the
     * updateWebTab page jump until PhotoChooserRecentSummaryRunnable sets it to false.
     */
    public boolean firstCreate;
    public boolean highResolution;

    public PhotoChooserClient client;

    /**
     * Set only for doll templates whose toolbar theme gives both colors.
     * PhotoChooserRecentSummaryRunnable applies it to the tab indicator.
     */
    public Integer tabIndicatorColor;
    /**
     * The page that last received onPageSelected, kept so that a later selection can first call
     * onPageUnselected on it.
     */
    public MainTabsFragment.OnPageSelectedListener pageSelectedListener;

    /**
     * Non-null while the contextual mode is open. startActionMode returns early when it is set, so
     * only one mode exists at a time.
     */
    public ActionMode actionMode;

    /**
     * Every activity result clears its blocked flag in onActivityResult, so actions are accepted
     * again after returning from another activity.
     */
    public final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();

    @State
    boolean mFaceFinderEnqueued;
    @State
    boolean mNoStoragePermissions;
    @State
    String mPendingSelectedSource;
    @State
    ArrayList<Uri> mPendingSelectedUris;
    @State
    String mPendingSelectedIws;
    @State
    String mPendingSelectedCelebrity;

    /**
     * Builds the contextual delete menu and tints the status bar while the mode is open. Deleting
     * clears the selected slots of the multi list, and destroying the mode restores the host's
     * status bar color.
     */
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            if (!UtilsCommon.isDead(PhotoChooserPagerFragment.this)) {
                BaseActivity activity = (BaseActivity) getActivity();
                // Uses colorPrimaryContainer, with -1 as the fallback, for as long as the mode is
                // shown.
                activity.applyStatusBarColor(MaterialColors.getColor(
                        activity, com.informe.barbify.R.attr.colorPrimaryContainer, -1));
            }
            MenuInflater inflater = actionMode.getMenuInflater();
            menu.clear();
            inflater.inflate(com.informe.barbify.R.menu.new_photochooser_contextual, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the mode the menu was not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            if (UtilsCommon.isDead(PhotoChooserPagerFragment.this)) return false;
            // Any item other than delete is left unhandled, and the selection stays as it is.
            if (menuItem.getItemId() != com.informe.barbify.R.id.delete) return false;

            PhotoChooser chooser = getCurrentChooser();
            // When the current page is a chooser in selection mode, the template's legacyId goes
            // to its onPhotoPicked. Otherwise the selected slots of the multi list are cleared.
            if (chooser != null && chooser.canSelectPhoto()) {
                chooser.onPhotoPicked(mTemplate.legacyId);
            } else {
                PhotoMultiListFragment fragment = getMultiListFragment();
                if (fragment != null && !UtilsCommon.isDead(fragment)) {
                    PhotoChooserMultiSelectAdapter adapter = fragment.adapter;
                    if (adapter != null && adapter.multiChoiceController.selectedPositions.size() > 0) {
                        List<Integer> checked = adapter.multiChoiceController.selectedPositions;
                        // The sort is in place on the controller's own selectedPositions list,
                        // because checked is that same list.
                        Collections.sort(checked);
                        // walk from the end so removals do not shift the remaining positions
                        ListIterator<Integer> iterator = checked.listIterator(checked.size());
                        while (iterator.hasPrevious()) {
                            int position = iterator.previous();
                            // Negative positions and slots that are already empty are skipped, so
                            // nonNullCount drops once per filled slot. For example, with
                            // selections [3, 1] where only slot 1 holds a photo, the list sorts to
                            // [1, 3], slot 3 is skipped, slot 1 is cleared and nonNullCount goes
                            // from 2 to 1.
                            if (position < 0) continue;
                            PhotoChooserMultiSelectAdapter listAdapter = fragment.adapter;
                            if (listAdapter.getModelAt(position) == null) continue;
                            listAdapter.nonNullCount--;
                            // The slot is set to null instead of being removed, so the list keeps
                            // its size and every other slot keeps its index.
                            listAdapter.models.set(position, null);

                            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(fragment.getContext());
                            // The event name depends on whether the list is post-processing, and
                            // each cleared slot sends its own event with the legacyId and
                            // position.
                            String event = fragment.mIsPostprocessing ? "postprocessing_photo_chooser_deleted"
                                    : "photo_chooser_deleted";
                            EventParams.Builder builder = EventParams.builder();
                            builder.putString("legacyId", AnalyticsEvent.prepareLegacyId(fragment.template.legacyId));
                            builder.putInt(position, "position");
                            manager.sendEvent(event, builder.eventParams, false);
                            fragment.adapter.notifyItemChanged(position);
                        }
                        // After the loop, one internal-change notification goes out and the
                        // selected items are redrawn once, not once per slot.
                        fragment.adapter.internalChangeListener.onInternalChanged();
                        PhotoChooserMultiSelectAdapter listAdapter = fragment.adapter;
                        listAdapter.multiChoiceController.notifySelectedItems(listAdapter.recyclerView);
                    } else {
                        // Nothing is selected, so the list is told that the pager is empty.
                        fragment.notifyPagerEmpty();
                    }
                }
            }
            // Both branches end here. resetSelection ends in updateMultiSelectUi, which finishes
            // the action mode once no selection remains.
            resetSelection(null);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Cleared before resetSelection so that updateMultiSelectUi does not call finish again
            // on the mode that is being destroyed.
            PhotoChooserPagerFragment.this.actionMode = null;
            resetSelection(null);
            if (!UtilsCommon.isDead(PhotoChooserPagerFragment.this)) {
                FragmentActivity activity = requireActivity();
                // A ToolbarActivity restores its toolbar theme's status bar, and any other host is
                // cast to BaseActivity and gets its surface color.
                if (activity instanceof ToolbarActivity) {
                    ToolbarActivity toolbarActivity = (ToolbarActivity) activity;
                    toolbarActivity.applyStatusBarTheme(toolbarActivity.toolbarTheme);
                } else {
                    BaseActivity baseActivity = (BaseActivity) activity;
                    baseActivity.applyStatusBarColor(baseActivity.getSurfaceColor(activity));
                }
            }
        }
    };
    /**
     * Refreshes after media store changes. A change that comes soon after the previous refresh is
     * deferred, and a change after a long gap refreshes at once.
     */
    public final ContentObserver mediaStoreObserver = new PhotoChooserMediaObserver(mainHandler, this) {

        // A single instance, so that removeCallbacks can find and cancel a refresh that is still
        // pending.
        public final DispatchingRunnable refreshRunnable = new DispatchingRunnable(this, 0);
        // lastChangeTime is the base class field, the one the refresh step sets.

        @Override
        public final void onChange(boolean selfChange) {
            // The old single-argument overload forwards with a null Uri, so both overloads share
            // one path.
            onChange(selfChange, null);
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            PhotoChooserPagerFragment fragment = PhotoChooserPagerFragment.this;
            if (UtilsCommon.isDead(fragment)) return;

            Handler handler = fragment.mainHandler;
            // Any pending refresh is removed first, so at most one refresh is ever queued.
            handler.removeCallbacks(refreshRunnable);

            // frequent changes are batched into one delayed refresh
            if (SystemClock.uptimeMillis() - lastChangeTime < 30000L) {
                // Example: a change 5 s after lastChangeTime schedules the refresh 10 s later,
                // while a change 40 s after it runs the refresh right away.
                handler.postDelayed(refreshRunnable, 10000L);
            } else {
                refreshRunnable.run();
            }
        }
    };

    /**
     * Asks for permissions on this fragment's behalf, and every request reports back through the
     * permissionCallback below.
     */
    public final PermissionHelper permissionHelper = new PermissionHelper(this);
    public final PhotoChooserPagerCallbacks permissionCallback = new PhotoChooserPagerCallbacks(this);

    /**
     * The client is kept only in the field and not in the arguments bundle, so code that reads it
     * checks for null, and getSessionId then returns -1. Everything else travels in the arguments
     * and is read back in onViewCreated.
     */
    public static PhotoChooserPagerFragment newInstance(
            TemplateModel template, CropNRotateModel[] crop,
            PhotoChooserClient client, boolean showCameraBtn,
            boolean highResolution) {
        PhotoChooserPagerFragment pagerFragment = new PhotoChooserPagerFragment();
        pagerFragment.client = client;
        Bundle args = new Bundle();
        args.putBoolean("show_camera_btn", showCameraBtn);
        args.putParcelable(TemplateModel.EXTRA, template);
        // The crop array is handed on to the multi-list fragment that onViewCreated creates.
        args.putParcelableArray(CropNRotateModel.TAG, crop);
        args.putBoolean(("high_resolution"), highResolution);
        pagerFragment.setArguments(args);

        return pagerFragment;
    }

    public void setPendingSelection(String source, List<Uri> uris) {
        // A null or empty list is stored as null so that it cannot block later picks, and the list
        // is copied into an ArrayList so it can be saved in the bundle.
        mPendingSelectedUris = UtilsCommon.isEmptyList(uris) ? null : new ArrayList<>(uris);
        mPendingSelectedSource = source;
    }

    /**
     * Does nothing when the fragment is dead, a mode is already open, there is no client, or the
     * client has no toolbar.
     */
    public void startActionMode() {
        if (UtilsCommon.isDead(this)) return;
        if (actionMode != null) return;

        PhotoChooserClient client = this.client;
        if (client == null) return;

        Toolbar toolbar = client.getToolbar();
        if (toolbar != null) {
            actionMode = new ToolbarActionMode(getContext(), toolbar, actionModeCallback);
        }
    }

    /**
     * For multi templates this waits until the list fragment exists. It then opens or finishes the
     * action mode to match isMultiSelectActive. When at least one slot holds a photo, it hides the
     * next button with fab_show played in reverse while selecting, and plays it forward to show
     * the button again otherwise.
     */
    public void updateMultiSelectUi() {
        if (isMultiTemplate() && getMultiListFragment() == null) return;

        boolean active = isMultiSelectActive();
        if (active) {
            startActionMode();
        } else if (actionMode != null) {
            actionMode.finish();
        }

        PhotoMultiListFragment fragment = getMultiListFragment();
        if (fragment != null && !UtilsCommon.isDead(fragment) && fragment.nextFab != null) {
            PhotoChooserMultiSelectAdapter adapter = fragment.adapter;
            if (adapter != null && adapter.nonNullCount > 0) {
                if (active) {
                    fragment.animateControlHelp(false);
                    // The button is hidden only if it is visible. fabHiding marks the hide as in
                    // progress, so the show branch below can interrupt it.
                    if (fragment.nextFab.getVisibility() == View.VISIBLE) {
                        fragment.nextFab.animate().cancel();
                        fragment.fabHiding = true;
                        Animation animation = AnimationUtils.loadAnimation(fragment.getContext(),
                                com.informe.barbify.R.anim.fab_show);
                        animation.setInterpolator(new PhotoMultiListFragment.ReverseInterpolator());
                        animation.setAnimationListener(new PhotoMultiListFragment.NextFabHiddenListener(fragment));
                        fragment.nextFab.startAnimation(animation);
                    }
                } else {
                    fragment.animateControlHelp(true);
                    // Shows the button again when it is hidden or still being hidden.
                    if (fragment.nextFab.getVisibility() != View.VISIBLE || fragment.fabHiding) {
                        fragment.nextFab.setVisibility(View.VISIBLE);
                        fragment.nextFab.animate().cancel();
                        fragment.fabHiding = false;
                        Animation animation = AnimationUtils.loadAnimation(fragment.getContext(),
                                com.informe.barbify.R.anim.fab_show);
                        animation.setInterpolator(new LinearOutSlowInInterpolator());
                        animation.setAnimationListener(new PhotoMultiListFragment.NextFabShownListener(fragment));
                        fragment.nextFab.startAnimation(animation);
                    }
                }
            }
        }
    }

    public void updateWebTab() {
        PhotoMultiListFragment multiListFragment = getMultiListFragment();
        if (multiListFragment != null) {
            PhotoChooserMultiSelectAdapter adapter = multiListFragment.adapter;
            // When the multi list has no adapter yet, or every slot is already filled, the tab is
            // left as it is.
            if (adapter == null || adapter.nonNullCount >= adapter.getItemCount()) return;
        }

        if (mTemplate == null) return;

        int mappedPosition = 0;
        // The IWS index follows the slot returned by findFirstEmptyIndex only when the template
        // has more than one iws entry and the list adapter exists, and it is 0 otherwise.
        if (!UtilsCommon.isEmptyArray(mTemplate.iws) && mTemplate.iws.length > 1 && multiListFragment != null && multiListFragment.adapter != null) {
            mappedPosition = multiListFragment.adapter.findFirstEmptyIndex();
        }

        mTab = mTemplate.getIWS(mappedPosition);

        String iwsKey = mTemplate.getWebTabSearchQuery();
        boolean shouldForceTab = shouldShowWebTab();
        // On first creation the pager is not moved here, because PhotoChooserRecentSummaryRunnable
        // picks the start page. During onViewCreated this is called before viewPager and
        // pageAdapter exist, so it only sets mTab.
        if (shouldForceTab && viewPager != null && !firstCreate) {
            viewPager.setCurrentItem(2);
        }

        if (pageAdapter == null) return;

        boolean tabNameChanged;
        // If both the tab name and the search query are unchanged, nothing is rebuilt and the tabs
        // are kept.
        if (TextUtils.equals(mTab, pageAdapter.iwsName) && TextUtils.equals(iwsKey, pageAdapter.iwsKey)) {
            tabNameChanged = false;
        } else {
            pageAdapter.iwsName = mTab;
            pageAdapter.iwsKey = iwsKey;
            // the web page is stored under key 2, or -2 when the web tab is disabled
            Fragment webPage = pageAdapter.fragments.get(pageAdapter.hasAlbums ? 2 : -2);
            // A live web fragment is updated in place. Otherwise webDirty is true only for the
            // notifyDataSetChanged call, so the adapter rebuilds that page.
            if (webPage instanceof PhotoChooserWebFragment && !UtilsCommon.isDead(webPage)) {
                PhotoChooserWebFragment webFragment = (PhotoChooserWebFragment) webPage;
                webFragment.setTab(mTab);
                webFragment.setSearchQuery(iwsKey);
            } else {
                pageAdapter.webDirty = true;
                pageAdapter.notifyDataSetChanged();
                pageAdapter.webDirty = false;
            }
            tabNameChanged = true;
        }

        // The tabs are rebuilt only when the name or the query actually changed.
        if (tabNameChanged) {
            refreshTabs();
        }
    }

    /**
     * Broadcasts a change on storageUri so registered observers reload, queues the face finder
     * once, and redraws the arrow tab now that it may show.
     */
    public void onStoragePermissionGranted() {
        // The context is taken before the isDead check because notifyChange below runs even when
        // the fragment is dead.
        final Context context = getContext();

        // Cleared first, so onResume will not take the granted path a second time.
        mNoStoragePermissions = false;
        context.getContentResolver().notifyChange(PermissionHelper.storageUri, null);

        if (!UtilsCommon.isDead(this)) {
            if (!mFaceFinderEnqueued) {
                FaceFinderService.enqueue(context, -1, ExistingWorkPolicy.REPLACE);
                mFaceFinderEnqueued = true;
            }
            // Selects the current page's arrow tab now that permission is granted, whereas the tab
            // listener passes -1 while permission is missing.
            tabWithArrow.selectTab(viewPager.getCurrentItem(), true);
        }


        if (client != null) {
            client.onStoragePermissionGranted();
        }
    }

    /**
     * True when the current page is a chooser in selection mode, or when a multi template's list
     * has at least one selected position.
     */
    public boolean isMultiSelectActive() {
        final PhotoChooser chooser = getCurrentChooser();
        if (chooser != null && chooser.canSelectPhoto()) {
            return true;
        } else if (isMultiTemplate()) {
            PhotoMultiListFragment fragment = getMultiListFragment();
            return fragment != null && fragment.adapter != null && fragment.adapter.multiChoiceController.selectedPositions.size() > 0;
        }
        return false;
    }

    @Override
    public void onPageSelected() {

    }

    @Override
    public final void onPageReselected() {

    }

    @Override
    public void onPageUnselected() {

    }

    public void onPhotosChosen(List<CropNRotateModel> models, String source, ImageView loaderView, int index, String iws, String typeTab, String name) {
        // requireContext throws when the fragment is detached, which stops the call before any
        // dialog is shown. models must not be empty, because the MD5 of the first model's source
        // URI is used as the agreement source.
        requireContext();
        runAfterAgreement(Utils.getMd5OfUri(models.get(0).uriPair.source.getUri()),
                new AddPhotosRunnable(this, models, source, loaderView, index, iws, typeTab, name));
    }

    public double getSessionId() {
        // Returns -1 when no client was set.
        return client != null ? client.getSessionId() : -1;
    }

    public boolean handleBackPress() {
        // The back press is consumed only while a selection is active, and the selection is then
        // cleared.
        if (isMultiSelectActive()) {
            resetSelection(null);
            return true;
        }

        return false;
    }

    /**
     * fromFragment names the kind of page that triggered the reset, and pages of that kind are
     * left alone. With null, or with a class that is not a PhotoChooser, every live chooser page
     * goes back to openGallery. Unless the caller is the multi list, the list's selected items are
     * redrawn. The UI is updated last in every case.
     */
    public void resetSelection(Class<? extends Fragment> fromFragment) {
        if (fromFragment == null || !PhotoChooser.class.isAssignableFrom(fromFragment)) {
            if (pageAdapter == null) return;
            SparseArray<Fragment> fragments = pageAdapter.fragments;
            if (fragments == null || fragments.size() == 0) return;

            for (int i = 0; i < fragments.size(); i++) {
                int key = fragments.keyAt(i);
                Fragment fragment = fragments.get(key);
                // The array can still hold destroyed pages, so those are skipped.
                if (UtilsCommon.isDead(fragment)) continue;
                if (fragment instanceof PhotoChooser) {
                    PhotoChooser chooser = (PhotoChooser) fragment;
                    chooser.openGallery();
                }
            }
        }

        if (fromFragment != PhotoMultiListFragment.class) {
            PhotoMultiListFragment fragment = getMultiListFragment();
            if (fragment != null && fragment.adapter != null && fragment.adapter.multiChoiceController.selectedPositions.size() > 0) {
                fragment.adapter.multiChoiceController.notifySelectedItems(fragment.adapter.recyclerView);
            }
        }

        updateMultiSelectUi();
    }

    public void requestRecentPhotos() {
        if (UtilsCommon.isDead(this)) return;

        // Runs the agreement check with "unknown" as the source, then runs dispatch code 4 on this
        // fragment.
        runAfterAgreement("unknown", new DispatchingRunnable(this, 4));
    }

    public void runAfterAgreement(String source, Runnable callback) {
        // The callback runs at once, on the caller's thread, when the agreement was already
        // accepted or when no "photo_agree" alert is configured. Only otherwise is the popup
        // logged and shown, with a listener that wraps the callback.
        if (MainPreferences.INSTANCE.isPhotoAgreeAccepted(requireContext())) {
            callback.run();
            return;
        }

        if (Settings.getAlertV2(getActivity(), "photo_agree") != null) {
            PhotoAgreeListener listener = new PhotoAgreeListener(this, callback, 0);
            AnalyticsEvent.logPhotoProcessingPopupShown(requireContext(), source);
            ConfigAlertV2DialogFragment.Companion.show(getActivity(), source, listener);
        } else {
            callback.run();
        }
    }

    /**
     * Rebuilds every tab from the adapter, leaving out the recent page while it is faded. It then
     * selects the tab at the pager's current position if that tab exists and is not already
     * selected.
     */
    public void refreshTabs() {
        if (UtilsCommon.isDead(this)) return;

        tabLayout.removeAllTabs();

        if (pageAdapter != null) {

            boolean recentFaded = pageAdapter.recentFaded;
            int count = pageAdapter.getCount();
            for (int i = 0; i < count; i++) {
                if (recentFaded && i == pageAdapter.getRecentPosition()) {
                    continue;
                }

                TabLayout.Tab tab = tabLayout.newTab();
                tab.setText(pageAdapter.getPageTitle(i));

                // The tab is added unselected, so adding it fires no selection callbacks.
                tabLayout.addTab(tab, false);
            }

            // The arrow tabs are re-initialised because removeAllTabs dropped the old tab views.
            tabWithArrow.initTabs();

            if (viewPager != null && count > 0) {
                int position = viewPager.getCurrentItem();
                if (position != tabLayout.getSelectedTabPosition() &&
                        position < tabLayout.getTabCount()) {
                    TabLayout.Tab tab = tabLayout.getTabAt(position);
                    if (tab != null) {
                        tab.select();
                    }
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void onWebPhotosSelected(List<Uri> uris, ImageView loaderView, String iws, int index, String typeTab, String name) {
        if (UtilsCommon.isDead(this)) return;

        // Ignored while another selection is still being processed.
        if (mPendingSelectedUris != null) return;

        // The pending state includes the iws and name, so onViewCreated can replay this web pick
        // after recreation.
        setPendingSelection("web", uris);
        mPendingSelectedIws = iws;
        mPendingSelectedCelebrity = name;

        final Context context = requireContext();
        // CropModelBuilder builds the crop models in the background, and PhotoChooserPairCallback
        // receives the result with the loader view, index, tab type and iws.
        KtUtils.Companion.executeAsync("ImageSelectedFromWeb", this,
                new CropModelBuilder(context, uris, iws, name),
                new PhotoChooserPairCallback(this, context, loaderView, index, typeTab, iws));
    }

    /**
     * A missing result shows an error snackbar, or a toast when there is no coordinator layout. An
     * empty source starts caching and upload, for single-photo templates only, and a non-empty
     * source queues a remote recent check. The photo is then passed on as a web pick or a
     * last-used pick.
     */
    public static void onRecentPhotoPicked(PhotoChooserPagerFragment fragment, String source, ImageView loaderView, int index, Pair<CropNRotateModel, String> pickerResult) {
        FragmentActivity activity = fragment.getActivity();
        if (pickerResult == null || pickerResult.first == null) {
            // The host activity is assumed to be a ToolbarActivity here.
            ToolbarActivity toolbarActivity = (ToolbarActivity) activity;
            CoordinatorLayout layout = toolbarActivity.getCoordinatorLayout();
            if (layout != null) {
                Snackbar.make(layout, com.informe.barbify.R.string.error_io_could_not_open_photo, Snackbar.LENGTH_LONG).show();
            } else {
                Utils.showToast(toolbarActivity, com.informe.barbify.R.string.error_io_could_not_open_photo, ToastType.ERROR);
            }
            return;
        }

        if (TextUtils.isEmpty(source)) {
            if (!fragment.isMultiTemplate()) {
                CacheAndUpload.cacheAndUpload(activity, fragment.getSessionId(),
                        pickerResult.first.uriPair, false, fragment.highResolution,
                        AnalyticsInfo.create(fragment.mTemplate, AnalyticsEvent.ProcessingType.getProcessingType(activity, fragment.mTemplate)),
                        AnalyticsEvent.ProcessingStage.UploadBg_1);
            }
        } else {
            RemoteRecentCheckerService.enqueueCheck(activity, pickerResult.first.uriPair.source.getUri(), AnalyticsInfo.create(fragment.mTemplate, AnalyticsEvent.ProcessingType.getProcessingType(activity, fragment.mTemplate)));
        }

        int currentItem = fragment.viewPager.getCurrentItem();
        // Example: with the current item at 3 and the recent page at 2, the pick is "web" with
        // typeTab mTab. With the current item at 2 and the recent page also at 2, it is
        // "last_used" with no tab.
        boolean isWeb = (currentItem == 2 || currentItem == 3) && currentItem != fragment.pageAdapter.getRecentPosition();
        fragment.onPhotosChosen(Collections.singletonList(pickerResult.first), isWeb ? "web" : "last_used", loaderView, index, null, isWeb ? fragment.mTab : null, "recent");
    }

    public void onRecentPhotoSelected(String source, Size size, String sourceName, String url,Size urlSize, String name, ImageView loaderView, int index, String iws) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        // ImageUriResolver resolves the picked item in the background, and ConfigurableCallback
        // receives the result together with the url, loader view and index.
        KtUtils.Companion.executeAsync("ImageSelectedFromRecent", this,
                new ImageUriResolver(this, sourceName, source, name, size, url, urlSize, iws),
                new ConfigurableCallback(this, url, loaderView, index));

    }

    public void onGalleryPhotosPicked(List<Uri> uris, ImageView loaderView, int index) {
        if (UtilsCommon.isDead(this)) return;

        // Ignored while another selection is still being processed. uris must not be empty,
        // because the MD5 of the first URI is the agreement source.
        if (mPendingSelectedUris != null) return;

        requireContext();
        runAfterAgreement(Utils.getMd5OfUri(uris.get(0)),
                new UploadTask(this, uris, loaderView, index));
    }

    public static void addGalleryPhotos(PhotoChooserPagerFragment fragment, List<Uri> uris, ImageView loaderView, int index) {
        // The pick is recorded as "gallery" so that it can be replayed after recreation.
        fragment.setPendingSelection("gallery", uris);

        ArrayList<Pair<Uri, String>> pairs = new ArrayList<>(uris.size());
        // Each URI is paired with a null second value for the background task, and empty URIs are
        // still included at this step.
        for (Uri uri : uris) {
            pairs.add(new Pair<>(uri, null));
        }

        final Context context = fragment.requireContext();
        KtUtils.Companion.executeAsync("ImageSelectedFromGallery", fragment, new BackgroundTask(context, pairs),
                new MultiTargetCallback(fragment, loaderView, index, 4));

        // Caching and upload start at once, alongside the background task, and only the non-empty
        // URIs are sent.
        ArrayList<ImageUriPair> uriPairs = new ArrayList<>(uris.size());
        for (Uri uri : uris) {
            if (!UtilsCommon.isEmptyUri(uri)) {
                uriPairs.add(new ImageUriPair(uri, null, null, null));
            }
        }

        CacheAndUpload.cacheAndUploadAll(context, fragment.getSessionId(), uriPairs, fragment.isMultiTemplate(),
                fragment.highResolution,
                AnalyticsInfo.create(fragment.mTemplate, AnalyticsEvent.ProcessingType.getProcessingType(context, fragment.mTemplate)),
                AnalyticsEvent.ProcessingStage.UploadBg_1);
    }

    // Opens the album popup below the tabs
    public static void showAlbumPicker(PhotoChooserPagerFragment fragment) {
        // The popup is not opened when the fragment is dead, when the picker, pager, popup or
        // album list is missing, when the popup is already showing, or while storage permission is
        // missing.
        if (UtilsCommon.isDead(fragment)) return;

        AlbumPicker picker = fragment.albumPicker;
        if (picker == null || fragment.viewPager == null || fragment.mNoStoragePermissions) return;

        PopupWindow popupWindow = picker.popupWindow;
        if (popupWindow == null || popupWindow.isShowing()) return;

        PhotoChooserAlbumAdapter albumAdapter = picker.albumAdapter;
        if (albumAdapter == null || picker.recyclerView == null) return;

        // With no albums, a tip toast is shown in place of an empty popup.
        if (albumAdapter.getItemCount() == 0) {
            Utils.showToast(picker.fragment.requireContext(), com.informe.barbify.R.string.photo_chooser_album_empty,
                    ToastType.TIP);
        } else {
            // The list scrolls to the top on every opening, and the callback turns the album tab's
            // arrow.
            picker.recyclerView.scrollToPosition(0);
            picker.popupWindow.showAsDropDown(picker.container);
            picker.callback.onPickerVisibilityChanged(true);
        }
    }

    public void onCameraPhotoTaken(Uri uri) {
        if (UtilsCommon.isDead(this)) return;
        // Ignored while another selection is still being processed, and otherwise recorded as a
        // "camera" pick before processing starts.
        if (mPendingSelectedUris != null) return;

        setPendingSelection("camera", Collections.singletonList(uri));
        // Each call creates a fresh PhotoChooserPagerCallbacks for the processor.
        AsyncPhotoChooseProcessor.Companion.processFromFragment(this, uri,
                false, new PhotoChooserPagerCallbacks(this));
    }

    public boolean requestPermissions(boolean fromUser, String... permissions) {
        // compositionPro short-circuits before any request is made.
        if (compositionPro) return false;
        boolean result = permissionHelper.requestPermissions(permissions, fromUser, permissionCallback);
        // The flag is recomputed from the current permission state right after the request call
        // returns.
        mNoStoragePermissions = !PermissionHelper.Companion.hasImagePermission(requireContext());

        return result;
    }

    /**
     * Looks up the page fragment stored at the pager's current position, and returns null when the
     * page is not yet created or is not a PhotoChooser.
     */
    @Nullable
    public PhotoChooser getCurrentChooser() {
        if (viewPager == null) return null;
        int position = viewPager.getCurrentItem();
        Fragment fragment = pageAdapter != null ? pageAdapter.fragments.get(position) : null;
        return fragment instanceof PhotoChooser ? ((PhotoChooser) fragment) : null;
    }

    /**
     * Only multi templates have the list fragment, which is found by its tag in the child fragment
     * manager.
     */
    public PhotoMultiListFragment getMultiListFragment() {
        if (!isMultiTemplate()) {
            return null;
        }

        Fragment fragment = getChildFragmentManager().findFragmentByTag(PhotoMultiListFragment.LOG_TAG);

        if (!(fragment instanceof PhotoMultiListFragment)) {
            return null;
        }

        return ((PhotoMultiListFragment) fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.informe.barbify.R.layout.fragment_photo_chooser_pager, container, false);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "onActivityResult request:" + requestCode + " result:" + resultCode);
        // Unblocked on every result, including results the fragment ignores.
        actionBlocker.blocked = false;

        if (UtilsCommon.isDead(this)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        final ToolbarActivity activity = (ToolbarActivity) requireActivity();

        // Request 1001 takes the camera file. Requests 1003 and 1005 take picked images, and 1005
        // also keeps a persistable read grant. The early returns skip the super call, so only the
        // picker path that reaches break, and unknown codes, go on to super.
        switch (requestCode) {
            case 1001:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                try {
                    if (mCameraFile == null) {
                        Log.e(TAG, "camera file is null");
                        return;
                    }

                    onCameraPhotoTaken(Uri.fromFile(mCameraFile));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return;
            case 1003:
            case 1005:
                if (resultCode != Activity.RESULT_OK || data == null) {
                    return;
                }
                ClipData clipData = data.getClipData();
                // A ClipData with items means a multi-item pick. Otherwise the single data URI is
                // used.
                int max = clipData != null ? clipData.getItemCount() : 0;
                final ArrayList<Uri> uris;

                if (max > 0) {
                    // For a multi template the cap is the number of free slots, maxPhotos minus
                    // nonNullCount, and for any other template it is 1. Example: maxPhotos 5 with
                    // 3 filled and 4 clip items gives a cap of 2, the limit message is shown, and
                    // the first two non-empty URIs are kept.
                    if (isMultiTemplate() && getMultiListFragment() != null) {
                        PhotoMultiListFragment fragment = getMultiListFragment();
                        max = fragment == null || fragment.adapter == null ? 0 : fragment.template.maxPhotos - fragment.adapter.nonNullCount;
                    } else {
                        max = 1;
                    }

                    if (clipData.getItemCount() > max) {
                        CoordinatorLayout layout = activity.getCoordinatorLayout();
                        if (layout != null) {
                            Snackbar.make(layout, com.informe.barbify.R.string.photo_chooser_maximum_photos_achieved,
                                    Snackbar.LENGTH_SHORT).show();
                        } else {
                            Utils.showToast(activity, com.informe.barbify.R.string.photo_chooser_maximum_photos_achieved,
                                    ToastType.MESSAGE);
                        }
                    }

                    uris = new ArrayList<>(clipData.getItemCount());
                    // Only request 1005 gets a resolver, so only that request takes a persistable
                    // grant.
                    ContentResolver cr = requestCode == 1005 ? activity.getContentResolver() : null;
                    for (int i = 0; i < clipData.getItemCount() && uris.size() < max; i++) {
                        Uri uri = clipData.getItemAt(i).getUri();
                        if (UtilsCommon.isEmptyUri(uri)) {
                            Log.e(TAG, "selected uri is empty");
                        } else {
                            if (cr != null) {
                                try {
                                    // A failed grant is recorded as a crash, but the URI is still
                                    // kept.
                                    cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } catch (Throwable ex) {
                                    AnalyticsUtils.recordCrash(activity, null, ex);
                                    ex.printStackTrace();
                                }
                            }
                            uris.add(uri);
                        }
                    }
                } else {
                    uris = new ArrayList<>(1);
                    Uri selectedImageUri = data.getData();
                    if (UtilsCommon.isEmptyUri(selectedImageUri)) {
                        Log.e(TAG, "selected uri is empty");
                        return;
                    }

                    if (requestCode == 1005) {
                        try {
                            activity.getContentResolver().takePersistableUriPermission(selectedImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }

                    uris.add(selectedImageUri);
                }

                // If every URI was empty, nothing is handed on.
                if (uris.size() <= 0) return;

                onGalleryPhotosPicked(uris, null, 0);
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle args = getArguments();
        // Without arguments, or once the fragment is dead, no view state is set up at all.
        if (args == null || UtilsCommon.isDead(this)) return;

        final Context context = requireContext();

        showCameraButton = args.getBoolean("show_camera_btn", true);
        highResolution = args.getBoolean("high_resolution", false);
        mTemplate = args.getParcelable(TemplateModel.EXTRA);
        // The template must be present in the arguments, because its face filter is read at once.
        faceFilter = mTemplate.faceFilter;
        final boolean hasFaceFilter = !TextUtils.isEmpty(faceFilter);
        compositionPro = mTemplate instanceof CompositionModel && mTemplate.isPro && Utils.isFreeVersion(context);
        firstCreate = savedInstanceState == null;

        // After a restore, mWebEnable keeps the value the state saver put back.
        if (savedInstanceState == null) {
            mWebEnable = Settings.photoChooserWebEnable(context);
        }

        // Called before the pager and adapter exist, so at this point it only sets mTab for the
        // adapter below.
        updateWebTab();

        tabLayout = view.findViewById(com.informe.barbify.R.id.tab_layout);
        // Doll templates take the tab strip's background and indicator color from the toolbar
        // theme, and only when both colors are set.
        if (DollActivity.isDollTemplate(mTemplate)) {
            Integer backgroundColor = (getActivity() instanceof ToolbarActivity && ((ToolbarActivity)
                    getActivity()).toolbarTheme != null) ? ((ToolbarActivity) getActivity()).toolbarTheme.toolbarColor : null;
            Integer tintColor = (getActivity() instanceof ToolbarActivity && ((ToolbarActivity)
                    getActivity()).toolbarTheme != null) ? ((ToolbarActivity) getActivity()).toolbarTheme.toolbarTintColor : null;
            if (backgroundColor != null && tintColor != null) {
                tabIndicatorColor = tintColor;
                tabLayout.setBackgroundColor(backgroundColor);
            }
        }

        // The album tab 0 always has an arrow, and tab 1 gets one when there is a face filter.
        int[] tabs = hasFaceFilter ? new int[]{0, 1} : new int[]{0};
        tabWithArrow = new TabWithArrow(tabLayout, tabs, tabIndicatorColor);

        viewPager = view.findViewById(com.informe.barbify.R.id.tab_pager);

        // On low-end devices the pager height is fixed to the minimum page height plus 2 dp. A
        // FragmentTaskRunnable holding the same layout params, with code 1, is then posted after
        // 1000 ms.
        if (UtilsCommon.isLowEndDevice(context, false)) {
            int minViewPagerHeight = PhotoChooserImageFragment.getMinPagerHeight(viewPager);
            int minHeight = UtilsCommon.dpToPx(2) + minViewPagerHeight;

            ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
            lp.height = minHeight;
            viewPager.setLayoutParams(lp);

            viewPager.postDelayed(new FragmentTaskRunnable(this, lp, 1), 1000);
        }

        // The adapter is built with the current mTab and search query. faceDirty is true only
        // around the first notify call.
        pageAdapter = new PhotoChooserPageAdapter(this, mTemplate, mWebEnable, savedInstanceState, mTab, mTemplate.getWebTabSearchQuery());
        pageAdapter.recommendedName = faceFilter;
        pageAdapter.faceDirty = true;
        pageAdapter.notifyDataSetChanged();
        pageAdapter.faceDirty = false;
        viewPager.setAdapter(pageAdapter);

        // The two listeners keep the tab strip and the pager in step in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        // Moves the indicator to the pager's current page without waiting for a swipe.
        tabLayout.setScrollPosition(viewPager.getCurrentItem(), 0f, true);

        tabWithArrow.initTabs();

        tabLayout.addOnTabSelectedListener(new PopupListenerHelper(this) {
            // Starts at -1, so the first selection neither resets the selection nor counts as a
            // tab change.
            public int lastPosition = -1;

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (UtilsCommon.isDead(PhotoChooserPagerFragment.this)) return;

                int position = tab.getPosition();

                // Passes -1 while storage permission is missing, so no arrow tab is highlighted.
                tabWithArrow.selectTab(mNoStoragePermissions ? -1 : position, !firstCreate);

                if (lastPosition != -1 && lastPosition != position) {
                    // A real move to a different tab clears any selection, except the multi list's
                    // own.
                    resetSelection(PhotoMultiListFragment.class);
                }

                if (lastPosition != position && !firstCreate) {
                    AnalyticsEvent.logPhotoChooserTabSelected(requireContext(), pageAdapter.getPageName(position));
                }

                lastPosition = position;

                if (pageAdapter != null) {
                    Fragment pageFragment = pageAdapter.fragments.get(position);

                    if (pageFragment instanceof MainTabsFragment.OnPageSelectedListener) {
                        // The previous page is unselected only when it differs from the page being
                        // selected.
                        if (pageSelectedListener != null && pageSelectedListener != pageFragment) {
                            pageSelectedListener.onPageUnselected();
                        }
                        MainTabsFragment.OnPageSelectedListener listener = (MainTabsFragment.OnPageSelectedListener) pageFragment;
                        listener.onPageSelected();
                        pageSelectedListener = listener;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (UtilsCommon.isDead(PhotoChooserPagerFragment.this)) return;

                // Reselecting tab 0 opens the album picker. Reselecting tab 1 on a face-filter
                // template opens a two-item popup, where the second item carries the recommended
                // id.
                if (tab.getPosition() == 0) {
                    showAlbumPicker(PhotoChooserPagerFragment.this);
                    return;
                }

                if (hasFaceFilter && tab.getPosition() == 1) {
                    tabWithArrow.rotateArrow(1, true);
                    PopupMenu popup = new PopupMenu(requireContext(), tab.view);
                    popup.getMenu().add(Menu.NONE, Menu.NONE, 0, com.informe.barbify.R.string.photo_chooser_faces);
                    popup.getMenu().add(Menu.NONE, com.informe.barbify.R.id.recommended, 1, com.informe.barbify.R.string.photo_chooser_recommended);

                    // Clicks and dismissal use separate listener instances built from this tab
                    // listener.
                    popup.setOnMenuItemClickListener(new PhotoChooserPopupListener(this));
                    popup.setOnDismissListener(new PhotoChooserPopupListener(this));

                    popup.show();
                }
            }
        });

        // Once the recent page is instantiated, the action mode and next button are brought in
        // line with the selection.
        pageAdapter.instantiateListener = (fragment, position) -> {
            if (position == pageAdapter.getRecentPosition()) {
                updateMultiSelectUi();
            }};

        albumPicker = new AlbumPicker(this, tabLayout, new AlbumPicker.Callback() {
            @Override
            public void onAlbumPicked(int photosCount, String albumName) {
                if (UtilsCommon.isDead(PhotoChooserPagerFragment.this)) return;
                String legacyId = mTemplate.legacyId;

                // An empty name or "MAGIC_ALL_NAME" is reported as "All", but the raw name is what
                // the adapter keeps.
                String album = TextUtils.isEmpty(albumName) || "MAGIC_ALL_NAME".equals(albumName) ? "All" : albumName;

                VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
                EventParams.Builder builder = EventParams.builder();
                builder.putString("legacyId", AnalyticsEvent.prepareLegacyId(legacyId));
                builder.putString("albumName", album);
                builder.putString("photosCount", Integer.toString(photosCount));
                manager.sendEvent("album_selected", builder.eventParams, false);

                // albumDirty is true only around the notify call, and the tabs and arrows are then
                // rebuilt for the new album's pages.
                pageAdapter.albumName = albumName;
                pageAdapter.albumDirty = true;
                pageAdapter.notifyDataSetChanged();
                pageAdapter.albumDirty = false;
                refreshTabs();
                tabWithArrow.initTabs();
            }

            @Override
            public void onPickerVisibilityChanged(boolean showing) {
                if (UtilsCommon.isDead(PhotoChooserPagerFragment.this)) return;
                tabWithArrow.rotateArrow(0, showing);
            }

            @Override
            public void onGooglePhotosPicked() {
                if (UtilsCommon.isDead(PhotoChooserPagerFragment.this)) return;
                if (!UtilsCommon.isDead(PhotoChooserPagerFragment.this)) {
                    // After the agreement check, this runs a FragmentTaskRunnable with a package
                    // name string and code 2.
                    runAfterAgreement("unknown",
                            new FragmentTaskRunnable(PhotoChooserPagerFragment.this,
                                    "com.google.android.apps.photos", 2));
                }
            }
        });

        // "album_showing" is written by onSaveInstanceState. The reopen runnable goes to the
        // picker, and also to its album adapter if that adapter already exists.
        if (savedInstanceState != null && savedInstanceState.getBoolean("album_showing")) {
            PhotoChooserAlbumReopenRunnable showRunnable = new PhotoChooserAlbumReopenRunnable(this);
            albumPicker.adapterRunnable = showRunnable;
            PhotoChooserAlbumAdapter albumAdapter = albumPicker.albumAdapter;
            if (albumAdapter != null) {
                albumAdapter.pendingCallback = showRunnable;
            }
        }

        // mPendingSelectedUris is cleared before the replay because each handler returns early
        // while it is non-null. The handler then records the pending selection again.
        if (!UtilsCommon.isEmptyList(mPendingSelectedUris) && !TextUtils.isEmpty(mPendingSelectedSource)) {
            ArrayList<Uri> pendingUris = mPendingSelectedUris;
            mPendingSelectedUris = null;
            if ("camera".equals(mPendingSelectedSource)) {
                onCameraPhotoTaken(pendingUris.get(0));
            } else if ("gallery".equals(mPendingSelectedSource)) {
                onGalleryPhotosPicked(pendingUris, null, 0);
            } else if ("web".equals(mPendingSelectedSource)) {
                onWebPhotosSelected(pendingUris, null, mPendingSelectedIws, 0, null, mPendingSelectedCelebrity);
            }
        }

        // When the wait dialog's models are ready, they are cached and uploaded as single-photo
        // items, then chosen as a "web" pick.
        WaitCacheNUploadDialogFragment.setCallback(requireActivity(), new WaitCacheNUploadDialogFragment.Callback() {
            @Override
            public void onModelsReady(ArrayList<CropNRotateModel> models) {
                if (UtilsCommon.isDead(PhotoChooserPagerFragment.this)) return;

                ArrayList<ImageUriPair> pairs = new ArrayList<>(models.size());
                for (CropNRotateModel crop : models) {
                    pairs.add(crop.uriPair);
                }

                CacheAndUpload.cacheAndUploadAll(context, getSessionId(), pairs, false,
                        highResolution,
                        AnalyticsInfo.create(mTemplate, AnalyticsEvent.ProcessingType.getProcessingType(context, mTemplate)),
                        AnalyticsEvent.ProcessingStage.UploadBg_1);

                onPhotosChosen(models, "web", null, 0, null, null, null);
            }

            @Override
            public void onError() {
                // nothing to do
            }

            @Override
            public void onBackPressed() {
                // nothing to do
            }
        }, "wait_pager_tag");

        // A permission request is made automatically, not at the user's request, and only when a
        // client exists and asks for one.
        if (client != null && client.needsPermissions()) {
            requestPermissions(false, PermissionHelper.Companion.getStoragePermission());
        }

        // The media store observer's registration follows the view lifecycle, not the fragment's.
        getViewLifecycleOwner().getLifecycle().addObserver(new MediaStoreLifecycleObserver(context, mediaStoreObserver));

        FragmentManager fm = getChildFragmentManager();
        // An existing multi list is kept when its template id matches, taken either from its
        // template field or from its arguments. Otherwise it is replaced with a new list built
        // from the crop array. The id stays -1 when neither source gives one, and the list is then
        // replaced unless mTemplate.id is also -1.
        if (isMultiTemplate()) {
            Fragment fragment = fm.findFragmentByTag(PhotoMultiListFragment.LOG_TAG);
            boolean shouldReplace = true;
            if ((fragment instanceof PhotoMultiListFragment)) {
                PhotoMultiListFragment multiListFragment = (PhotoMultiListFragment) fragment;
                long id = -1;
                if (multiListFragment.template != null) {
                    id = multiListFragment.template.id;
                } else {
                    Bundle bundle = multiListFragment.getArguments();
                    if (bundle != null) {
                        // Sets the class loader on the bundle so that getParcelable can unparcel
                        // the TemplateModel.
                        bundle.setClassLoader(TemplateModel.class.getClassLoader());
                        TemplateModel templateModel = bundle.getParcelable(TemplateModel.EXTRA);
                        if (templateModel != null) {
                            id = templateModel.id;
                        }
                    }
                }
                if (id == mTemplate.id) {
                    shouldReplace = false;
                }
            }
            if (shouldReplace) {
                FragmentTransaction tr = fm.beginTransaction();
                TemplateModel templateModel = mTemplate;
                CropNRotateModel[] crops = (CropNRotateModel[]) Utils.getCropModelArray(args, CropNRotateModel.TAG);
                Fragment listFragment = new PhotoMultiListFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable(TemplateModel.EXTRA, templateModel);
                bundle.putParcelableArray(CropNRotateModel.TAG, crops);
                listFragment.setArguments(bundle);
                tr.replace(com.informe.barbify.R.id.new_photo_chooser_multi_content, listFragment, PhotoMultiListFragment.LOG_TAG);
                tr.commit();
            }
        }
        // initLoader reuses a loader that already exists under this id instead of creating a new
        // one.
        LoaderManager.getInstance(this)
                .initLoader(ID_RECENT_SUMMARY, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (albumPicker != null) {
            PopupWindow popupWindow = albumPicker.popupWindow;
            if (popupWindow != null && popupWindow.isShowing()) {
                // The flag is written only while the popup is on screen, and onViewCreated reads
                // it to arrange a reopen.
                outState.putBoolean("album_showing", true);
            }
        }
        if (pageAdapter != null) {
            String albumName = pageAdapter.albumName;
            if (albumName != null) {
                // Saved only when an album was chosen. onViewCreated passes savedInstanceState to
                // the adapter constructor.
                outState.putString("album_name", albumName);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The loader ends with the view, and onStart restarts it when needed.
        LoaderManager.getInstance(this)
                .destroyLoader(ID_RECENT_SUMMARY);
    }

    @Override
    public void onDestroy() {
        if (albumPicker != null) {
            PopupWindow popupWindow = albumPicker.popupWindow;
            if (popupWindow != null && popupWindow.isShowing()) {
                // The dismiss listener is removed first, so dismissing the popup does not call
                // back into the dying fragment.
                albumPicker.popupWindow.setOnDismissListener(null);
                albumPicker.popupWindow.dismiss();
            }
            albumPicker = null;
        }

        Context context = requireContext();

        // With image permission, unique face finder work with no limit on faces is appended. It
        // runs only while the device is charging, the battery is not low and the device is idle.
        if (PermissionHelper.Companion.hasImagePermission(context)) {
            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putInt("limit_faced_count", Integer.MAX_VALUE);
            Data data = dataBuilder.build();
            WorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(FaceFinderWorker.class);
            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            constraintsBuilder.setRequiresCharging(true);
            constraintsBuilder.setRequiresBatteryNotLow(true);
            constraintsBuilder.setRequiresDeviceIdle(true);
            Constraints constraints = constraintsBuilder.build();
            requestBuilder.setConstraints(constraints);
            OneTimeWorkRequest request = ((OneTimeWorkRequest.Builder) requestBuilder.setInputData(data))
                    .addTag(FaceFinderWorker.WORK_TAG).build();
            WorkManagerImpl.getInstance(context).enqueueUniqueWork("norvenia_face_finder_unique_work_id", ExistingWorkPolicy.APPEND, request);
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        LoaderManager lm = getLoaderManager();
        Loader<?> loader = lm.getLoader(ID_RECENT_SUMMARY);
        // The loader is restarted when it is missing or stopped, and failures are only printed.
        if (loader == null || !loader.isStarted()) {
            try {
                lm.restartLoader(ID_RECENT_SUMMARY, null, this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final Context context = requireContext();

        // With permission, a recorded lack of permission is handled by the granted path, or else
        // the face finder is enqueued once. The recent checker service always starts, with the
        // session id, which is -1 without a client.
        if (PermissionHelper.Companion.hasImagePermission(context)) {
            if (mNoStoragePermissions) {
                onStoragePermissionGranted();
            } else if (!mFaceFinderEnqueued) {
                FaceFinderService.enqueue(context, -1, ExistingWorkPolicy.REPLACE);
                mFaceFinderEnqueued = true;
            }

            double sessionId = getSessionId();
            Intent intent = new Intent(context, CacheRecentCheckerService.class);
            intent.putExtra("session_id", sessionId);
            Utils.startServiceSafely(context, intent);
        }
    }

    @Override
    public void onPause() {
        // On low-end devices the unique face finder work is cancelled, and the flag is cleared so
        // the next onResume enqueues it again.
        if (UtilsCommon.isLowEndDevice(requireContext(), false)) {
            mFaceFinderEnqueued = false;
            Context context = requireContext();
            WorkManagerImpl.getInstance(context).cancelUniqueWork("norvenia_face_finder_unique_work_id");
        }
        super.onPause();
    }

    @Override
    public Loader<RecentSummaryLoader.Data> onCreateLoader(int id, Bundle args) {
        // The id and args are not used, because this fragment creates only one loader.
        return new RecentSummaryLoader(requireContext());
    }

    @Override
    public void onLoadFinished(Loader<RecentSummaryLoader.Data> loader, RecentSummaryLoader.Data data) {
        if (UtilsCommon.isDead(this)) return;

        // Results that are null, or that come from another loader id, are ignored.
        if (data == null) return;
        if (ID_RECENT_SUMMARY != loader.getId()) return;

        try {
            // Posted to the pager's queue, so the tab decisions run after this callback returns.
            // The multi list gets the recent items directly.
            viewPager.post(new PhotoChooserRecentSummaryRunnable(this, data));

            PhotoMultiListFragment fragment = getMultiListFragment();
            if (fragment != null)  {
                fragment.resolveRecentItems(data.recentItems);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<RecentSummaryLoader.Data> loader) {

    }

    public PhotoChooserViewModel getViewModel() {
        // The provider is scoped to this fragment, so each call returns the same instance for the
        // fragment's lifetime.
        return new ViewModelProvider(this)
                .get(PhotoChooserViewModel.class);
    }

    public boolean isMultiTemplate() {
        return mTemplate != null && mTemplate.isMultiTemplate();
    }

    public boolean shouldShowWebTab() {
        // Requires mWebEnable and a live fragment, and also either a template whose IWS tab is the
        // default or a Settings rule that forces the mTab tab. mTemplate must be set.
        return mWebEnable
                && !UtilsCommon.isDead(this)
                && (mTemplate.isIWSTabDefault() || Settings.isForcingDefaultTab(requireContext(), mTab));
    }

    public void onFragmentSelected(Fragment fragment) {
        // The calling page's kind is kept while other pages are reset. If no selection is active,
        // updateMultiSelectUi then finishes the mode that startActionMode just opened.
        resetSelection(fragment.getClass());
        startActionMode();
        updateMultiSelectUi();
    }

    public void updateActionModeTitle(int itemsChecked) {
        if (actionMode != null) {
            // The title shows the number of checked items.
            actionMode.setTitle(Integer.toString(itemsChecked));
        }
    }

    public interface PhotoChooserListener {

        void onPhotosChosen(List<CropNRotateModel> models, String source, ImageView loaderView, int index, String iws, String typeTab, String name);

        void onRecentChosen(List<CropNRotateModel> models, Pair<View, String>... sharedElements);

    }

    /**
     * The host supplies the session id, the toolbar for the action mode, a callback for granted
     * storage permission, and whether to ask for permission on creation.
     */
    public interface PhotoChooserClient extends PhotoChooserListener {

        double getSessionId();

        Toolbar getToolbar();

        void onStoragePermissionGranted();

        boolean needsPermissions();
    }

    public interface OnCameraClickProcessor {
        boolean onCameraClick();
    }

    /**
     * Base of the tab listener; the face filter popup's listener reaches the fragment through its
     * outer.
     */
    public abstract static class PopupListenerHelper implements TabLayout.OnTabSelectedListener {
        public final PhotoChooserPagerFragment outer;

        public PopupListenerHelper(PhotoChooserPagerFragment outer) {
            this.outer = outer;
        }
    }
}
