/*
 * Shows a pull-to-refresh staggered grid of effect templates for the feed type and user id given
 * in the fragment arguments, loaded page by page through one loader id. onViewCreated must run
 * first: it reads the feed type and builds the refresh layout, list, layout manager and adapter
 * that every later callback uses. onActivityCreated then starts the loader, whose results come
 * back through onSuccess or onFailure. reload, the swipe gesture and the scroll listener all drive
 * that same loader, either resetting its offset to zero or setting it to the number of effects
 * already loaded, and the loading flag keeps a second page request from starting while one is
 * pending.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.broadcasts.ConnectionLiveData;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.controls.recycler.EmptyRecyclerView;
import com.norvenia.photolab.controls.recycler.FixStaggeredGridLayoutManager;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.loaders.RetrofitLoaderManager;
import com.norvenia.photolab.loaders.UserEffectsLoader;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.utils.UrlOpener;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the loader's callback, so finished requests for LOADER_EFFECTS_USER arrive in onSuccess
 * or onFailure on this fragment.
 */
public class UserEffectsFragment extends ToolbarFragment implements RetrofitLoader.Callback<List<Effect>> {

    public static final int INITIAL_OFFSET = 0;

    static {
        UtilsCommon.getTag("UserEffectsFragment");
    }

    /**
     * Every LoaderManager call in this class uses this id, so reload, onStart and the scroll
     * listener all reach the same loader instance.
     */
    private static final int LOADER_EFFECTS_USER = 32145;

    /**
     * Argument key for the user id; createLoader reads it for every feed type, while getUid uses
     * it only when the feed is not ME.
     */
    public static final String ARG_UID = "android.intent.extra.UID";

    /**
     * Throttles item taps; onItemClick checks it together with isLockedStartNextActivity before
     * opening anything.
     */
    public final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();

    public SwipeRefreshLayout refreshLayout;

    public EmptyRecyclerView recyclerView;

    public FixStaggeredGridLayoutManager layoutManager;

    public View emptyView;

    public TypedContentAdapter adapter;

    /**
     * Null until onViewCreated restores it from the arguments, so createLoader and the click
     * handlers rely on onViewCreated having run.
     */
    public Type feedType;

    /**
     * Set only by the scroll listener when it asks for the next page and cleared in onSuccess and
     * onFailure, so a fast scroll cannot request the same page twice.
     */
    public boolean loading = false;

    /**
     * A parent fragment that implements this receives the item count after each successful load.
     */
    public interface UserEffectsChangedListener {
        void onCountChanged(int count);
    }

    @Override
    public RetrofitLoader<List<Effect>, CompositionAPI> createLoader() {
        Context context = requireContext();
        return new UserEffectsLoader(context, RestClient.getClient(context),
                feedType, requireArguments().getInt(ARG_UID));
    }


    /**
     * ME takes the stored profile id and ignores the arguments; other feeds use the argument,
     * which Bundle.getInt returns as 0 when the key is absent, and -1 only when there are no
     * arguments at all.
     */
    public int getUid(Context context) {
        return feedType == Type.ME ? Profile.getUserId(context) :
                (getArguments() != null ? getArguments().getInt(ARG_UID) : -1);
    }

    /**
     * Reuses an existing loader when there is one, so its cached state survives, and creates a new
     * one only after onFailure has destroyed it or before the first load.
     */
    public void reload() {
        final Loader<?> loader = LoaderManager.getInstance(this).getLoader(LOADER_EFFECTS_USER);
        if (loader instanceof UserEffectsLoader) {
            refreshLayout.setRefreshing(true);
            UserEffectsLoader userEffectLoader = ((UserEffectsLoader) loader);
            // Resetting the offset makes the refresh return the first page instead of continuing
            // from where paging stopped.
            userEffectLoader.offset = 0;
            userEffectLoader.onContentChanged();
        } else {
            refreshLayout.setRefreshing(true);
            RetrofitLoaderManager.load(LoaderManager.getInstance(this), LOADER_EFFECTS_USER, this);
        }
    }

    /**
     * Runs after onViewCreated, so refreshLayout and feedType are already set when the first load
     * starts here.
     */
    @CallSuper
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshLayout.setRefreshing(true);
        RetrofitLoaderManager.load(LoaderManager.getInstance(this), LOADER_EFFECTS_USER, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_effects, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes this adapter from the fetcher's listener list, so the fetcher stops holding and
        // notifying an adapter whose views are gone.
        if (adapter != null && adapter.adFetcher != null) {
            adapter.adFetcher.listeners.remove(adapter);
        }
    }

    @CallSuper
    @Override
    public void onFailure(final Exception e) {
        if (UtilsCommon.isDead(this)) return;

        final Context context = requireContext();
        // Destroying the loader on failure makes the retry action and onStart take the branch that
        // builds a fresh loader instead of re-triggering the failed one.
        LoaderManager.getInstance(this).destroyLoader(LOADER_EFFECTS_USER);

        ErrorHandler.showErrorSnackbar(context, e,
                recyclerView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UtilsCommon.isDead(UserEffectsFragment.this)) return;
                        reload();
                    }
                }, true);

        // Stopping the spinner and clearing loading lets the scroll listener request pages again
        // after an error.
        refreshLayout.setRefreshing(false);
        loading = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads only when no loader exists, which after a load has started happens only once
        // onFailure has destroyed it, and only when the device is online, so returning to the
        // screen retries a failed load.
        if (LoaderManager.getInstance(this).getLoader(LOADER_EFFECTS_USER) == null && UtilsCommon.isOnline(requireContext())) {
            ErrorHandler.hideSnackbars();
            reload();
        }
    }

    @Override
    public void onSuccess(List<Effect> data) {
        if (UtilsCommon.isDead(this)) return;
        // The empty view is attached only here, so it cannot appear before the first result
        // arrives.
        recyclerView.setEmptyView(emptyView);
        Context context = requireContext();

        int isMy = feedType == Type.ME ? 1 : 0;
        int uid = getUid(context);
        int size = data.size();

        VMAnalyticManager analytic = AnalyticsWrapper.getManager(context);
        analytic.sendEvent("template_list_load",
                EventParams.newBuilder().putString("owner", isMy == 1 ? "my" : "user")
                        .putInt(uid, "user_id").putInt(size, "templates_count").params,
                false);

        List<TypedContent> items = new ArrayList<>();
        for (Effect effect : data) {
            items.add(new TemplateModel(context, effect));
        }

        adapter.setItems(0.0F, items);
        if (getParentFragment() instanceof UserEffectsChangedListener) {
            ((UserEffectsChangedListener) getParentFragment()).onCountChanged(items.size());
        }
        loading = false;
        refreshLayout.setRefreshing(false);
    }

    @CallSuper
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ToolbarActivity activity = (ToolbarActivity) requireActivity();
        final Context context = requireContext();
        Resources res = context.getResources();

        // No arguments give ME; an ordinal outside the enum's range gives COMMUNITY, as decided by
        // Type.create.
        feedType = Type.restoreState(getArguments());

        refreshLayout = view.findViewById(android.R.id.widget_frame);
        CompatibilityHelper.setSwipeColors(refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (UtilsCommon.isDead(UserEffectsFragment.this)) return;
                reload();
            }
        });

        recyclerView = view.findViewById(android.R.id.list);
        recyclerView.addOnScrollListener(scrollListener);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        emptyView = view.findViewById(R.id.empty);
        // The empty view's create button is wired only for the ME feed; for other feeds it gets no
        // click listener here.
        if (feedType == Type.ME) {
            View button = emptyView.findViewById(android.R.id.button1);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = UserEffectsFragment.this;
                    if (UtilsCommon.isDead(fragment)) return;

                    AnalyticsWrapper.getManager(fragment.getContext())
                            .sendEvent("create_template_button_tapped", EventParams.newBuilder().params, false);
                    try {
                        UrlOpener.openUrl(fragment.requireContext(), Uri.parse("https://designers.studio.example/dashboard"));
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            });
        }

        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        int dimensionPixelOffset = res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
        int mixColNum = res.getInteger(R.integer.mix_col_num);
        // Columns are sized from the screen width plus one padding on each side; with a 1080 px
        // screen, 8 px padding and 2 columns this is ceil(1096 / 2) = 548 px.
        int columnWidth = (int) Math.ceil((float) (screenWidth + 2 * dimensionPixelOffset) / mixColNum);

        // The cell ratio compares a column's width with the screen height less 82 dp and is handed
        // to the adapter for sizing cells.
        float cellRatio = (float) columnWidth / (screenHeight - UtilsCommon.dpToPx(82));

        // Expand to edges
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) refreshLayout.getLayoutParams();
        // With the numbers above the left margin is -8 px and the right margin is -(548 * 2 -
        // 1080) = -16 px, so the grid spreads past the parent edges by the item padding and the
        // rounding overflow.
        params.setMargins(-dimensionPixelOffset, 0, -(columnWidth * mixColNum - screenWidth), 0);
        refreshLayout.setLayoutParams(params);

        layoutManager = new FixStaggeredGridLayoutManager(mixColNum);
        recyclerView.setLayoutManager(layoutManager);
        // Shares the activity's view pool, so holders can be reused across lists that use that
        // same pool.
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());

        // Every item gets the same padding on all four sides, which the negative margins above
        // offset at the screen edges.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(dimensionPixelOffset, dimensionPixelOffset,
                        dimensionPixelOffset, dimensionPixelOffset);
            }
        });

        AdCellFetcher adFetcher = AdCellFetcher.getInstance(context);

        adapter = new TypedContentAdapter(this, columnWidth, adFetcher, feedType.getAdapterId(),
                cellRatio, AdCellHolder.Layout.COMBO, false, null, new OnItemClickListener() {

            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, View view) {
                // The view holder may already be detached when the tap arrives, which shows up as
                // NO_POSITION and ends the click.
                if (UtilsCommon.isDead(UserEffectsFragment.this) || adapter == null) return;
                int adapterPosition = vh.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return;
                if (!actionBlocker.isAllowed() || isLockedStartNextActivity()) return;

                FragmentActivity activity = requireActivity();
                // Ad cells never open the photo chooser; the tap is only passed to the activity's
                // placement check, and the lock time is still updated.
                if (vh instanceof TypedContentAdapter.AdItemHolder
                        || vh instanceof TypedContentAdapter.AdScrollItemHolder) {
                    if (!(activity instanceof BaseActivity)) return;
                    BaseActivity baseActivity = (BaseActivity) activity;
                    baseActivity.isPlacementBlocked("native_cell");
                    updateLockTime();
                    return;
                }
                TypedContent item = adapter.getItem(adapterPosition);
                if (item == null) return;
                if (!(item instanceof TemplateModel)) return;
                TemplateModel templateModel = (TemplateModel) item;

                // The analytics source follows the feed type, and the template selection is logged
                // before the online check, so taps made offline are logged too.
                AnalyticsEvent.TemplateSelectedFrom from = (feedType == Type.ME) ?
                        AnalyticsEvent.TemplateSelectedFrom.MyTemplate : AnalyticsEvent.TemplateSelectedFrom.UserTemplate;
                AnalyticsEvent.logTemplateSelected(activity, templateModel.legacyId,
                        from, Integer.toString(getUid(activity)), templateModel.isVariants());

                // Offline taps stop here with a toast instead of starting the chooser.
                if (!UtilsCommon.isOnline(activity)) {
                    Utils.showToast(activity, R.string.no_connection, ToastType.MESSAGE);
                    return;
                }

                Intent intent = NewPhotoChooserActivity
                        .newLazyInitIntent(activity, templateModel,
                                null, Settings.isCameraPhotoChooser(activity, templateModel));

                // Any non-ad holder that reaches this point is cast to FxDocItemHolder, and its
                // current itemId is copied into pendingId before the activity starts.
                TypedContentAdapter.FxDocItemHolder holder = (TypedContentAdapter.FxDocItemHolder) vh;
                holder.pendingId = holder.itemId;

                // The holder's collage image is the shared element of the transition into the
                // chooser.
                ContextCompat.startActivity(activity, intent,
                        Utils.makeSingleTransitionOptions(holder.imageCollage, activity));
                // Pairs with the isLockedStartNextActivity check above, so a second tap during the
                // transition is ignored.
                updateLockTime();
            }
        });
        recyclerView.setAdapter(adapter);

        ConnectionLiveData.observeConnection(context, getViewLifecycleOwner(), () -> {
            if (UtilsCommon.isDead(UserEffectsFragment.this)) return;
        });
    }

    /**
     * Requests the next page when the last item comes into view, reusing the loader and moving its
     * offset forward.
     */
    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        @Override
        public void onScrolled(RecyclerView list, int dx, int dy) {
            if (UtilsCommon.isDead(UserEffectsFragment.this)) return;

            int lastVisibleElement = -1;
            // The staggered grid reports one last-visible position per span and the largest is
            // kept; spans at 10 and 11 give 11.
            int[] lastPositions = layoutManager.findLastVisibleItemPositions(null);
            if (!UtilsCommon.isEmpty(lastPositions)) {
                int max = Integer.MIN_VALUE;
                for (int last : lastPositions) {
                    if (last > max) {
                        lastVisibleElement = max = last;
                    }
                }
                if (lastVisibleElement == Integer.MIN_VALUE) {
                    lastVisibleElement = -1;
                }
            }
            if (lastVisibleElement == -1) return;

            // Only the very last item triggers paging; with 20 items a last visible position of 19
            // loads more, while 18 does nothing.
            boolean nearTheEnd = adapter.getItemCount() > 0 && lastVisibleElement >= adapter.getItemCount() - 1;
            if (!nearTheEnd) return;
            if (UtilsCommon.isDead(UserEffectsFragment.this)) return;

            // A page is already on its way if the loading flag is set or the loader is started and
            // loaders are running; either case stops here.
            boolean hasLoader = loading;
            if (!hasLoader && !UtilsCommon.isDead(UserEffectsFragment.this)) {
                LoaderManager loaderManager = LoaderManager.getInstance(UserEffectsFragment.this);
                hasLoader = loaderManager.hasRunningLoaders() && loaderManager.getLoader(LOADER_EFFECTS_USER) != null &&
                        loaderManager.getLoader(LOADER_EFFECTS_USER).isStarted();
            }
            if (hasLoader) return;
            final Loader<?> loader = LoaderManager.getInstance(UserEffectsFragment.this)
                    .getLoader(LOADER_EFFECTS_USER);
            if (loader == null) return;
            if (loader instanceof UserEffectsLoader) {
                UserEffectsLoader userEffectsLoader = (UserEffectsLoader) loader;
                // Once the loader has flagged the last page, further scrolling issues no requests.
                if (userEffectsLoader.isLastPage) return;

                final List<Effect> effects = userEffectsLoader.getData();
                // The offset is the number of effects the loader already holds; with 20 loaded,
                // the next request starts at offset 20.
                int offset = (!UtilsCommon.isEmpty(effects)) ? effects.size() : 0;
                userEffectsLoader.offset = offset;
                userEffectsLoader.onContentChanged();
                loading = true;
                refreshLayout.setRefreshing(true);

            } else {
                // If the id is held by a loader of another class, a new load is started on the
                // same id instead.
                refreshLayout.setRefreshing(true);
                RetrofitLoaderManager.load(LoaderManager.getInstance(UserEffectsFragment.this), LOADER_EFFECTS_USER, UserEffectsFragment.this);
            }
        }
    };

    /**
     * The bundle stores the ordinal, so restoreState and saveState depend on the order of these
     * constants.
     */
    public enum Type {
        ME, USER, COMMUNITY;

        public static final String EXTRA = "feed_type";

        public static Type restoreState(Bundle args) {
            return create(args != null ? args.getInt(EXTRA, Type.ME.ordinal()) : Type.ME.ordinal());
        }

        public void saveState(Bundle args) {
            args.putInt(EXTRA, this.ordinal());
        }

        public static Type create(int type) {
            // Ordinals 0 to 2 map to their constant; any other value, such as -1 or 5, becomes
            // COMMUNITY.
            return type >= 0 && type < Type.values().length ? Type.values()[type] : Type.COMMUNITY;
        }

        /**
         * Gives the text form of each type, with COMMUNITY also used as the default case of the
         * switch.
         */
        public static String toString(Type type) {
            switch (type) {
                case ME:
                    return "my";
                case USER:
                    return "user";
                default:
                    return "community";
            }
        }

        /**
         * Each constant returns its own id, which onViewCreated passes to TypedContentAdapter for
         * the current feed.
         */
        public int getAdapterId() {
            switch (this) {
                case ME:
                    return 347001;
                case USER:
                    return 347002;
                case COMMUNITY:
                    return 347003;
                default:
                    return 347009;
            }
        }
    }

}
