/*
 * Shows one feed as a staggered grid: composition cells, link cells and ad cells, with optional
 * header or banner rows above them. The feed is loaded through loader id 0, which
 * RetrofitLoaderManager starts and createLoader builds as a FeedLoader. onSuccess and onFailure
 * then fill the adapters and switch the spinner, empty, problem and high-load views. Paging,
 * pull-to-refresh, scrollToTop and mode changes all end in refreshFeed, loadFeed or a content
 * change on that same loader. A parent pager calls onPageSelected and onPageUnselected, and these
 * set mVisibleToUser. That flag gates the view analytics in mViewsCollector and the delayed clip
 * animations. Most configuration comes from the arguments set by newInstance or
 * newHashtagInstance, so instances should be built through them.
 */
package com.norvenia.photolab.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.UserProfileActivity;
import com.norvenia.photolab.activities.portrait.ConstructorActivityPortrait;
import com.norvenia.photolab.adapters.Enabled;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.CombosBannerAdapter;
import com.norvenia.photolab.adapters.groups.FeedTopBannerAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.LayoutAdapter;
import com.norvenia.photolab.adapters.groups.RepostHeaderAdapter;
import com.norvenia.photolab.adapters.groups.TabFeedHeaderAdapter;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.broadcasts.ConnectionLiveData;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.controls.ComboClipAnimator;
import com.norvenia.photolab.controls.recycler.EmptyRecyclerView;
import com.norvenia.photolab.controls.recycler.FixStaggeredGridLayoutManager;
import com.norvenia.photolab.events.MixLikeEvent;
import com.norvenia.photolab.exceptions.HighLoadServerResponse;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.loaders.RetrofitLoaderManager;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.FeedResult;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.AnimateBeforeAfter;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.Feeds;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.config.Tags;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.EventBusUtils;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.ContentViewsCollector;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.CommonHelpers;
import unnamed.FeedConnectionListener;
import unnamed.ParentStateObserver;

/**
 * Acts as the loader callback, as the page listener of MainTabsFragment, as the image-load
 * callback of its content adapter, and as the SendResolver that turns buffered view ids into an
 * analytics event.
 */
public class FeedFragment extends ToolbarFragment implements
        RetrofitLoader.Callback<FeedResult>, MainTabsFragment.OnPageSelectedListener, TypedContentAdapter.OnImageLoadedCallback, ContentViewsCollector.SendResolver {

    public static final String TAG = UtilsCommon.getTag("FeedFragment");
    /**
     * Shared by every instance for the slide of the tags container in setTagsVisibleAnimated.
     */
    public static final LinearOutSlowInInterpolator INTERPOLATOR = new LinearOutSlowInInterpolator();

    /**
     * Main-looper handler for the delayed mUpdateRunnable (500 ms) and mUpdateClipsRunnable (1000
     * ms). Page unselection, onStop and scroll-idle remove these callbacks.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Collects the ids of items whose images finished loading, keyed by feed type. Because this
     * fragment is passed as SendResolver, batched buffers come back through sendBuffer.
     */
    public final ContentViewsCollector<FeedFragment.FeedType, Long> mViewsCollector = new ContentViewsCollector<>("combos_collector", this, false);

    /**
     * mRefreshing is true while a refresh or next-page load started here is pending, and onSuccess
     * and onFailure clear it. It stops the scroll listener from requesting the same page again on
     * every scroll event.
     */
    public boolean mLoading;
    public boolean mRefreshing = false;
    /**
     * Original start offset of the refresh spinner, taken before any tags padding.
     * applyTagsPadding adds to it instead of adding to an already shifted value.
     */
    public int mRefreshStartOffset;
    /**
     * Reread from the arguments in every onViewCreated. resolveFeedType replaces SERVER with a
     * concrete type.
     */
    public FeedType mFeedType;
    @State
    protected FeedMode mFeedMode;
    @State
    protected boolean mIsCelebMode;
    @State
    protected String mCelebQuery;
    /**
     * mVisibleToUser, mViewsCheckScheduled and mHasContentViews must all allow it before
     * maybeSendViews schedules a clip update.
     */
    public boolean mVisibleToUser = false;
    public boolean mViewsCheckScheduled = false;
    public boolean mHasContentViews = false;

    /**
     * Consulted in the item click handler so that fast repeated taps do not open several screens.
     */
    public final UltrafastActionBlocker mActionBlocker = new UltrafastActionBlocker();


    public SwipeRefreshLayout mRefreshLayout;
    public EmptyRecyclerView mRecyclerView;
    public FixStaggeredGridLayoutManager mLayoutManager;
    public View mEmptyView;
    public View mProblemView;
    public View mHighLoadContainer;
    public GroupRecyclerViewAdapter mAdapter;
    public RepostHeaderAdapter mRepostHeaderAdapter;
    public LayoutAdapter mLayoutAdapter;
    public TabFeedHeaderAdapter mTabHeaderAdapter;
    public FeedTopBannerAdapter mTopBannerAdapter;
    public CombosBannerAdapter mCombosBannerAdapter;
    public TypedContentAdapter mContentAdapter;
    /**
     * Read from Intent.EXTRA_UID. newInstance stores 0, and for TAB feeds the same value becomes
     * the content id.
     */
    public int mUserId;
    public Integer mComboId;
    /**
     * Loader returned by the last loadFeed. onPageSelected reloads when LoaderManager's loader 0
     * is no longer this object.
     */
    public Loader mLoader;
    /**
     * Tri-state: null while a refresh is under way, true after a success, and after a failure true
     * only if items are still displayed.
     */
    public Boolean mHasLoaded;
    public String mHashtag = null;
    /**
     * -1 means not read yet; createLoader fills it once from "extra_legacy_id".
     */
    public long mLegacyId = -1;

    public ComboClipAnimator mComboClipAnimator;

    /**
     * Rejects USER and CHILDREN, which this factory cannot configure. It stores the feed type
     * ordinal, the mode and uid 0 in the arguments that onViewCreated and createLoader read later.
     */
    @NonNull
    public static FeedFragment newInstance(FeedType type, FeedMode mode) {
        if (type == FeedType.USER || type == FeedType.CHILDREN)
            throw new IllegalArgumentException("feedType");

        FeedFragment fragment = new FeedFragment();

        Bundle args = new Bundle();
        type.saveState(args);
        args.putParcelable(FeedMode.EXTRA, mode);
        args.putInt(Intent.EXTRA_UID, 0);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds the fragment with a null mode, then adds hashtag and celebrity extras to the same
     * argument bundle. mHashtag is set directly for the live instance, and it is also put in the
     * arguments because the field is not saved. After recreation, createLoader restores it from
     * "extra_hashtag".
     */
    public static FeedFragment newHashtagInstance(FeedType type, String hashtag, String hashtagUrl, boolean isCelebMode, String celebQuery) {
        FeedFragment fragment = newInstance(type, null);
        fragment.mHashtag = hashtag;
        final Bundle args = fragment.getArguments();
        args.putString("extra_hashtag", hashtag);
        args.putString("extra_hashtag_url", hashtagUrl);
        args.putBoolean("is_celeb_mode", isCelebMode);
        args.putString("celeb_query", celebQuery);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Picks the analytics tag by feed type. USER, CHILDREN, TAB and CATEGORY report the uid as a
     * string, for example uid 42 gives "42". The three hashtag types report mHashtag, and all
     * other types report null.
     */
    @Override
    public void sendBuffer(StringBuilder buffer) {
        String tag = null;
        switch (mFeedType) {
            case USER:
            case CHILDREN:
            case TAB:
            case CATEGORY:
                tag = Long.toString(mUserId);
                break;
            case HASHTAG_URL:
            case HASHTAG_BEST:
            case HASHTAG_RECENT:
                tag = mHashtag;
                break;
        }
        AnalyticsEvent.compositionsViews(getContext(), mFeedType, tag, buffer);
    }

    public interface FeedChangedListener {
        void onFeedChanged(FeedType feedType, int size);
    }

    @Override
    public void onImageLoaded(TypedContentAdapter.FxDocItemHolder holder, long item, boolean success) {
        if (UtilsCommon.isDead(this)) return;
        if (success) {
            mHasContentViews = true;
            mViewsCollector.collect(mFeedType, item);

            if (getParentFragment() instanceof TypedContentAdapter.OnImageLoadedCallback) {
                ((TypedContentAdapter.OnImageLoadedCallback) getParentFragment()).onImageLoaded(holder, item, success);
            }

            maybeSendViews();
        }
    }

    @Override
    public RetrofitLoader<FeedResult, CompositionAPI> createLoader() {
        final Bundle args = getArguments();
        Context context = getContext();

        int uid = args.getInt(Intent.EXTRA_UID);
        String legacyId = args.getString("legacy_id");
        // Only HASHTAG_URL feeds pass the hashtag URL; every other type sends null.
        String hashtagUrl = (mFeedType == FeedType.HASHTAG_URL) ? args.getString("extra_hashtag_url") : null;
        int contentId = getContentId(uid);
        String composition = getContentComposition(legacyId);
        // An empty mHashtag is refilled from the arguments, defaulting to "", so a recreated
        // hashtag fragment still queries its tag.
        if (TextUtils.isEmpty(mHashtag)) {
            mHashtag = args.getString("extra_hashtag", "");
        }
        if (mLegacyId == -1) {
            mLegacyId = args.getLong("extra_legacy_id", -1);
        }
        return new FeedLoader(context, RestClient.getClient(context), mFeedType, uid, contentId, composition, mHashtag, hashtagUrl, mLegacyId, mFeedMode, mComboId);
    }

    /**
     * Returns the content id. A TAB feed uses its uid, for example uid 7 gives content id 7.
     * Inside a CompositionFragment, other types use the parent's "content_id" argument, defaulting
     * to -1; elsewhere the result is -1.
     */
    private int getContentId(int uid) {
        if (mFeedType == FeedType.TAB) {
            return uid;
        }
        if (getParentFragment() instanceof CompositionFragment) {
            Bundle parentArgs = ((CompositionFragment) getParentFragment()).getArguments();
            if (parentArgs != null) {
                return parentArgs.getInt("content_id", -1);
            }
        }
        return -1;
    }

    /**
     * Returns the composition value. Hashtag types always send "hashtag", TAB and CATEGORY send
     * their own "legacy_id" argument (possibly null), and other types inside a CompositionFragment
     * send the parent's "legacy_id". Everything else sends null.
     */
    private String getContentComposition(@Nullable String legacyId) {
        if (mFeedType == FeedType.HASHTAG_BEST || mFeedType == FeedType.HASHTAG_RECENT || mFeedType == FeedType.HASHTAG_URL) {
            return "hashtag";
        }
        if (mFeedType == FeedType.TAB || mFeedType == FeedType.CATEGORY) {
            return legacyId;
        }
        if (getParentFragment() instanceof CompositionFragment) {
            Bundle parentArgs = ((CompositionFragment) getParentFragment()).getArguments();
            if (parentArgs != null) {
                return parentArgs.getString("legacy_id");
            }
        }
        return null;
    }

    @Override
    public void onPageSelected() {
        if (UtilsCommon.isDead(this)) return;

        mVisibleToUser = true;
        if (mActivityCreated) {
            Loader loader = LoaderManager.getInstance(this).getLoader(0);
            if (loader == null || loader != mLoader) {
                loadFeed();
            }
        }
        // When ads are on, the shared ad fetcher's retryCount is set from the adapter's fetchId
        // before ads are requested for the visible cells.
        if (Utils.isAdsEnabled(getContext())) {
            if (mContentAdapter != null) {
                final AdCellFetcher fetcher = AdCellFetcher.getInstance(mContentAdapter.context);
                fetcher.retryCount = mContentAdapter.fetchId;
                mContentAdapter.loadAds();
            }
        }
        FragmentActivity activity = getActivity();
        // While the hosting ToolbarActivity still shows its loading indicator, this method runs
        // again 500 ms later through mUpdateRunnable. It keeps doing so until the indicator is
        // gone or the page is unselected or stopped.
        if (activity instanceof ToolbarActivity && ((ToolbarActivity) activity).loadingVisible && mRecyclerView != null) {
            mHandler.postDelayed(mUpdateRunnable, 500);
        } else {
            maybeSendViews();
        }
    }

    @Override
    public void onPageUnselected() {
        mVisibleToUser = false;
        mViewsCheckScheduled = false;
        mHandler.removeCallbacks(mUpdateRunnable);
        if (mComboClipAnimator != null) {
            mComboClipAnimator.stopAll();
        }
    }

    @Override
    public void scrollToTop() {
        if (UtilsCommon.isDead(this)) return;

        refreshFeed();
        if (mRecyclerView != null) {
            mRecyclerView.smoothScrollToPosition(0);
        }

    }

    /**
     * Fills the empty-state view for the current type and mode. The view exists only when the
     * layout defines android.R.id.text1, and types without a case keep the layout's default text.
     */
    public void updateEmptyView() {
        if (UtilsCommon.isDead(this) || mEmptyView == null) return;

        final TextView text1 = mEmptyView.findViewById(android.R.id.text1);
        if (text1 == null) {
            return;
        }

        final boolean isExclusive = mFeedMode == FeedMode.EXCLUSIVE;

        final Context context = getContext();
        switch (mFeedType) {
            case ME:
                // In exclusive mode the ME message changes and the second link is hidden. That
                // link reopens MainActivity with CLEAR_TOP and SINGLE_TOP, which reuses an
                // existing instance instead of stacking a new one.
                text1.setText(CompatibilityHelper.fromHtml(Utils.getStringWithAppName(getResources(), isExclusive ? R.string.mixes_empty_me_exclusive : R.string.mixes_empty_me1)));
                text1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_smile, 0, 0);
                TextView text2 = mEmptyView.findViewById(android.R.id.text2);
                text2.setVisibility(isExclusive ? View.GONE : View.VISIBLE);
                text2.setText(CompatibilityHelper.fromHtml(getString(R.string.mixes_empty_me2)));
                text2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UtilsCommon.isDead(FeedFragment.this)) return;
                        FragmentActivity context = getActivity();
                        Intent intent = MainActivity.createIntent(context, 1000, null, null);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(intent);
                    }
                });
                // The builder button appears only when the profile constructor setting is on. It
                // uses the same lock-time guard as other navigations, so a double tap does not
                // start two activities.
                if (Settings.isShowConstructorNewUiProfile(context)) {
                    View button = mEmptyView.findViewById(android.R.id.button1);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (UtilsCommon.isDead(FeedFragment.this) || isLockedStartNextActivity())
                                return;

                            updateLockTime();
                            AnalyticsEvent.logComboBuilderOpened(context, "profile", null);
                            Intent intent = new Intent(context, ConstructorActivityPortrait.class);
                            intent.putExtras(new Bundle());
                            startActivity(intent);
                        }
                    });
                }
                break;
            case USER:
                // For USER in exclusive mode there is no icon and no click action. Otherwise
                // tapping the message finishes the hosting activity.
                text1.setText(CompatibilityHelper.fromHtml(getString(isExclusive ? R.string.mixes_empty_user_exclusive : R.string.mixes_empty_user)));
                text1.setCompoundDrawablesWithIntrinsicBounds(0, isExclusive ? 0 : R.drawable.ic_sad, 0, 0);
                text1.setOnClickListener(isExclusive ? null : new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UtilsCommon.isDead(FeedFragment.this)) return;
                        getActivity().finish();
                    }
                });
                break;
            case CHILDREN:
                text1.setText(R.string.mixes_reposts_empty);
                text1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_smile, 0, 0);
                break;
            case HASHTAG_BEST:
            case HASHTAG_RECENT:
                text1.setText(R.string.search_posts_not_found);
                break;
            case COLLECTION:
                text1.setText(R.string.profile_collection_star_hint);
                text1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_to_collection_empty, 0, 0);
                break;
        }
    }

    /**
     * Applies a like change to the matching composition. The event is sticky, so it is removed at
     * once to stop it from being delivered again. A match in the content adapter updates the
     * in-memory doc, and notified=false records that it was applied locally.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(MixLikeEvent event) {
        if (UtilsCommon.isDead(this)) return;
        EventBus.getDefault().removeStickyEvent(event);

        long id = event.id;
        boolean like = event.liked;
        int likes = event.likes;

        int idx = -1;
        boolean notified = true;
        if (mContentAdapter != null)
            for (int i = 0; i < mContentAdapter.getItemCount(); i++) {
                TypedContent item = mContentAdapter.getItem(i);
                if (!(item instanceof DocModel)) continue;
                DocModel docItem = (DocModel) item;
                if (docItem.doc.id == id) {
                    idx = i;
                    notified = false;
                    docItem.doc.setMeLiked(like);
                    docItem.doc.likes = likes;
                    break;
                }
            }

        ContentResolver cr = getContext().getContentResolver();

        if (mContentAdapter != null) {
            // The single matching row is refreshed when its index and id agree; otherwise
            // refreshFromCount is called with the full item count.
            if (mContentAdapter.getItemCount() > idx && mContentAdapter.getItemId(idx) == id) {
                mContentAdapter.refreshItem(idx);
            } else {
                mContentAdapter.refreshFromCount(mContentAdapter.getItemCount());
            }
        }

        // ContentResolver.notifyChange skips the observer passed as the originator. When the
        // change was already applied in memory, passing the FeedLoader's own observer keeps that
        // loader from reloading for it, while other observers of "d/<id>" still hear about it.
        if (cr != null) {
            ContentObserver observer = null;
            if (!notified && !UtilsCommon.isDead(this)) {
                Loader loader = LoaderManager.getInstance(this).getLoader(0);
                if (loader instanceof FeedLoader) {
                    observer = ((FeedLoader) loader).contentObserver;
                }
            }
            Uri uri = Utils.getContentUri("d/" + id);
            cr.notifyChange(uri, observer);
        }
    }

    /**
     * Does two jobs on scroll: it loads the next page when the last cell shows, and it hides or
     * reveals the tags strip based on how far the list has scrolled.
     */
    public final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public final void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            if (mComboClipAnimator == null || UtilsCommon.isDead(FeedFragment.this)) return;

            // When scrolling reaches idle, the visible clips restart at once and any pending
            // delayed update is cancelled. mViewsCheckScheduled is set so maybeSendViews does not
            // schedule another one. During any scroll, all clips are released.
            boolean stopped = newState == RecyclerView.SCROLL_STATE_IDLE;
            if (stopped)
                ensureCompositionNotified();

            if (stopped) {
                mViewsCheckScheduled = true;
                mHandler.removeCallbacks(mUpdateClipsRunnable);
                mComboClipAnimator.updateVisibleClips(mLayoutManager, mRecyclerView);

            } else {
                mComboClipAnimator.releaseAll();
            }
        }

        // positions is a reused buffer of per-span last positions. scrollOffset is the distance
        // scrolled down since the top, and tagsHeight is a lazily cached dimension.
        private int[] positions;
        private int scrollOffset;
        private Integer tagsHeight;

        @Override
        public final void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (UtilsCommon.isDead(FeedFragment.this)) return;

            // The buffer is reallocated when the span count changes, because the layout manager
            // fills one slot per span.
            if (positions == null || positions.length != mLayoutManager.getSpanCount())
                positions = new int[mLayoutManager.getSpanCount()];

            mLayoutManager.findLastVisibleItemPositions(positions);

            // The last visible position is the largest value over all spans. For example, spans
            // [10, 12] give 12, and an empty array leaves -1, which skips paging.
            int lastPosition = -1;
            if (!UtilsCommon.isEmptyArray(positions)) {
                int max = Integer.MIN_VALUE;
                for (int position : positions) {
                    if (position > max) {
                        max = position;
                    }
                }
                if (max != Integer.MIN_VALUE) {
                    lastPosition = max;
                }
            }

            if (lastPosition != -1) {
                int totalItemCount = mContentAdapter.getItemCount();
                // The end counts as reached when the last visible position is at or past the final
                // content index. For example, with 20 content items a last position of 19 counts.
                final boolean lastReached = totalItemCount > 0 && (lastPosition >= totalItemCount - 1);
                if (lastReached && !UtilsCommon.isDead(FeedFragment.this)) {

                    // active means a load is already running, either a refresh started here or a
                    // started loader 0. In that case no further page is requested.
                    boolean active;
                    if (mRefreshing) {
                        active = true;
                    } else if (UtilsCommon.isDead(FeedFragment.this)) {
                        active = false;
                    } else {
                        LoaderManager manager = LoaderManager.getInstance(FeedFragment.this);
                        active = manager.hasRunningLoaders() && manager.getLoader(0) != null
                                && manager.getLoader(0).isStarted();
                    }

                    // A FeedLoader that has not hit its end gets retryLoad=true and a content
                    // change, which asks it for more items, and the spinner shows. A loader of
                    // another kind is replaced by a full loadFeed. With no loader 0 nothing
                    // happens.
                    if (!active && (Loader) LoaderManager.getInstance(FeedFragment.this).getLoader(0) != null) {
                        Loader loader = LoaderManager.getInstance(FeedFragment.this).getLoader(0);
                        if (loader instanceof FeedLoader) {
                            FeedLoader feedLoader = (FeedLoader) loader;
                            if (!feedLoader.endReached) {
                                feedLoader.retryLoad = true;
                                feedLoader.onContentChanged();
                                mRefreshing = true;
                                mRefreshLayout.setRefreshing(true);
                            }

                        } else {
                            loadFeed();
                        }
                    }
                }
            }

            // Tag tracking runs only when a parent CompositionFragment owns the tags or this
            // fragment shows its own. At the very top the offset is reset to 0 even if dy reported
            // otherwise.
            if (dy != 0 && ((getParentFragment() instanceof CompositionFragment) || mTagsVisible)) {
                int dy2 = dy;
                if (!recyclerView.canScrollVertically(-1)) {
                    dy2 = -scrollOffset;
                }
                scrollOffset = Math.max(0, scrollOffset + dy2);
                if (tagsHeight == null) {
                    tagsHeight = recyclerView.getResources().getDimensionPixelOffset(R.dimen.tags_list_height);
                }

                // Tags show while the offset is within the strip height or when scrolling up. For
                // example, with a 120 px height, an offset of 100 plus dy 30 gives 130 and hides
                // them, and any negative dy brings them back.
                boolean visible = scrollOffset <= tagsHeight;
                if (getParentFragment() instanceof CompositionFragment) {
                    // Only the page the user sees drives the parent's tags and Go Pro button, so
                    // background pages do not fight over them.
                    if (mVisibleToUser) {
                        ((CompositionFragment) getParentFragment()).animateTags(visible || dy < 0);
                        ((CompositionFragment) getParentFragment()).animateGoProButton(visible || dy < 0);
                    }
                } else {
                    setTagsVisibleAnimated(visible || dy < 0);
                }
            }
        }
    };


    public boolean ensureCompositionNotified() {
        return false;
    }

    /**
     * Re-runs onPageSelected while the activity's loading indicator is up; the isDead check makes
     * a late post harmless.
     */
    public final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public final void run() {
            if (UtilsCommon.isDead(FeedFragment.this)) return;
            onPageSelected();
        }
    };

    // Starts the clip animation of the visible cells after a delay
    public final Runnable mUpdateClipsRunnable = () -> {
        if (!UtilsCommon.isDead(this) && mComboClipAnimator != null) {
            mComboClipAnimator.updateVisibleClips(mLayoutManager, mRecyclerView);
        }
    };

    /**
     * mTagsTargetVisible is the last requested slide state. mTagsVisible says whether the tags
     * container is in use at all, which depends on the loaded feed having valid tags.
     */
    public boolean mTagsTargetVisible;
    public boolean mTagsVisible;
    public View mTagsContainer;
    public ViewPropertyAnimatorCompat mTagsAnimator;
    public boolean mActivityCreated;

    /**
     * Ignores a request for the state already targeted, so repeated scroll events start no new
     * animations. One animator is reused and cancelled before retargeting. Hiding slides the
     * container up by its own height, for example a 120 px strip goes to translationY -120.
     */
    public void setTagsVisibleAnimated(boolean visible) {
        if (mTagsContainer == null) return;

        if (mTagsTargetVisible == visible) {
            return;
        }
        mTagsTargetVisible = visible;

        ViewPropertyAnimatorCompat animator = mTagsAnimator;
        if (animator == null) {
            animator = ViewCompat.animate(mTagsContainer);
            animator.setDuration(200L);
            animator.setInterpolator(INTERPOLATOR);
        } else {
            animator.cancel();
        }
        mTagsAnimator = animator;

        animator.translationY(visible ? 0 : -mTagsContainer.getHeight());
        animator.start();
    }

    /**
     * SERVER is only a placeholder type. It is replaced by the running FeedLoader's type, or
     * otherwise by CompositionFragment.defaultPage. The result is written back into the arguments
     * so a recreated fragment restores the concrete type, and the parent is told the page's type.
     */
    public void resolveFeedType() {
        if (mFeedType != FeedType.SERVER) return;
        FeedType defaultType = CompositionFragment.defaultPage;
        Loader loader = LoaderManager.getInstance(this).getLoader(0);
        if (loader != null && loader instanceof FeedLoader) {
            defaultType = ((FeedLoader) loader).feedType;
        }
        if (getArguments() != null) {
            defaultType.saveState(getArguments());
        }
        mFeedType = defaultType;
        if (getParentFragment() instanceof CompositionFragment) {
            ((CompositionFragment) getParentFragment()).setPageType(defaultType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBusUtils.Companion.registerFragment(this);
        Bundle intent = requireArguments();
        mFeedType = FeedType.restoreState(intent);


        mUserId = intent.getInt(Intent.EXTRA_UID);
        mComboId = Feeds.Companion.getComboId(intent);

        if (savedInstanceState == null) {
            mFeedMode = intent.getParcelable(FeedMode.EXTRA);
            mIsCelebMode = intent.getBoolean("is_celeb_mode");
            mCelebQuery = intent.getString("celeb_query");
        }
        mHighLoadContainer = view.findViewById(R.id.highLoadContainer);
        final ToolbarActivity activity = (ToolbarActivity) requireActivity();
        final Context context = requireContext();
        final Resources res = context.getResources();

        // The shadow is drawn only when no CompositionFragment parent supplies its own chrome.
        view.findViewById(R.id.shadow).setVisibility(!(getParentFragment() instanceof CompositionFragment) ? View.VISIBLE : View.GONE);


        mRefreshLayout = view.findViewById(android.R.id.widget_frame);
        CompatibilityHelper.setSwipeColors(mRefreshLayout);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                refreshFeed();
            }
        });

        mRecyclerView = view.findViewById(android.R.id.list);
        mRecyclerView.addOnScrollListener(mScrollListener);
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);


        mEmptyView = view.findViewById(R.id.empty);
        mProblemView = view.findViewById(R.id.ivProblem);
        // New-style profile screens overlap the list bottom, so the empty view gains extra bottom
        // padding: 168 dp for USER and 40 dp for ME and COLLECTION.
        if ((mFeedType == FeedType.ME || mFeedType == FeedType.USER || mFeedType == FeedType.COLLECTION) &&
                ToolbarActivity.isNewProfile(getActivity()))
            mEmptyView.setPadding(mEmptyView.getPaddingLeft(), mEmptyView.getPaddingTop(), mEmptyView.getPaddingRight(),
                    mEmptyView.getPaddingBottom() + UtilsCommon.dpToPx(mFeedType == FeedType.USER ? 168 : 40));

        updateEmptyView();
        DisplayMetrics dm = res.getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int padding = res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
        int columns = res.getInteger(R.integer.mix_col_num);

        // Cell width spreads the screen width plus one padding on each side over the columns. For
        // example, 1080 px width, 8 px padding and 2 columns give ceil(1096 / 2) = 548.
        int cellWidth = (int) Math.ceil((width + 2.0f * padding) / columns);

        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mRefreshLayout.getLayoutParams();
        // In fill-width mode the margins are negative, -8 on the left and -(548*2 - 1080) = -16 on
        // the right in that example. The outer item padding then falls off screen, so cells reach
        // the edges. Otherwise a plain padding margin is kept on both sides.
        if (res.getBoolean(R.bool.mix_fill_width))
            lp.setMargins(-padding, 0, -(cellWidth * columns - width), 0);
        else
            lp.setMargins(padding, 0, padding, 0);
        mRefreshLayout.setLayoutParams(lp);

        mLayoutManager = new FixStaggeredGridLayoutManager(columns);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The view pool is shared through the activity, so feed pages reuse each other's cell
        // views.
        mRecyclerView.setRecycledViewPool(activity.getRecycledViewPool());
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every cell gets padding on all four sides, so neighbouring cells are 2 * padding
                // apart.
                outRect.set(padding, padding, padding, padding);
            }
        });

        // The image aspect is cell width over screen height minus 82 dp. For example, 548 px over
        // 1920 - 246 px (82 dp at 3x density) gives about 0.33.
        final float imageAspect = (float) cellWidth / (height - (UtilsCommon.dpToPx(82)));
        final AdCellFetcher fetcher = AdCellFetcher.getInstance(context);
        mContentAdapter = new TypedContentAdapter(FeedFragment.this, cellWidth, fetcher, mFeedType.getAdapterId(), imageAspect, AdCellHolder.Layout.COMBO, false, this, new OnItemClickListener() {

            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                if (UtilsCommon.isDead(FeedFragment.this) || mAdapter == null) return;

                int adapterPos = holder.getAdapterPosition();
                if (adapterPos == RecyclerView.NO_POSITION) return;

                if (!mActionBlocker.isAllowed() || isLockedStartNextActivity())
                    return;

                if (holder instanceof Enabled && !((Enabled) holder).isEnabled()) {
                    return;
                }

                // The grouped adapter maps the global position to its sub-adapter and local
                // position. Header and banner rows are rejected here because their adapter is not
                // mContentAdapter.
                GroupRecyclerViewAdapter.PositionInfo info = mAdapter.getPositionInfo(adapterPos);
                if (info == null) return;
                if (info.localPosition < 0) return;
                if (info.adapter != mContentAdapter) return;

                FragmentActivity activity = requireActivity();

                // Ad cells do not navigate. They only refresh the lock time after the activity's
                // placement check.
                if (holder instanceof TypedContentAdapter.AdItemHolder || holder instanceof TypedContentAdapter.AdScrollItemHolder) {
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).isPlacementBlocked("native_cell");
                        updateLockTime();
                    }
                    return;
                }

                TypedContent typedModel = mContentAdapter.getItem(info.localPosition);
                // Link cells handle their own navigation; only DocModel cells continue past this
                // point.
                if (typedModel instanceof LinkModel && activity instanceof BaseActivity) {
                    ((LinkModel) typedModel).onClick((BaseActivity) activity, FeedFragment.this);
                    return;
                }
                if (!(typedModel instanceof DocModel))
                    return;

                DocModel model = (DocModel) typedModel;
                CompositionAPI.Doc doc = model.doc;
                int pos = mContentAdapter.getContentIndex(info.localPosition);
                CompositionModel compositionModel = new CompositionModel(activity, doc, mFeedType.toString(), mHashtag, pos, mIsCelebMode, mCelebQuery);
                FeedFragment.FeedType feedType = mFeedType;
                // A feed name goes to analytics only for hashtag, collection, tab and category
                // feeds; other types log null.
                String feedName = (feedType != FeedType.HASHTAG_BEST) && (feedType != FeedType.HASHTAG_RECENT) && (feedType != FeedType.COLLECTION) && (feedType != FeedType.TAB) && (feedType != FeedType.CATEGORY) ? null : feedType.toString();
                Feeds.SpecialAction specialAction = model.specialAction;
                // A special action that reports it handled the click replaces the normal chooser
                // launch and logs its own selection event.
                if (specialAction != null && specialAction.processAction(requireContext(), getViewLifecycleOwner(), mFeedType)) {
                    specialAction.sendSelectedEvent(activity, compositionModel.getAnalyticId(), pos, feedName, mHashtag);
                    return;
                }

                if (doc.isInvalidTemplateModels()) {
                    return;
                }
                if (doc.markDeleted) {
                    Log.w(TAG, "Deleted");
                    return;
                }

                AnalyticsEvent.logCompositionTemplateSelected(activity, compositionModel.getAnalyticId(), pos, feedName, mHashtag);

                Intent intent = NewPhotoChooserActivity.newLazyInitIntent(activity, compositionModel, null,
                        Settings.isCameraPhotoChooser(context, compositionModel));
                withExtraTheme(intent);
                TypedContentAdapter.FxDocItemHolder vh = (TypedContentAdapter.FxDocItemHolder) holder;
                // The holder remembers which item launched the chooser before the transition
                // starts.
                vh.pendingId = vh.itemId;

                // The collage image is used as the single shared-element transition target. The
                // lock time is updated right after, so a second tap during the transition is
                // refused.
                ContextCompat.startActivity(activity, intent, Utils.makeSingleTransitionOptions(vh.imageCollage, activity));
                updateLockTime();
                // After a chooser launch with ads enabled, expired ad cells in the existing
                // fetcher are refreshed.
                if (Utils.isAdsEnabled(activity)) {
                    AdCellFetcher fetcherInner = AdCellFetcher.instance;
                    if (fetcherInner != null) {
                        fetcherInner.refreshExpired();
                    }
                }
            }
        });

        // Header or banner adapters are added first and the content adapter last, so content
        // positions always follow the headers.
        List<GroupAdapter> groupAdapters = new ArrayList<>(2);

        // Read before applyTagsPadding can shift the spinner, which keeps that later offset
        // calculation from compounding.
        mRefreshStartOffset = mRefreshLayout.getProgressViewStartOffset();
        // The header depends on the type. CHILDREN gets a repost header that opens the original
        // author's profile. ME with the new profile UI gets a builder cell, hidden until onSuccess
        // finds data. TAB gets a tab header. All other types get the top and combos banners.
        if (mFeedType == FeedType.CHILDREN) {
            mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mRecyclerView.getPaddingTop(), mRecyclerView.getPaddingRight(), res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding));

            groupAdapters.add(mRepostHeaderAdapter = new RepostHeaderAdapter(this, new OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                    if (UtilsCommon.isDead(FeedFragment.this)) return;

                    CompositionAPI.User user = mRepostHeaderAdapter.user;
                    if (user != null && user.isValid()) {
                        int fromUid = user.uid;
                        String fromTag = Integer.toString(mUserId);
                        AnalyticsEvent.logOpenProfile(fromUid, context, "creator", fromTag, false);
                        FragmentActivity activity = requireActivity();
                        UserProfileActivity.openProfile(activity, activity, user, false, null, null);
                    }
                }
            }));

        } else if (mFeedType == FeedType.ME && Settings.isShowConstructorNewUiProfile(context)) {
            groupAdapters.add(mLayoutAdapter = new LayoutAdapter(this, R.layout.item_combo_builder,
                    new OnItemClickListener() {
                        @Override
                        public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                            if (UtilsCommon.isDead(FeedFragment.this) || isLockedStartNextActivity())
                                return;

                            updateLockTime();
                            AnalyticsEvent.logComboBuilderOpened(context, "profile", null);
                            Intent intent = new Intent(context, ConstructorActivityPortrait.class);
                            intent.putExtras(new Bundle());
                            startActivity(intent);
                        }
                    }));
            mLayoutAdapter.setVisible(false);
        } else if (mFeedType == FeedType.TAB) {
            groupAdapters.add(mTabHeaderAdapter = new TabFeedHeaderAdapter(this));
        } else {
            mTopBannerAdapter = new FeedTopBannerAdapter(this, new CallbackDispatcher(1, this, activity));
            mCombosBannerAdapter = new CombosBannerAdapter(this, new FeedConnectionListener(this));
            groupAdapters.add(mTopBannerAdapter);
            groupAdapters.add(mCombosBannerAdapter);
        }
        groupAdapters.add(mContentAdapter);

        mAdapter = new GroupRecyclerViewAdapter(TAG + "(" + mFeedType.toString() + ")", groupAdapters);
        // Positions double as stable ids, which lets the grouped rows keep their views across
        // refreshes.
        mAdapter.positionAsId = true;
        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);

        // A recycled holder must drop its ad views so an ad is not shown in a reused cell.
        mRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
                fetcher.clearAdViews(holder);
            }
        });

        // Connectivity changes are observed only while the view exists, because the observation is
        // tied to the view lifecycle owner.
        ConnectionLiveData.observeConnection(getContext(), getViewLifecycleOwner(), new FeedConnectionListener(this));


        mLoading = false;

        Fragment parentFragment = getParentFragment();
        // Inside a CompositionFragment the parent owns the tags and is observed instead. Otherwise
        // this fragment manages its own tags container. A TagsListFragment is added only if the
        // child manager does not already hold one, for example after recreation, and the commit
        // tolerates an already saved state.
        if (parentFragment instanceof CompositionFragment) {
            ((CompositionFragment) parentFragment).tagsValid.observe(getViewLifecycleOwner(), (new ParentStateObserver(this, 1)));
        } else {
            mTagsAnimator = null;
            mTagsVisible = false;
            mTagsTargetVisible = true;

            mTagsContainer = view.findViewById(R.id.feed_tags_container);
            FragmentManager childFragmentManager = getChildFragmentManager();
            if (!(childFragmentManager.findFragmentByTag(TagsListFragment.TAG) instanceof TagsListFragment)) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                Integer uid = mUserId;
                Bundle args = new Bundle();
                if (uid != null)
                    args.putInt(Intent.EXTRA_UID, uid);
                Fragment fragment = new TagsListFragment();
                fragment.setArguments(args);
                ft.replace(R.id.feed_tags_container, fragment, TagsListFragment.TAG);
                ft.commitAllowingStateLoss();
            }
        }

        // The arguments can force selection, for a fragment that is shown without a pager
        // callback.
        if (CommonHelpers.isForcePageSelected(intent)) {
            onPageSelected();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivityCreated = true;

        if (shouldAutoLoad()) {
            loadFeed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        LoaderManager lm = LoaderManager.getInstance(this);

        if (lm.getLoader(0) == null && UtilsCommon.isOnline(getContext())) {
            ErrorHandler.hideSnackbars();

            if (shouldAutoLoad()) {
                refreshFeed();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        mViewsCollector.immediate = true;
        mViewsCollector.flush();

        if (mRecyclerView != null) {
            int size = mRecyclerView.getChildCount();
            for (int i = 0; i < size; i++) {
                RecyclerView.ViewHolder vh = mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                if (vh instanceof TypedContentAdapter.FxDocItemHolder) {
                    ((TypedContentAdapter.FxDocItemHolder) vh).resumeAnimation();
                }
            }
        }
    }

    /**
     * Views are flushed on pause unless the activity is a MainActivity that refuses them through
     * isContentVisible.
     */
    @Override
    public void onPause() {
        FragmentActivity activity = getActivity();
        if (activity != null && (!(activity instanceof MainActivity) || ((MainActivity) activity).isContentVisible())) {
            mViewsCollector.flush();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mComboClipAnimator != null) mComboClipAnimator.stopAll();

        mViewsCheckScheduled = false;
        mViewsCollector.cancel(mFeedType);
        mHandler.removeCallbacks(mUpdateRunnable);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        final AdCellFetcher fetcher = AdCellFetcher.getInstance(getContext());
        int childCount = mRecyclerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
            fetcher.clearAdViews(holder);
        }

        if (mAdapter != null) {
            mAdapter.refreshGroups();
        }
    }

    /**
     * The spinner is shown before the loader starts. The returned loader is kept for the
     * comparison in onPageSelected.
     */
    public void loadFeed() {
        mRefreshLayout.setRefreshing(true);
        mLoader = RetrofitLoaderManager.load(LoaderManager.getInstance(this), 0, this);
    }

    /**
     * True only when the parent CompositionFragment's current page has this fragment's feed type.
     */
    public boolean isSelectedInComposition() {
        return getParentFragment() instanceof CompositionFragment
                && ((CompositionFragment) getParentFragment()).getCurrentFeedType() == mFeedType;
    }

    @Override
    public void onFailure(Exception e) {
        if (UtilsCommon.isDead(this)) return;

        Context context = getContext();
        resolveFeedType();

        LoaderManager.getInstance(this).destroyLoader(0);
        mLoader = null;
        boolean empty = mContentAdapter.getItemCount() == 0;
        mHasLoaded = !empty;

        // The high-load banner is used only for an empty list while online with a
        // HighLoadServerResponse. An existing banner fragment is reused, and its callback is set
        // every time because the fragment is not created with one.
        if (empty && UtilsCommon.isOnline(context) && e instanceof HighLoadServerResponse) {
            mProblemView.setVisibility(View.GONE);
            mHighLoadContainer.setVisibility(View.VISIBLE);
            FragmentManager fm = getChildFragmentManager();
            HighLoadWebBannerFragment fragment;
            Fragment highLoadFragment = fm.findFragmentById(R.id.highLoadContainer);
            if (highLoadFragment instanceof HighLoadWebBannerFragment) {
                fragment = (HighLoadWebBannerFragment) highLoadFragment;
            } else {
                fragment = new HighLoadWebBannerFragment();

                Bundle args = new Bundle();
                args.putParcelable(Banner.EXTRA, new Banner("highload", context));
                fragment.setArguments(args);

                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.highLoadContainer, fragment, HighLoadWebBannerFragment.TAG);
                ft.commitAllowingStateLoss();
            }
            fragment.callback = new HighLoadWebBannerFragment.Callback() {
                @Override
                public void onBannerLoadError() {
                    if (UtilsCommon.isDead(FeedFragment.this)) return;
                    // Without the banner the plain problem view takes its place.
                    mHighLoadContainer.setVisibility(View.GONE);
                    mProblemView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFeedRetry() {
                    if (UtilsCommon.isDead(FeedFragment.this)) return;
                    refreshFeed();
                }
            };

        } else {
            // Otherwise the problem view appears only when nothing is shown, and the snackbar
            // offers a retry that calls refreshFeed.
            mProblemView.setVisibility(empty ? View.VISIBLE : View.GONE);
            mHighLoadContainer.setVisibility(View.GONE);
            ErrorHandler.showErrorSnackbar(context, e, mRecyclerView, view -> refreshFeed(), true);
        }
        mRefreshLayout.setRefreshing(false);
        mRefreshing = false;
        // When the visible page fails with nothing to show, the parent hides its tags and
        // refreshes its toolbar.
        if (getParentFragment() instanceof CompositionFragment && isSelectedInComposition()) {
            if (empty) {
                CompositionFragment fragment = (CompositionFragment) getParentFragment();
                fragment.tagsShown = false;
                fragment.updateTagsVisibility();
                fragment.updateToolbar();
            }
        }
    }

    @Override
    public void onSuccess(FeedResult result) {
        if (UtilsCommon.isDead(this)) return;

        LoaderManager lm = LoaderManager.getInstance(this);
        Loader loader = lm.getLoader(0);
        FeedLoader feedLoader = loader instanceof FeedLoader ? (FeedLoader) loader : null;
        mHasLoaded = true;

        List<TypedContent> models = result != null ? result.getList() : null;
        int feedHasData = UtilsCommon.isEmptyCollection(models) ? 0 : 1;

        boolean showAds = !UtilsCommon.shouldHideBanners(requireContext());
        if (mLayoutAdapter != null) mLayoutAdapter.setVisible(feedHasData != 0);
        if (mTopBannerAdapter != null)
            mTopBannerAdapter.linkVisible = feedHasData != 0 && showAds;
        if (mCombosBannerAdapter != null) {
            mCombosBannerAdapter.setVisible(feedHasData != 0 && showAds);
        }

        resolveFeedType();

        mProblemView.setVisibility(View.GONE);
        mHighLoadContainer.setVisibility(View.GONE);

        // The empty view is attached only once a result exists, and then shows when the content
        // adapter is empty.
        mRecyclerView.setEmptyView(mEmptyView);

        if (!UtilsCommon.isDead(this) && models != null) {
            // The CHILDREN header takes the loader's original author and enables the share menu
            // item. The TAB header takes the loader's header options. Both apply only when the
            // list is non-empty.
            if (mFeedType == FeedType.CHILDREN && mRepostHeaderAdapter != null) {
                if (models.size() > 0) {
                    CompositionAPI.User user = feedLoader != null ? feedLoader.originalAuthor : null;
                    mRepostHeaderAdapter.user = user;

                    Menu menu = ((ToolbarActivity) requireActivity()).getToolbarMenu();
                    if (menu != null) {
                        MenuItem item = menu.findItem(R.id.menu_share);
                        if (item != null) {
                            item.setVisible(true);
                        }
                    }
                }
            } else if (mFeedType == FeedType.TAB && mTabHeaderAdapter != null) {
                if (models.size() > 0) {
                    Content.Screen.HeaderOptions headerOptions = feedLoader != null ? feedLoader.headerOptions : null;
                    mTabHeaderAdapter.headerOptions = headerOptions;
                }
            }
            // The whole list from index 0 is replaced with the loader's current models. The
            // parent, if it listens, then gets the new size.
            mContentAdapter.setItems(0, models);

            ensureCompositionNotified();

            if (getParentFragment() instanceof FeedChangedListener) {
                ((FeedChangedListener) getParentFragment()).onFeedChanged(mFeedType, models.size());
            }
        }

        mRefreshing = false;

        mRefreshLayout.setRefreshing(false);

        Fragment parentFragment = getParentFragment();
        // Only the parent's current page with data asks the parent to show its tags list.
        if (parentFragment instanceof CompositionFragment
                && feedHasData != 0
                && isSelectedInComposition()
        ) {
            ((CompositionFragment) parentFragment).showTagsList();
        }

        if (feedLoader != null) {
            final AnimateBeforeAfter animateBeforeAfter = feedLoader.animateBeforeAfter;
            Context context = requireContext();
            final boolean enabled = AnimateBeforeAfter.Companion.isEnabled(animateBeforeAfter);
            // When enabled, the duration scale is the system animator scale. If animations are off
            // (scale 0), animate is false and the clip animator is dropped. For example, a scale
            // of 0.5 passes 0.5 along with the loader's count, direction and visible share.
            final float duration = !enabled ? 1.0f : Utils.getAnimatorDurationScale(context);
            final boolean animate = enabled && duration > 0.0f;
            if (animate) {
                int count = AnimateBeforeAfter.Companion.getCount(animateBeforeAfter);
                boolean rtl = AnimateBeforeAfter.Companion.isAnimateToRight(animateBeforeAfter);
                float visible = AnimateBeforeAfter.Companion.getVisiblePercent(animateBeforeAfter);
                ComboClipAnimator.update(duration, count, rtl, visible);
            }
            // The clip animator exists only while animation is on. Without it, maybeSendViews and
            // the scroll listener skip all clip updates.
            if (animate && mComboClipAnimator == null) {
                mComboClipAnimator = new ComboClipAnimator();
            } else if (!animate && mComboClipAnimator != null) {
                mComboClipAnimator.stopAll();
                mComboClipAnimator = null;
            }

            FeedTopBannerAdapter topBannerAdapter = mTopBannerAdapter;
            LinkModel topBannerModel = feedLoader.topBannerModel;

            Feeds.CombosBanner combosBanner = feedLoader.combosBanner;
            // Banner updates apply only inside a CompositionFragment parent.
            if (!UtilsCommon.isDead(this) && getParentFragment() instanceof CompositionFragment) {
                if (mCombosBannerAdapter != null) {
                    int oldBannerCount = mCombosBannerAdapter.getItemCount();
                    mCombosBannerAdapter.setBanner(combosBanner);

                    // Applies when the banner count goes from 0 to 1. first is the smallest entry
                    // returned by mLayoutManager.findFirstVisibleItemPositions, or -1 when it returns none.
                    if (oldBannerCount == 0 && mCombosBannerAdapter.getItemCount() == 1) {
                        int[] positions = mLayoutManager.findFirstVisibleItemPositions(null);
                        int first = -1;
                        if (!UtilsCommon.isEmptyArray(positions)) {
                            int min = Integer.MAX_VALUE;
                            for (int position : positions) {
                                if (position < min) {
                                    min = position;
                                }
                            }
                            if (min != Integer.MAX_VALUE) {
                                first = min;
                            }
                        }

                        // keep the newly added banner visible when the list is near its top
                        if (first < 2) {
                            mRecyclerView.scrollToPosition(0);
                        }
                    }
                }

                // The top banner takes the loader's link. If that makes its row appear, 0 to 1,
                // and the first visible position is below 2, the list returns to the top. For
                // example, with a first position of 1 the new banner stays in view.
                FeedTopBannerAdapter adapter;
                if (topBannerAdapter != null) {
                    int oldBannerCount = topBannerAdapter.getItemCount();
                    adapter = topBannerAdapter;
                    adapter.link = topBannerModel;
                    if (oldBannerCount == 0 && topBannerAdapter.getItemCount() == 1) {
                        int[] positions = mLayoutManager.findFirstVisibleItemPositions(null);
                        int first = -1;
                        if (!UtilsCommon.isEmptyArray(positions)) {
                            int min = Integer.MAX_VALUE;
                            for (int position : positions) {
                                if (position < min) {
                                    min = position;
                                }
                            }
                            if (min != Integer.MAX_VALUE) {
                                first = min;
                            }
                        }

                        if (first < 2) {
                            mRecyclerView.scrollToPosition(0);
                        }
                    }
                }
            }

            if (mTagsContainer != null) {
                // The tags container is toggled only when its state changes. Data with valid
                // loader tags shows it, adjusts list padding and slides it in; otherwise it is
                // hidden and the padding reverts.
                boolean canAdd = feedHasData != 0 && Tags.Companion.isValid(feedLoader.tags);
                if (mTagsVisible != canAdd) {
                    mTagsVisible = canAdd;
                    applyTagsPadding(canAdd);

                    if (!UtilsCommon.isDead(this)) {
                        mTagsContainer.setVisibility(mTagsVisible ? View.VISIBLE : View.GONE);
                    }

                    if (mTagsVisible) {
                        setTagsVisibleAnimated(true);
                    }
                }
            }
        }
    }

    public boolean shouldAutoLoad() {
        // BEST, TRENDING and RECENT load only when they are the parent's current page. Every other
        // type, and any fragment outside a CompositionFragment except those three, loads right
        // away.
        boolean isUtilityTab = mFeedType == FeedType.BEST
                ||
                mFeedType == FeedType.TRENDING
                ||
                mFeedType == FeedType.RECENT;

        return !isUtilityTab || isSelectedInComposition();
    }

    public void refreshFeed() {
        // Resets view scheduling, clips, the load state and the error views. An existing
        // FeedLoader reloads from scratch because retryLoad is false and changed ids are cleared;
        // without one a new load starts. The child TagsListFragment, if present, refreshes too.
        if (UtilsCommon.isDead(this)) return;

        mViewsCheckScheduled = false;
        if (mComboClipAnimator != null) mComboClipAnimator.releaseAll();
        mHasLoaded = null;
        mProblemView.setVisibility(View.GONE);
        mHighLoadContainer.setVisibility(View.GONE);

        Loader loader = LoaderManager.getInstance(this).getLoader(0);
        if (loader instanceof FeedLoader) {
            mRefreshLayout.setRefreshing(true);

            FeedLoader feedLoader = (FeedLoader) loader;

            feedLoader.retryLoad = false;
            feedLoader.changedDocIds.clear();
            feedLoader.onContentChanged();

        } else {
            loadFeed();
        }
        Fragment fragment = getChildFragmentManager().findFragmentByTag(TagsListFragment.TAG);
        if (fragment instanceof TagsListFragment) {
            ((TagsListFragment) fragment).refresh();
        }
    }

    public void applyTagsPadding(boolean visible) {
        // The top padding is the tags height when tags show, and the cell padding when they do
        // not. For example, a 120 px strip gives 120, and hidden tags give 8 with 8 px padding.
        // The spinner start is shifted by the same amount so it appears below the strip.
        Resources res = getResources();
        int offset = (visible ? res.getDimensionPixelOffset(R.dimen.tags_list_height) : 0)
                + (visible ? 0 : res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding));
        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), offset, mRecyclerView.getPaddingRight(), mRecyclerView.getPaddingBottom());

        mRefreshLayout.setProgressViewOffset(false, mRefreshStartOffset + offset, mRefreshLayout.getProgressViewEndOffset());
    }

    public void setFeedMode(FeedMode feedMode) {
        // The same mode does nothing. A new mode hides the empty view and rewrites its text, then
        // destroys loader 0 so createLoader sends the new mode on reload.
        if (feedMode == mFeedMode) return;

        mFeedMode = feedMode;
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
        updateEmptyView();
        LoaderManager.getInstance(this).destroyLoader(0);
        mLoader = null;
        loadFeed();
    }

    public void maybeSendViews() {
        // Schedules one clip update 1 s later when the page is visible, an image has loaded, an
        // animator exists and nothing is pending. Unselect, stop and refresh clear the pending
        // flag, and idle scrolling sets it.
        if (mComboClipAnimator != null && mVisibleToUser && mHasContentViews && !mViewsCheckScheduled && !UtilsCommon.isDead(this)) {
            ensureCompositionNotified();
            mViewsCheckScheduled = true;
            mHandler.postDelayed(mUpdateClipsRunnable, 1000L);
        }
    }

    /**
     * Parcelled as its ordinal, so the order of ALL and EXCLUSIVE must stay fixed for saved state.
     * create returns null for an out-of-range index, while CREATOR indexes values() directly.
     */
    public enum FeedMode implements Parcelable {
        ALL, EXCLUSIVE;

        public static final String TAG = UtilsCommon.getTag(FeedMode.class.getSimpleName());
        public static final String EXTRA = TAG;

        public static FeedMode create(int i) {
            return i >= 0 && i < values().length ? values()[i] : null;
        }

        @Override
        public String toString() {
            // Lowercase names: "all" for ALL and "exclusive" for EXCLUSIVE.
            return this == ALL ? "all" : "exclusive";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        public static final Parcelable.ClassLoaderCreator<FeedMode> CREATOR = new Parcelable.ClassLoaderCreator<FeedMode>() {
            @Override
            public FeedMode createFromParcel(Parcel source) {
                return FeedMode.values()[source.readInt()];
            }

            @Override
            public FeedMode createFromParcel(Parcel source, ClassLoader loader) {
                return FeedMode.values()[source.readInt()];
            }

            @Override
            public FeedMode[] newArray(int size) {
                return new FeedMode[size];
            }
        };
    }

    /**
     * Stored in bundles as its ordinal under "feed_type", so reordering or inserting constants
     * changes which type old arguments restore.
     */
    public enum FeedType {
        BEST,
        RECENT,
        ME,
        USER,
        TRENDING,
        SERVER,
        TEASER,
        CHILDREN,
        HASHTAG_URL,
        HASHTAG_BEST,
        HASHTAG_RECENT,
        SIMILAR,
        COLLECTION,
        TAB,
        EFFECT,
        CATEGORY;

        public static final String EXTRA = "feed_type";

        public static FeedType create(int value) {
            // An out-of-range value falls back to BEST. restoreState passes 0 when the bundle or
            // key is missing, which also gives BEST.
            return value >= 0 && value < values().length ? values()[value] : BEST;
        }

        public static FeedType parse(String string) {
            // Matches the toString names, not the constant names. For example, "tag_top" gives
            // HASHTAG_BEST, while "HASHTAG_BEST", an unknown string or an empty string gives null.
            if (TextUtils.isEmpty(string)) return null;

            for (int i = 0; i < FeedType.values().length; i++) {
                FeedType feedType = FeedType.values()[i];
                if (string.equals(feedType.toString())) {
                    return feedType;
                }
            }
            return null;
        }

        public static FeedType restoreState(@Nullable Bundle savedInstanceState) {
            return FeedType.create(
                    savedInstanceState != null ? savedInstanceState.getInt(EXTRA, 0) : 0);
        }

        /**
         * Gives each type its own id, which is passed to TypedContentAdapter when the content
         * adapter is created.
         */
        public int getAdapterId() {
            switch (this) {
                case ME:
                    return 346003;
                case USER:
                    return 346004;
                case CHILDREN:
                    return 346005;
                case HASHTAG_RECENT:
                    return 346016;
                case HASHTAG_BEST:
                    return 346015;
                case HASHTAG_URL:
                    return 346017;
                case BEST:
                    return 346001;
                case RECENT:
                    return 346002;
                case COLLECTION:
                    return 346011;
                case TAB:
                    return 346012;
                case CATEGORY:
                    return 346014;
                case EFFECT:
                    return 346013;
                case TRENDING:
                    return 346006;
                case SERVER:
                    return 346007;
                case TEASER:
                    return 346008;
                case SIMILAR:
                    return 346010;
                default:
                    return 346100;
            }
        }

        public void saveState(@NonNull Bundle outState) {
            outState.putInt(EXTRA, ordinal());
        }

        @Override
        public String toString() {
            // These names feed analytics, CompositionModel, the grouped adapter's tag and parse.
            // Most are lowercase constant names, but the hashtag types map to "tag_url", "tag_top"
            // and "tag_recent", and ME maps to "my".
            switch (this) {
                case HASHTAG_URL:
                    return "tag_url";
                case HASHTAG_BEST:
                    return "tag_top";
                case HASHTAG_RECENT:
                    return "tag_recent";
                case BEST:
                    return "best";
                case RECENT:
                    return "recent";
                case ME:
                    return "my";
                case USER:
                    return "user";
                case CHILDREN:
                    return "children";
                case COLLECTION:
                    return "collection";
                case TAB:
                    return "tab";
                case CATEGORY:
                    return "category";
                case EFFECT:
                    return "effect";
                case TRENDING:
                    return "trending";
                case SERVER:
                    return "server";
                case TEASER:
                    return "teaser";
                case SIMILAR:
                    return "similar";
                default:
                    return "recent";
            }
        }
    }

}
