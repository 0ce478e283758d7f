/*
 * Runs a web image picker page: a search field with tag suggestions above a grid of recently used
 * web images and search results. All of it sits in one RecyclerView fed by a
 * GroupRecyclerViewAdapter built from six sub-adapters in a fixed order. Loading starts through
 * startLoading only when the page is selected or already current. startLoading observes recent
 * data from the parent pager's view model, starts the tag loader, and starts the search loader
 * when a query exists. Loader callbacks and the recent observer set dataLoaded, showResults and
 * searchDone, and updateAdapterVisibility attaches the grouped adapter only once those flags allow
 * it. Scroll, app bar and keyboard listeners move the floating search overlay with the placeholder
 * row and request further result pages when the last item comes into view.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.state.State;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.OverscrollAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserRecentAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserWebImageAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserWebRecentAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserWebTagAdapter;
import com.norvenia.photolab.adapters.groups.PlaceholderAdapter;
import com.norvenia.photolab.adapters.groups.RecentGalleryDividerAdapter;
import com.norvenia.photolab.broadcasts.ConnectionLiveData;
import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.client.ImageSearchClient;
import com.norvenia.photolab.controls.PhotoChooser;
import com.norvenia.photolab.controls.recycler.EmptyRecyclerView;
import com.norvenia.photolab.controls.recycler.FullSpanGridLayoutManager;
import com.norvenia.photolab.controls.recycler.FullSpanProportionalGridSpacingItemDecoration;
import com.norvenia.photolab.data.preferences.MainPreferences;
import com.norvenia.photolab.livedata.RecentLiveData;
import com.norvenia.photolab.loaders.ImageSearchLoader;
import com.norvenia.photolab.loaders.ImageTagLoader;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.loaders.RetrofitLoaderManager;
import com.norvenia.photolab.models.EditablePair;
import com.norvenia.photolab.models.RecentData;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.ContentViewsCollector;
import com.norvenia.photolab.viewmodel.PhotoChooserViewModel;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.SimpleUnregistrar;

import unnamed.PhotoAgreeListener;

public class PhotoChooserWebFragment extends ToolbarFragment implements PhotoChooser, MainTabsFragment.OnPageSelectedListener, PhotoChooserWebTagAdapter.OnBindedCallback, ContentViewsCollector.SendResolver {

    public static final String TAG = UtilsCommon.getTag("PhotoChooserWebFragment");

    /**
     * Loader ids in the LoaderManager returned by getLoaderManager; the tag id is chosen by
     * celebsMode, so the regular and celebrity tag lists use separate loaders.
     */
    private static final int LOADER_ID_SEARCH = 44465;
    private static final int LOADER_ID_TAGS = 74661;
    private static final int LOADER_ID_TAGS_CELEBS = 74662;

    /**
     * Text typed into the field, which can differ from the submitted query; onSaveInstanceState
     * copies the field into it, and onViewCreated prefers it over mQuery when refilling the field.
     */
    @State
    String mCurrentEditText;

    /**
     * Submitted query; empty means no search, so restartSearchLoader destroys the search loader
     * and startLoading skips it.
     */
    @State
    String mQuery = "";

    /**
     * Tab name passed to both loaders and to analytics; the value "celebs" turns on celebsMode in
     * updateSearchPanelHeight.
     */
    @State
    String mTab = "web";

    @State
    protected TemplateModel mTemplateModel;

    /**
     * Number of images in the last search result; it is logged alongside the next result and reset
     * to 0 by setSearchQuery.
     */
    @State
    int mResultOffset;

    /**
     * Set by loadMoreItems while a next page is requested, so isLoading reports busy until a
     * search callback clears it.
     */
    public boolean loadingMore = false;
    /**
     * Limit for recent items; onViewCreated replaces it with the column count times 2 in portrait
     * or times 1 in landscape, so 4 columns give 8 or 4.
     */
    public int pageSize = 8;

    public View searchEditTextContainer;
    public EditText searchEditText;
    public View celebsCaptionView;
    public View searchCloseButton;
    public ProgressBar searchProgressBar;
    public ProgressBar tagsProgressBar;
    public EmptyRecyclerView recyclerView;
    public PhotoChooserWebImageAdapter imageAdapter;
    public PhotoChooserWebRecentAdapter recentAdapter;
    public PlaceholderAdapter placeholderAdapter;
    public RecentGalleryDividerAdapter recentDividerAdapter;
    public PhotoChooserWebTagAdapter tagAdapter;
    public GroupRecyclerViewAdapter adapter;
    public SimpleUnregistrar keyboardUnregistrar;
    public FullSpanGridLayoutManager layoutManager;
    public View emptyView;
    public View overlayContainer;
    public OverlayListener overlayListener;
    public AppBarLayout.OnOffsetChangedListener offsetListener;
    public AppBarLayout appBar;
    public int columnCount;
    /**
     * Set on the first startLoading call, so onPageSelected does not start loading a second time.
     */
    public boolean started;
    /**
     * True while this page is the one shown; onActivityCreated and setTab start loaders only when
     * it is set.
     */
    public boolean loadPending;
    /**
     * Set once tags have been filtered or have failed; together with dataLoaded and searchDone it
     * decides when updateAdapterVisibility attaches the list.
     */
    public boolean showResults;
    public boolean searchDone;
    /**
     * True from setTab until the new tags arrive, so views of tags still showing from the old tab
     * are not counted for the new one.
     */
    public boolean tabChanging = false;
    /**
     * Kept current by the keyboard listener; the scroll listener scrolls the overlay to the top
     * only while it is true.
     */
    public boolean keyboardVisible;
    public boolean dataLoaded;
    public boolean celebsMode;
    public boolean showCelebCaption;
    /**
     * Height in px of the search overlay, taller when the celebrity caption shows; it also sets
     * the placeholder row height.
     */
    public int searchPanelHeight;
    /**
     * Built in SearchCallback.onSuccess from the result's social accounts plus, on the celebs tab
     * only, the query.
     */
    public String celebsJson;
    /**
     * "search" when the query was typed and "list" when a tag was tapped; it is logged with the
     * search results.
     */
    public String searchSource;

    /**
     * Gathers tag views grouped by tab, with this fragment as the resolver whose sendBuffer logs a
     * buffer against mTab.
     */
    public final ContentViewsCollector<String, String> contentViews = new ContentViewsCollector<>("tags_collector", this, false);

    @Override
    public final void sendBuffer(StringBuilder buffer) {
        AnalyticsEvent.logPhotoChooserTagsViews(getContext(), buffer, mTab);
    }

    /**
     * Also called directly by RecentScrollRunnable with zero deltas to recompute the overlay after
     * the recent list changes.
     */
    public final RecyclerView.OnScrollListener scrollListener = new ScrollListener(this);

    @Override
    public final boolean canSelectPhoto() {
        // Selection exists only for recent items; with no recent adapter the count is 0 and
        // nothing can be picked.
        int selectedCount = (recentAdapter != null) ? recentAdapter.mMultiChoiceController.selectedPositions.size() : 0;
        return (selectedCount > 0);
    }

    @Override
    public final void openGallery() {
        // On this page the gallery action confirms the current multi-select of recent items
        // instead of opening a picker.
        if (canSelectPhoto()) {
            recentAdapter.mMultiChoiceController.notifySelectedItems(recentAdapter.mRecyclerView);
        }
    }

    @Override
    public final void openCamera() {
        //not support
    }

    @Override
    public final void scrollToTop() {
        if (recyclerView != null) recyclerView.scrollToPosition(0);
    }

    @Override
    public final void onPageSelected() {
        if (UtilsCommon.isDead(this)) return;

        // Set even when loading already ran, because setTab uses it to decide whether to reload
        // tags for the visible page.
        loadPending = true;

        if (!started) {
            startLoading();
        }
    }

    @Override
    public final void onPhotoPicked(String navigationSource) {
        if (canSelectPhoto() && recentAdapter != null) {
            ArrayList<Integer> selectedPositions = recentAdapter.mMultiChoiceController.selectedPositions;
            if (selectedPositions.size() > 0) {
                PhotoChooserImageFragment.onRecentPhotosChosen(this, recentAdapter, selectedPositions, navigationSource);
            }
        }
    }

    public final void onTagsBound() {
    }

    public final void onTagBound(String tag) {
        // Views are skipped during a tab switch because the tags on screen still belong to the
        // previous tab.
        if (!UtilsCommon.isDead(this) && !tabChanging) {
            contentViews.collect(mTab, tag);
        }
    }

    @Override
    public final LoaderManager getLoaderManager() {
        // Scopes loaders to the activity when one is attached, so they are shared beyond this
        // fragment's view; otherwise the fragment itself is used.
        return LoaderManager.getInstance(getActivity() != null ? getActivity() : this);
    }

    /**
     * Follows the activity's app bar. When less than collapseOffset px of the bar is visible it
     * counts as expanded, lifts the search box, widens its right margin and can grow the
     * placeholder; the layout is reapplied only when that state flips.
     */
    public class OverlayListener implements AppBarLayout.OnOffsetChangedListener {
        public final int expandedMargin;
        public final int defaultMargin;
        public final ViewGroup.MarginLayoutParams overlayMarginParams;
        public final ViewGroup.MarginLayoutParams captionMarginParams;
        public Boolean expanded;
        public Boolean lastExpanded = null;
        public final int collapseOffset;
        public int minHeight;
        public int panelHeight;

        public OverlayListener(int collapseOffset) {
            this.collapseOffset = collapseOffset;
            overlayMarginParams = (ViewGroup.MarginLayoutParams) searchEditTextContainer.getLayoutParams();
            captionMarginParams = (ViewGroup.MarginLayoutParams) celebsCaptionView.getLayoutParams();
            defaultMargin = UtilsCommon.dpToPx(12);
            expandedMargin = UtilsCommon.dpToPx(8) + collapseOffset;

            // panelHeight starts at 0, so this block runs whenever searchPanelHeight is nonzero;
            // updateLayout then returns at once because expanded is still null.
            if (panelHeight != searchPanelHeight) {
                panelHeight = searchPanelHeight;
                // minHeight is at least collapseOffset; with a 56 px panel and a 120 px offset it
                // is 120.
                minHeight = Math.max(panelHeight, collapseOffset);
                lastExpanded = null;
                updateLayout();
            }
        }

        @Override
        public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Example: with a bar height of 300 and collapseOffset of 120, expanded becomes true
            // once verticalOffset drops below -180, that is when fewer than 120 px remain visible.
            this.expanded = (verticalOffset < collapseOffset - appBarLayout.getHeight());

            updateLayout();
        }

        public final void updateLayout() {
            if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) return;

            if (this.expanded == null) return;

            // The placeholder grows to minHeight only when expanded with no recent items, so an
            // empty list still reserves room for the collapse area.
            boolean isEmpty = expanded && ((recentAdapter == null) || recentAdapter.getItemCount() == 0);
            int placeholderHeight = isEmpty ? minHeight : panelHeight;
            if (placeholderAdapter.placeholderHeight != placeholderHeight) {
                placeholderAdapter.placeholderHeight = placeholderHeight;
                placeholderAdapter.refreshAll();
            }

            // Elevation and margins change only when the state flips; a null lastExpanded forces
            // one pass after a height change.
            if (lastExpanded != null && lastExpanded == expanded) return;

            searchEditTextContainer.animate().translationZ(expanded ? UtilsCommon.dpToPx(4) : 0).setDuration(200).start();
            // 12dp normally; when expanded, 8dp plus collapseOffset, so the box and caption stay
            // clear of the collapse area on the right.
            int rightMargin = expanded ? expandedMargin : defaultMargin;
            captionMarginParams.rightMargin = rightMargin;
            overlayMarginParams.rightMargin = rightMargin;
            // Setting the params again is what makes the changed margins take effect in layout.
            searchEditTextContainer.setLayoutParams(overlayMarginParams);
            celebsCaptionView.setLayoutParams(captionMarginParams);

            lastExpanded = expanded;
        }
    }

    /**
     * Holds the fragment explicitly rather than as an inner class. On each scroll it pins the
     * overlay to the placeholder row, fades the celebrity caption, and requests the next page when
     * the last position is visible.
     */
    private static class ScrollListener extends RecyclerView.OnScrollListener {
        private final PhotoChooserWebFragment fragment;
        private final Runnable scrollCheckRunnable = new ScrollCheckRunnable(this);
        private boolean wasAtTop;

        private ScrollListener(PhotoChooserWebFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            //no op
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            PhotoChooserWebFragment fragment = this.fragment;
            if (UtilsCommon.isDead(fragment) || fragment.layoutManager == null || fragment.adapter == null)
                return;

            int lastVisiblePos = fragment.layoutManager.findLastVisibleItemPosition();

            // Global position of the placeholder row in the combined list, or -1 when the recycler
            // or placeholder adapter is missing.
            GroupRecyclerViewAdapter.PositionInfo placeHolderInfo = (fragment.recyclerView != null && fragment.placeholderAdapter != null) ? fragment.adapter.getPositionInfoFor(fragment.placeholderAdapter, 0) : null;
            int placeHolderPos = (placeHolderInfo != null) ? placeHolderInfo.position : -1;

            int offset = 0;
            // When the placeholder is at position 0 the overlay stays at 0. Otherwise it sits at
            // the placeholder's top, or at the bottom of the last visible row when the placeholder
            // lies below the screen, clamped at 0; a top of 340 px gives 340, and a top of -50
            // gives 0.
            if (placeHolderPos != 0) {
                View placeHolderView;
                if (placeHolderPos != -1 && (placeHolderView = fragment.layoutManager.findViewByPosition(placeHolderPos)) != null) {
                    offset = Math.max(0, placeHolderView.getTop());
                } else if (lastVisiblePos != -1 && placeHolderPos > lastVisiblePos && (placeHolderView = fragment.layoutManager.findViewByPosition(lastVisiblePos)) != null) {
                    offset = Math.max(0, placeHolderView.getBottom());
                }
            }

            // With the keyboard open, a nonzero offset posts ScrollCheckRunnable 200 ms after the
            // latest scroll; any earlier post is removed first, so only one runs.
            if (offset != 0 && fragment.keyboardVisible) {
                fragment.recyclerView.removeCallbacks(scrollCheckRunnable);
                fragment.recyclerView.postDelayed(scrollCheckRunnable, 200);
            }
            fragment.overlayContainer.setTranslationY(offset);

            if (fragment.showCelebCaption) {
                View placeHolderView;
                // Counts as at the top when the overlay offset is 0 and the placeholder is
                // missing, off screen or above the top edge; the caption hides there and shows
                // otherwise, animating only on a change.
                boolean atTop = (offset == 0) && ((placeHolderPos == -1) || ((placeHolderView = fragment.layoutManager.findViewByPosition(placeHolderPos)) == null) || placeHolderView.getTop() < 0);
                if (wasAtTop != atTop) {
                    wasAtTop = atTop;
                    fragment.celebsCaptionView.animate().alpha(atTop ? 0 : 1).setDuration(150).start();
                }
            }

            if (lastVisiblePos == -1) return;
            int itemCount = fragment.adapter.getItemCount();
            // Paging starts when the last item is visible; isLoading prevents a second request
            // while one is running.
            if (itemCount > 0 && lastVisiblePos >= itemCount - 1) {
                if (!fragment.isLoading()) {
                    fragment.loadMoreItems();
                }
            }
        }
    }

    /**
     * After scrolling settles with the keyboard open, scrolls the list by the overlay's
     * translation so the search box moves up to the top.
     */
    private static class ScrollCheckRunnable implements Runnable {
        private final ScrollListener listener;

        private ScrollCheckRunnable(ScrollListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            PhotoChooserWebFragment fragment = this.listener.fragment;

            if (UtilsCommon.isDead(fragment)) return;

            if (fragment.keyboardVisible) {
                int offset = (int) fragment.overlayContainer.getTranslationY();
                if (offset != 0) {
                    fragment.recyclerView.smoothScrollBy(0, offset);
                }
            }
        }
    }

    /**
     * Applies each recent list. It shows the divider only for a non-empty list, submits the items,
     * lets the overlay recheck the placeholder height, and recomputes span rows at the start of
     * the list.
     */
    private static class RecentObserver implements Observer<List<RecentData>> {
        private final PhotoChooserWebFragment fragment;

        private RecentObserver(PhotoChooserWebFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onChanged(List<RecentData> data) {
            PhotoChooserWebFragment fragment = this.fragment;
            fragment.recentDividerAdapter.setVisible(!UtilsCommon.isEmptyCollection(data));
            fragment.recentAdapter.mDiffSetter.submit(data);
            if (fragment.overlayListener != null) {
                fragment.overlayListener.updateLayout();
            }
            fragment.layoutManager.onItemsUpdated(fragment.recyclerView, 0, 1);

            // Delayed 100 ms so the new items are laid out before the overlay position is
            // recomputed.
            fragment.recyclerView.postDelayed(new RecentScrollRunnable(this), 100);

            // Recent data has arrived, which is one of the conditions updateAdapterVisibility
            // waits for.
            fragment.dataLoaded = true;
            fragment.updateAdapterVisibility();
        }
    }

    /**
     * Replays a zero-distance scroll so ScrollListener recomputes the overlay and paging against
     * the updated layout.
     */
    private static class RecentScrollRunnable implements Runnable {
        private final RecentObserver observer;

        private RecentScrollRunnable(RecentObserver observer) {
            this.observer = observer;
        }

        @Override
        public void run() {
            PhotoChooserWebFragment fragment = observer.fragment;
            if (UtilsCommon.isDead(fragment)) return;
            fragment.scrollListener.onScrolled(fragment.recyclerView, 0, 0);
        }
    }

    /**
     * Handles search results. Both success and failure clear loadingMore, hide the progress bar
     * and set searchDone, so the list can still be attached after an error.
     */
    private static class SearchCallback implements RetrofitLoader.Callback<ImageSearchAPI.SearchResult> {
        private final PhotoChooserWebFragment fragment;

        private SearchCallback(PhotoChooserWebFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public RetrofitLoader<ImageSearchAPI.SearchResult, ?> createLoader() {
            Context context = fragment.getContext();
            // The loader takes the tab, query and column count current at creation; later query
            // changes reach it through restartSearchLoader.
            return new ImageSearchLoader(context, ImageSearchClient.getClient(context), fragment.mTab, fragment.mQuery, fragment.columnCount);
        }

        @Override
        public void onSuccess(ImageSearchAPI.SearchResult result) {
            PhotoChooserWebFragment fragment = this.fragment;
            if (UtilsCommon.isDead(fragment)) return;

            // A null result or an empty value list shows the empty view and counts as 0 images.
            boolean isEmpty = (result == null) || UtilsCommon.isEmptyCollection(result.value);
            fragment.emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);

            fragment.celebsJson = ImageSearchAPI.Celebrity.toJson(result != null ? result.socialAccount : null, "celebs".equals(fragment.mTab) ? fragment.mQuery : null);

            int imagesCount = isEmpty ? 0 : result.value.size();
            // The logged offset is the previous page's count, which is then replaced; after
            // setSearchQuery, pages of 30 and then 20 images log offsets 0 and 30.
            AnalyticsEvent.logPhotoChooserTagSearchResults(fragment.getContext(), fragment.mQuery, fragment.searchSource, fragment.mTab, imagesCount, fragment.mResultOffset);
            fragment.mResultOffset = imagesCount;

            if (fragment.imageAdapter != null) {
                fragment.imageAdapter.asyncDiffSetter.submit(result != null ? result.value : null);
            }

            fragment.loadingMore = false;
            fragment.searchProgressBar.setVisibility(View.GONE);

            fragment.searchDone = true;
            fragment.updateAdapterVisibility();
        }

        @Override
        public void onFailure(Exception ex) {
            PhotoChooserWebFragment fragment = this.fragment;

            if (UtilsCommon.isDead(fragment)) return;

            Context context = fragment.getContext();

            // Destroying the loader makes the retry action and onStart create a new one through
            // startSearchLoader.
            fragment.getLoaderManager().destroyLoader(LOADER_ID_SEARCH);
            fragment.hideKeyboard();
            ErrorHandler.showErrorSnackbar(context, ex, fragment.recyclerView, new SearchRetryClickListener(this), false);

            fragment.searchProgressBar.setVisibility(View.GONE);
            // Hidden because a failure is not an empty result; the snackbar reports it instead.
            fragment.emptyView.setVisibility(View.GONE);
            fragment.loadingMore = false;
            fragment.searchDone = true;
            fragment.updateAdapterVisibility();
        }
    }

    private static class SearchRetryClickListener implements View.OnClickListener {
        private final SearchCallback callback;

        private SearchRetryClickListener(SearchCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onClick(View v) {
            PhotoChooserWebFragment fragment = callback.fragment;
            if (UtilsCommon.isDead(fragment)) return;

            fragment.startTagLoaderIfNeeded();
            fragment.restartSearchLoader();
        }
    }

    /**
     * Retry action for the offline snackbar shown when a web image is tapped without a connection;
     * it repeats the search retry steps.
     */
    private static class ReloadClickListener implements View.OnClickListener {
        private final PhotoChooserWebFragment fragment;

        private ReloadClickListener(PhotoChooserWebFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            if (UtilsCommon.isDead(fragment)) return;

            fragment.startTagLoaderIfNeeded();
            fragment.restartSearchLoader();
        }
    }

    public final RetrofitLoader.Callback<ImageSearchAPI.SearchResult> searchCallback = new SearchCallback(this);

    /**
     * Tag loader callbacks. Success with tags and views filters the new list by the current text,
     * and filterListener then sets showResults; any other outcome sets showResults directly so the
     * list is still attached.
     */
    public final RetrofitLoader.Callback<List<ImageSearchAPI.Tag>> tagCallback = new RetrofitLoader.Callback<List<ImageSearchAPI.Tag>>() {
        @Override
        public RetrofitLoader<List<ImageSearchAPI.Tag>, ?> createLoader() {
            Context context = requireContext();
            return new ImageTagLoader(context, ImageSearchClient.getClient(context), mTab);
        }

        @Override
        public void onSuccess(List<ImageSearchAPI.Tag> tags) {
            if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) return;
            setTagsProgressVisible(false);
            // The new tab's tags are in, so tag views are counted again.
            tabChanging = false;

            if (tags != null && tagAdapter != null && searchEditText != null) {
                CharSequence constraint = searchEditText.getText();
                // Replaces the source list of tags; filterTags then matches it against the field's
                // current text and reports back through filterListener.
                tagAdapter.filterPair = new EditablePair<>(null, tags);
                tagAdapter.filterTags(constraint, PhotoChooserWebFragment.this.filterListener);
            } else {
                showResults = true;
                updateAdapterVisibility();
            }
        }

        @Override
        public void onFailure(Exception ex) {
            if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) return;

            setTagsProgressVisible(false);
            // Destroys the loader for the current mode, so the next connection change or onStart
            // creates a new one.
            getLoaderManager().destroyLoader(getLoaderId());

            hideKeyboard();
            showResults = true;
            updateAdapterVisibility();
        }
    };

    /**
     * Runs when a tag filter finishes; the count is ignored. It recomputes the span rows at the
     * top of the list and may attach the grouped adapter.
     */
    public final Filter.FilterListener filterListener = count -> {
        if (UtilsCommon.isDead(PhotoChooserWebFragment.this) || layoutManager == null || recyclerView == null)
            return;

        showResults = true;
        layoutManager.onItemsUpdated(recyclerView, 0, 1);
        updateAdapterVisibility();
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_chooser_web_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ToolbarActivity activity = (ToolbarActivity) requireActivity();
        Context context = requireContext();
        Resources res = context.getResources();

        // Null outside the pager; the click handler then returns early through isFragmentFinished,
        // and getRecentLiveData reports the problem and returns null.
        PhotoChooserPagerFragment pagerFragment = (getParentFragment() instanceof PhotoChooserPagerFragment) ? ((PhotoChooserPagerFragment) getParentFragment()) : null;
        // Keeps an earlier onPageSelected request, and also loads at once when the pager already
        // shows this page.
        loadPending = loadPending || (pagerFragment != null && pagerFragment.getCurrentChooser() == this);

        // Arguments are read only on first creation; on recreation the saved state supplies these
        // fields.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            mTemplateModel = args.getParcelable(TemplateModel.EXTRA);
            mTab = args.getString("web_tab_iws", "web");
            mQuery = args.getString("web_tab_search_query", "");
        }

        // Must run before the views are built, since it sets celebsMode and searchPanelHeight,
        // which the placeholder, overscroll and overlay sizes depend on.
        updateSearchPanelHeight(res);
        overlayContainer = view.findViewById(R.id.overlay_container);
        searchEditTextContainer = view.findViewById(R.id.search_edit_text_container);
        MaterialShapeDrawable shapeDrawable = MaterialShapeDrawable.createWithElevationOverlay(context, UtilsCommon.dpToPx(2));
        shapeDrawable.setCornerSize(UtilsCommon.dpToPx(4));
        searchEditTextContainer.setBackground(shapeDrawable);

        searchEditText = (EditText) view.findViewById(R.id.search_edit_text);
        celebsCaptionView = view.findViewById(R.id.search_edit_celebs_caption);
        // Restores unsubmitted typing in preference to the last submitted query.
        searchEditText.setText(mCurrentEditText == null ? mQuery : mCurrentEditText);

        if (savedInstanceState == null) {
            hideKeyboard();
        }

        //>> search view
        searchCloseButton = view.findViewById(R.id.search_close_button);
        searchCloseButton.setVisibility(TextUtils.isEmpty(searchEditText.getText()) ? View.GONE : View.VISIBLE);
        searchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) return;

                // Clears the query first, which destroys the search loader and empties the
                // results; the later setText fires the watcher, whose setQueryInternal("") does
                // nothing because the query is already empty.
                PhotoChooserWebFragment.this.setQueryInternal("");
                searchEditText.setText("");
                searchCloseButton.setVisibility(View.GONE);

                PhotoChooserWebFragment.this.setTagSpacerVisible(true);
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) return;
                if (hasFocus) {
                    AnalyticsEvent.logPhotoChooserSearchTapped(getContext(), mTab);
                }
            }
        });
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) return;
                AnalyticsEvent.logPhotoChooserSearchTapped(getContext(), mTab);
                searchEditText.setCursorVisible(true);
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) return;

                // Any edit drops the active search and filters the tag suggestions by the new
                // text; a search is submitted only through the editor action or a tag tap.
                PhotoChooserWebFragment.this.setTagSpacerVisible(true);
                PhotoChooserWebFragment.this.setQueryInternal("");
                tagAdapter.filterTags(s, PhotoChooserWebFragment.this.filterListener);

                if (TextUtils.isEmpty(s)) {
                    searchCloseButton.setVisibility(View.GONE);
                } else {
                    searchCloseButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) return false;

                // Accepts the keyboard's search action, or an Enter key-down reported as IME_NULL;
                // blank input is not consumed, so the event passes on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (actionId == EditorInfo.IME_NULL && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {

                    String query = searchEditText.getText().toString().trim();
                    if (!TextUtils.isEmpty(query)) {

                        setSearchQuery(query);

                        Context context = getContext();
                        searchSource = "search";
                        AnalyticsEvent.logPhotoChooserTagSearchDone(context, query, searchSource, mTab);

                        return true;
                    }
                }
                return false;
            }
        });
        //<< search view

        searchProgressBar = (ProgressBar) view.findViewById(R.id.search_progressbar);
        tagsProgressBar = (ProgressBar) view.findViewById(R.id.tags_progressbar);

        CompatibilityHelper.tintProgressBar(searchProgressBar);
        CompatibilityHelper.tintProgressBar(tagsProgressBar);

        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty_view);

        final int imageSize = PhotoChooserImageFragment.getImageSize(recyclerView);

        columnCount = PhotoChooserImageFragment.getColumnCount(recyclerView);

        boolean isLand = res.getBoolean(R.bool.landscape);
        pageSize = columnCount * (isLand ? 1 : 2);

        final int gridSpan = columnCount;

        final int spacingItem = res.getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);
        recyclerView.addItemDecoration(new FullSpanProportionalGridSpacingItemDecoration(gridSpan, spacingItem, spacingItem));
        recyclerView.setLayoutManager(layoutManager = new FullSpanGridLayoutManager(context, gridSpan));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Shares the activity's view pool so cells can be reused across chooser pages, holding up
        // to 50 of the view type keyed by the image item layout.
        RecyclerView.RecycledViewPool pool = activity.getRecycledViewPool();
        pool.setMaxRecycledViews(R.layout.photo_chooser_image_item, 50);
        recyclerView.setRecycledViewPool(pool);
        ((DefaultItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.addOnScrollListener(scrollListener);

        // Shared by the recent and search result adapters. It maps the global position to the
        // owning sub-adapter and local index, shows an error toast for anything that is not a
        // selectable recent or web item, then opens the photo after the agreement check.
        OnItemClickListener clickListener = (holder, v) -> {
            if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) return;

            if (adapter == null) return;

            if (Utils.isFragmentFinished(pagerFragment))
                return;

            int adapterPosition = holder.getBindingAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) return;

            GroupRecyclerViewAdapter.PositionInfo info = adapter.getPositionInfo(adapterPosition);
            if (info == null || info.localPosition == RecyclerView.NO_POSITION) {
                Utils.showToast(requireActivity(), R.string.error_io_could_not_open_photo, ToastType.ERROR);
                return;
            }

            GroupAdapter adapter = info.adapter;
            if (!(adapter instanceof PhotoChooserRecentAdapter || adapter instanceof PhotoChooserWebImageAdapter) ||
                    !adapter.isItemSelectable(info.localPosition)) {
                Utils.showToast(requireActivity(), R.string.error_io_could_not_open_photo, ToastType.ERROR);
                return;
            }

            pagerFragment.handleBackPress();
            int pos = info.localPosition;
            if (adapter instanceof PhotoChooserRecentAdapter) {
                if (!adapter.isItemSelectable(pos)) {
                    Utils.showToast(requireActivity(), R.string.error_io_could_not_open_photo, ToastType.ERROR);
                    return;
                }

                RecentData photo = ((PhotoChooserRecentAdapter) adapter).getItem(pos);
                if (photo != null) {
                    String md5 = Utils.getMd5OrNull(photo.sourceUri);
                    showAlertThenRun(md5, new PhotoChooserRunnable(PhotoChooserWebFragment.this, pagerFragment, photo, holder, pos, 0));
                }
            } else {
                // Web images need a connection, so an offline tap shows a snackbar whose retry
                // reloads tags and the search.
                if (!UtilsCommon.isOnline(requireActivity())) {
                    hideKeyboard();
                    ErrorHandler.showErrorSnackbar(requireActivity(), new IOException(), recyclerView, new ReloadClickListener(this), false);
                    return;
                }

                ImageSearchAPI.SearchItem item = ((PhotoChooserWebImageAdapter) adapter).getItem(pos);
                Uri uri = item != null ? Utils.parseUriOrNull(item.contentUrl) : null;
                if (UtilsCommon.isEmptyUri(uri)) return;

                // Records the thumbnail URL under the content URI in a shared static map before
                // the photo is opened.
                CacheAndUpload.uriToPath.put(uri, item.thumbnailUrl);

                String md5 = Utils.getMd5OfUri(uri);
                showAlertThenRun(md5, new PhotoChooserRunnable(PhotoChooserWebFragment.this, pagerFragment, uri, holder, pos, 1));
            }
        };
        imageAdapter = new PhotoChooserWebImageAdapter(this, imageSize, clickListener);

        // Passes selection start, end and count to the pager, if there is one, so it can follow
        // this page's multi-select of recent items.
        MultiChoiceController.OnMultiChoiceListener multiChoiceListener = new MultiChoiceController.OnMultiChoiceListener() {
            @Override
            public void onSelectionStarted() {
                if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) return;
                PhotoChooserPagerFragment pager = pagerFragment;
                if (pager != null) pager.onFragmentSelected(PhotoChooserWebFragment.this);
            }

            @Override
            public void onSelectionEnded() {
                if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) return;
                PhotoChooserPagerFragment pager = pagerFragment;
                if (pager != null) pager.resetSelection(PhotoChooserWebFragment.this.getClass());
            }

            @Override
            public void onSelectionCountChanged(int count) {
                if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) return;
                PhotoChooserPagerFragment pager = pagerFragment;
                if (pager != null) pager.updateActionModeTitle(count);
            }

            @Override
            public void onSelectionBlocked() {
            }
        };
        recentAdapter = new PhotoChooserWebRecentAdapter(this, savedInstanceState, clickListener, multiChoiceListener);

        recentDividerAdapter = new RecentGalleryDividerAdapter(activity, RecentGalleryDividerAdapter.Type.WEB);
        // Starts at the current panel height; OverlayListener later changes it when the app bar
        // state or panel height changes.
        placeholderAdapter = new PlaceholderAdapter(this, searchPanelHeight);
        final PhotoChooserWebTagAdapter.OnTagClickListener tagClickListener = new PhotoChooserWebTagAdapter.OnTagClickListener() {
            @Override
            public void onTagClick(String loc) {
                if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) return;

                if (UtilsCommon.isClickBlocked(recyclerView)) return;

                Context context = requireContext();

                searchSource = "list";
                AnalyticsEvent.logPhotoChooserTagSearchDone(context, loc, searchSource, mTab);

                setSearchQuery(loc);
            }
        };
        tagAdapter = new PhotoChooserWebTagAdapter(this, this, tagClickListener);

        int overscrollHeight = searchPanelHeight + UtilsCommon.dpToPx(14);
        final OverscrollAdapter overscrollAdapter = new OverscrollAdapter(this, overscrollHeight);

        // The order fixes each row's global position and must match invalidateOptions, which
        // counts full-span rows as divider, recent items, placeholder, tags header, images and
        // overscroll.
        final ArrayList<GroupAdapter> adapters = new ArrayList<>(6);
        adapters.add(recentDividerAdapter);
        adapters.add(recentAdapter);
        adapters.add(placeholderAdapter);

        adapters.add(tagAdapter);
        adapters.add(imageAdapter);
        adapters.add(overscrollAdapter);

        adapter = new GroupRecyclerViewAdapter(TAG, adapters);

        // Recomputes which global positions span all columns. Example: 3 recent items mark 0 for
        // the divider and 4 for the placeholder; with tags shown 5 is marked; with 10 images the
        // overscroll at 16 is marked.
        final Runnable invalidateOptions = new Runnable() {
            @Override
            public void run() {
                layoutManager.clearFullSpans();

                //1. Recent data header
                int filesCount = recentAdapter.getItemCount();
                int prevAdapterEnd = filesCount;
                if (filesCount > 0) {
                    layoutManager.markFullSpan(0);
                    prevAdapterEnd++;
                }

                //2. placeholder after recent data
                layoutManager.markFullSpan(prevAdapterEnd++);

                //3. tags header
                if (tagAdapter.showTags) {
                    layoutManager.markFullSpan(prevAdapterEnd++);
                }

                //4. overscroll after web images
                prevAdapterEnd += imageAdapter.getItemCount();
                layoutManager.markFullSpan(prevAdapterEnd);
            }
        };

        // All three adapters hold it as their pending update, so the span marks follow their
        // content changes.
        recentAdapter.mPendingUpdate = invalidateOptions;
        tagAdapter.pendingRunnable = invalidateOptions;
        imageAdapter.pendingUpdate = invalidateOptions;

        // Only this activity gets the overlay listener, with the image size used as the collapse
        // offset; onDestroyView removes it.
        if (activity instanceof NewPhotoChooserActivity) {
            overlayListener = new OverlayListener(imageSize);
            ((NewPhotoChooserActivity) activity).addOffsetChangedListener(overlayListener);
        }

        // Prefers the app_bar_similar view and falls back to app_bar_layout; if neither is an
        // AppBarLayout, no offset listener is added.
        View appBarView = activity.findViewById(R.id.app_bar_similar);
        if (!(appBarView instanceof AppBarLayout)) {
            appBarView = activity.findViewById(R.id.app_bar_layout);
        }
        appBar = (appBarView instanceof AppBarLayout) ? (AppBarLayout) appBarView : null;
        if (appBar != null) {
            offsetListener = new AppBarLayout.OnOffsetChangedListener() {
                private boolean wasAtTop;

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // Hides the keyboard when the app bar returns fully to the top, acting only
                    // when that state changes.
                    boolean atTop = (verticalOffset == 0);
                    PhotoChooserWebFragment f = PhotoChooserWebFragment.this;
                    if (UtilsCommon.isDead(f) || atTop == wasAtTop) return;
                    wasAtTop = atTop;

                    if (atTop) {
                        hideKeyboard();
                    }
                }
            };
            appBar.addOnOffsetChangedListener(offsetListener);
        }

        KeyboardVisibilityEventListener listener = new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean show) {
                // Stored before the liveness check, so the flag stays accurate even when the rest
                // is skipped.
                keyboardVisible = show;
                if (UtilsCommon.isDead(PhotoChooserWebFragment.this) || !show) return;

                // When the keyboard opens, the app bar collapses and the list scrolls by the
                // overlay's offset so the search box sits at the top.
                if (appBar != null) {
                    appBar.setExpanded(false);
                }

                int offset = (int) overlayContainer.getTranslationY();
                if (offset != 0) {
                    recyclerView.smoothScrollBy(0, offset);
                }
            }
        };

        SimpleUnregistrar unregistrar = null;
        // A registration failure is only printed; keyboardUnregistrar stays null and onDestroyView
        // skips unregistering.
        try {
            unregistrar = (SimpleUnregistrar) KeyboardVisibilityEvent.INSTANCE.registerEventListener(activity, listener);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        keyboardUnregistrar = unregistrar;

        // Tag suggestions show only when there is no submitted query.
        setTagSpacerVisible(TextUtils.isEmpty(mQuery));
        updateAdapterVisibility();
        // Connection updates re-request tags, either reloading an existing loader or creating one.
        ConnectionLiveData.observeConnection(context, getViewLifecycleOwner(), () -> startTagLoaderIfNeeded());
        updateSearchHint();

        // On first creation in celebrity mode, the template's celebrity query is searched at once;
        // celebsMode was set earlier by updateSearchPanelHeight.
        if (mTemplateModel != null && savedInstanceState == null && celebsMode) {
            String query = mTemplateModel.getCelebModeQuery();
            if (!TextUtils.isEmpty(query)) {
                setSearchQuery(query);
            }
        }
    }

    /**
     * Attaches the grouped adapter once, after recent data has arrived and tags have been handled;
     * with a query it also waits for a search answer. Once attached, later calls do nothing.
     */
    public final void updateAdapterVisibility() {
        if (recyclerView != null && recyclerView.getAdapter() != adapter && dataLoaded && showResults) {
            if (!TextUtils.isEmpty(mQuery) && !searchDone) return;
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * An existing loader is told its content changed, which makes it load again in place, and only
     * this path logs the tags request; otherwise a new loader is started.
     */
    public final void startTagLoaderIfNeeded() {
        Loader loader = getLoaderManager().getLoader(getLoaderId());

        if (loader instanceof ImageTagLoader) {
            setTagsProgressVisible(true);
            ((ImageTagLoader) loader).onContentChanged();
            AnalyticsEvent.logPhotoChooserTagsRequested(getContext(), mTab);
        } else {
            startTagLoader();
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (loadPending) {
            startLoading();
        }
    }

    /**
     * started is set before the adapter check, so a call made before the view exists still blocks
     * onPageSelected; onActivityCreated then covers that case through loadPending.
     */
    public final void startLoading() {
        started = true;

        if (adapter == null) return;

        LiveData<List<RecentData>> data = getRecentLiveData();
        if (data != null) {
            // Bound to the view lifecycle, so the observer is removed when the view is destroyed.
            data.observe(getViewLifecycleOwner(), new RecentObserver(this));
        }

        startTagLoader();

        if (!TextUtils.isEmpty(mQuery)) {
            startSearchLoader();
        }
    }

    @Override
    public final void onPageUnselected() {
        // Clears the pending flag and drops focus so the keyboard closes when another page is
        // shown.
        loadPending = false;
        if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) {
            return;
        }
        View curFocus = getActivity().getCurrentFocus();
        if (curFocus != null) {
            curFocus.clearFocus();
            hideKeyboard();
        }
    }

    /**
     * With an empty query the search loader is destroyed. Otherwise the list scrolls to the top,
     * and an existing loader is reused with the new query as a first page (retryLoad false); if
     * there is none, a new one is created.
     */
    public final void restartSearchLoader() {
        final LoaderManager loaderManager = getLoaderManager();

        if (TextUtils.isEmpty(mQuery)) {
            searchProgressBar.setVisibility(View.GONE);
            loaderManager.destroyLoader(LOADER_ID_SEARCH);
        } else {
            recyclerView.scrollToPosition(0);
            Loader loader = loaderManager.getLoader(LOADER_ID_SEARCH);
            if (loader instanceof ImageSearchLoader) {
                searchProgressBar.setVisibility(View.VISIBLE);
                ImageSearchLoader imageSearchLoader = (ImageSearchLoader) loader;
                imageSearchLoader.retryLoad = false;
                imageSearchLoader.query = mQuery;
                imageSearchLoader.onContentChanged();
            } else {
                startSearchLoader();
            }
        }
    }

    public final void startTagLoader() {
        setTagsProgressVisible(true);
        // The callback's createLoader builds the loader for the current tab when none exists under
        // this id.
        RetrofitLoaderManager.load(getLoaderManager(), getLoaderId(), tagCallback);
    }

    /**
     * Drops the tag loader with its last result and loads the tags again.
     */
    public final void restartTagLoader() {
        getLoaderManager().destroyLoader(getLoaderId());
        startTagLoader();
    }

    public final void startSearchLoader() {
        LoaderManager loaderManager = getLoaderManager();

        searchProgressBar.setVisibility(View.VISIBLE);
        RetrofitLoaderManager.load(loaderManager, LOADER_ID_SEARCH, searchCallback);
    }

    /**
     * Busy while a next page is requested, or while the search loader exists and is started and
     * the manager reports running loaders; a dead fragment with no page request counts as idle.
     */
    private boolean isLoading() {
        if (loadingMore) return true;
        if (UtilsCommon.isDead(this)) return false;

        LoaderManager loaderManager = getLoaderManager();
        return loaderManager.hasRunningLoaders() && loaderManager.getLoader(LOADER_ID_SEARCH) != null && loaderManager.getLoader(LOADER_ID_SEARCH).isStarted();
    }

    /**
     * Requests the next page from the existing search loader by setting retryLoad and signalling a
     * content change. It does nothing without a query or loader, or once the loader reports
     * endReached.
     */
    private void loadMoreItems() {
        if (UtilsCommon.isDead(this)) return;

        if (TextUtils.isEmpty(mQuery) || getLoaderManager().getLoader(LOADER_ID_SEARCH) == null) {
            return;
        }

        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager == null) {
            startSearchLoader();
            return;
        }

        Loader loader = loaderManager.getLoader(LOADER_ID_SEARCH);
        if (loader instanceof ImageSearchLoader) {
            ImageSearchLoader imageLoader = (ImageSearchLoader) loader;
            if (imageLoader.endReached) {
                return;
            }
            imageLoader.retryLoad = true;
            imageLoader.onContentChanged();
        } else {
            // A loader of another type is replaced by a new search, and loadingMore stays unset on
            // this path.
            startSearchLoader();
            return;
        }

        // Only the paging path sets this; SearchCallback clears it on success or failure.
        loadingMore = true;
        searchProgressBar.setVisibility(View.VISIBLE);
    }

    public final int getLoaderId() {
        return celebsMode ? LOADER_ID_TAGS_CELEBS : LOADER_ID_TAGS;
    }

    @Override
    public final void onPause() {
        FragmentActivity activity = getActivity();
        // Tag views are flushed unless the host is MainActivity with its content hidden; immediate
        // is then turned off until onResume.
        if (activity != null && (!(activity instanceof MainActivity) || ((MainActivity) activity).isContentVisible())) {
            contentViews.flush();
        }
        contentViews.immediate = false;
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Back on screen, views are sent right away, and anything buffered while paused is
        // flushed.
        contentViews.immediate = true;
        contentViews.flush();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        if (searchEditText != null) {
            // Copies the field's text into the saved field before super runs, so unsubmitted
            // typing is kept.
            mCurrentEditText = searchEditText.getText().toString();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Removes the keyboard and app bar listeners registered in onViewCreated.
        if (keyboardUnregistrar != null) {
            keyboardUnregistrar.unregister();
        }

        if (offsetListener != null && appBar != null) {
            appBar.removeOnOffsetChangedListener(offsetListener);
            appBar = null;
            offsetListener = null;
        }

        if (overlayListener != null) {
            FragmentActivity activity = getActivity();
            if (activity instanceof NewPhotoChooserActivity) {
                AppBarLayout appBarLayout = ((NewPhotoChooserActivity) activity).appBarLayout;
                if (appBarLayout != null) {
                    appBarLayout.removeOnOffsetChangedListener(overlayListener);
                }
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        LoaderManager loaderManager = getLoaderManager();
        // If a needed loader is missing (search when there is a query, or tags for the current
        // mode) and the device is online, old snackbars are hidden and both loaders are restarted.
        if (((!TextUtils.isEmpty(mQuery) && loaderManager.getLoader(LOADER_ID_SEARCH) == null) || loaderManager.getLoader(getLoaderId()) == null)
                && UtilsCommon.isOnline(getContext())) {
            ErrorHandler.hideSnackbars();
            if (!UtilsCommon.isDead(this)) {
                startTagLoaderIfNeeded();
                restartSearchLoader();
            }
        }
    }

    /**
     * Toggles the tags header. The previous count lets the adapter update the right range, and the
     * pending runnable recomputes spans because the positions after the header shift.
     */
    public final void setTagSpacerVisible(boolean visible) {
        if (tagAdapter == null || tagAdapter.showTags == visible) return;

        int itemCount = tagAdapter.getItemCount();
        tagAdapter.showTags = visible;
        tagAdapter.refreshFromCount(itemCount);
        Runnable runnable = tagAdapter.pendingRunnable;
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Switching tabs flushes tag views for the old tab, drops the tag loader, and reloads tags if
     * this page is visible. It also points recent data at the new tab, reloading it when observed,
     * and refreshes the panel and hint if the height changes.
     */
    public final void setTab(String tab) {
        if (TextUtils.equals(tab, mTab)) return;

        FragmentActivity activity = getActivity();
        if (activity != null && (!(activity instanceof MainActivity) || ((MainActivity) activity).isContentVisible())) {
            contentViews.flush();
        }

        tabChanging = true;
        mTab = tab;
        LoaderManager loaderManager = getLoaderManager();
        // The id still follows the celebsMode of the previous tab, because celebsMode is updated
        // only at the end through updateSearchPanelHeight.
        loaderManager.destroyLoader(getLoaderId());

        if (UtilsCommon.isDead(this)) return;

        if (loadPending) {
            startTagLoader();
        }

        Loader searchLoader = loaderManager.getLoader(LOADER_ID_SEARCH);
        if (searchLoader instanceof ImageSearchLoader) {
            ImageSearchLoader loader = (ImageSearchLoader) searchLoader;
            if (!TextUtils.equals(mTab, loader.query)) {
                loader.query = mTab;
            }
        }

        RecentLiveData data = getRecentLiveData();
        if (data != null) {
            Context context = getContext();
            AnalyticsEvent.logPhotoChooserTagsRequested(context, mTab);
            data.searchQuery = mTab;
            if (data.hasActiveObservers()) {
                KtUtils.Companion.launch(data.reloadTask);
            }
        }

        // updateSearchPanelHeight recomputes celebsMode for the new tab; the hint and overlay are
        // refreshed only when the height changed.
        if (updateSearchPanelHeight(getResources())) {
            updateSearchHint();
        }
    }

    /**
     * Recent data lives in the pager's view model so it outlasts this fragment. It is created
     * once, with the limit and tab current at that moment, and reused afterwards.
     */
    public final RecentLiveData getRecentLiveData() {
        PhotoChooserPagerFragment pagerFragment = (getParentFragment() instanceof PhotoChooserPagerFragment) ? ((PhotoChooserPagerFragment) getParentFragment()) : null;
        if (pagerFragment == null) {
            IllegalStateException e = new IllegalStateException("PhotoChooserPagerFragment not found");
            AnalyticsUtils.recordCrash(getContext(), null, e);
            Log.e(TAG, "", e);
            return null;
        }

        PhotoChooserViewModel model = pagerFragment.getViewModel();
        // A pageSize of zero or less falls back to 8 items.
        Integer limit = pageSize <= 0 ? 8 : pageSize;
        if (model.getSecondRecent() == null) {
            model.setSecondRecent(new RecentLiveData(model.getApplication(), limit, mTab));
        }
        return model.getSecondRecent();
    }

    public final void setTagsProgressVisible(boolean visible) {
        if (tagsProgressBar != null) {
            tagsProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public final void hideKeyboard() {
        if (UtilsCommon.isDead(this) || searchEditText == null) return;

        FragmentActivity activity = getActivity();

        Utils.hideSoftKeyboard(activity, searchEditText);
    }

    /**
     * Runs the action at once if the agreement was already accepted or no photo_agree alert is
     * configured; otherwise it logs the popup and shows the dialog, whose listener holds the
     * action.
     */
    public final void showAlertThenRun(final String md5, final Runnable action) {
        if (MainPreferences.INSTANCE.isPhotoAgreeAccepted(requireContext())) {
            action.run();
            return;
        }

        if (Settings.getAlertV2(getActivity(), "photo_agree") == null) {
            action.run();
            return;
        }

        PhotoAgreeListener listener = new PhotoAgreeListener(this, action, 1);

        AnalyticsEvent.logPhotoProcessingPopupShown(requireContext(), md5);
        ConfigAlertV2DialogFragment.Companion.show(getActivity(), md5, listener);
    }

    /**
     * Does nothing for an unchanged query. Otherwise it stores the query as both submitted and
     * typed text, clears the results and empty view, and restarts the search, which destroys the
     * loader for an empty query.
     */
    public final void setQueryInternal(String query) {
        if (TextUtils.equals(mQuery, query)) return;

        mQuery = query;
        mCurrentEditText = query;
        if (imageAdapter != null) {
            imageAdapter.asyncDiffSetter.submit(null);
            emptyView.setVisibility(View.GONE);
        }
        restartSearchLoader();
    }

    public final void setSearchQuery(String query) {
        if (query == null) {
            query = "";
        }

        mResultOffset = 0;
        // The field is set before the query because the text watcher resets the query to empty on
        // every change; setQueryInternal afterwards makes the new query stick.
        searchEditText.setText(query);
        searchEditText.setSelection(query.length());
        setQueryInternal(query);

        setTagSpacerVisible(TextUtils.isEmpty(query));
        searchEditText.setCursorVisible(false);

        hideKeyboard();
    }

    /**
     * Derives celebsMode and caption visibility from mTab and returns whether the panel height
     * changed, so callers can skip the relayout.
     */
    public final boolean updateSearchPanelHeight(Resources resources) {
        final int oldHeight = searchPanelHeight;

        celebsMode = "celebs".equals(mTab);
        showCelebCaption = celebsMode && Settings.isPhotoChooserShowCelebCaption(getContext());
        searchPanelHeight = resources.getDimensionPixelOffset(showCelebCaption ? R.dimen.photo_chooser_search_panel_height_celebs : R.dimen.photo_chooser_search_panel_height);
        return oldHeight != searchPanelHeight;
    }

    public final void updateSearchHint() {
        if (celebsCaptionView != null) {
            celebsCaptionView.setVisibility(showCelebCaption ? View.VISIBLE : View.GONE);
        }

        if (searchEditText != null) {
            searchEditText.setHint(celebsMode ? R.string.photo_chooser_web_tag_search_celeb : R.string.photo_chooser_web_tag_search);
        }

        // Pushes the new height into the overlay and resets lastExpanded so updateLayout applies
        // margins and elevation again.
        if (overlayListener != null && overlayListener.panelHeight != searchPanelHeight) {
            final int panelHeight = searchPanelHeight;
            overlayListener.panelHeight = panelHeight;
            overlayListener.minHeight = Math.max(panelHeight, overlayListener.collapseOffset);
            overlayListener.lastExpanded = null;
            overlayListener.updateLayout();
        }
    }
}
