/*
 * Shows one feed of typed content (templates, categories, links, composition docs and ad cells) as
 * a RecyclerView grid inside a toolbar host. onViewCreated reads content_type, content_id and
 * legacy_id from the arguments, then picks a staggered or full-span grid, its spacing and the ad
 * cell layout. It builds the TypedContentAdapter and then calls the abstract onContentLoaded.
 * Items reach the grid through setContent, which moves or drops ad-scroll rows for full-span grids
 * before handing the list to the adapter. Taps go through itemClickListener, which routes each
 * kind of item to its own screen or action. Content views are batched in contentViewsCollector and
 * sent out through sendBuffer.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.portrait.CategoryActivityPortrait;
import com.norvenia.photolab.adapters.Enabled;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.controls.recycler.EmptyRecyclerView;
import com.norvenia.photolab.controls.recycler.FixStaggeredGridLayoutManager;
import com.norvenia.photolab.controls.recycler.FullSpanGridLayoutManager;
import com.norvenia.photolab.controls.recycler.FullSpanGridSpacingItemDecoration;
import com.norvenia.photolab.controls.recycler.FullSpanProportionalGridSpacingItemDecoration;
import com.norvenia.photolab.models.AdScrollModel;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Feeds;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.ContentViewsCollector;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.CommonHelpers;

public abstract class AbsContentListFragment
        extends ToolbarFragment
        implements MainTabsFragment.OnPageSelectedListener, TypedContentAdapter.OnBindedCallback, ContentViewsCollector.SendResolver {


    public static final String TAG = UtilsCommon.getTag("AbsContentListFragment");

    /**
     * Filled from the arguments in onViewCreated. The type codes handled here (2200000, 2300000,
     * 2400000, 2500000) select the grid style, ad refresh on resume and the analytics source of a
     * tap.
     */
    public int contentType;
    public int contentId;
    public String legacyId;

    public EmptyRecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;
    public TypedContentAdapter adapter;
    /**
     * Consulted on every item tap; a tap is dropped whenever isAllowed returns false.
     */
    public final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();
    /**
     * This fragment is passed in as the SendResolver, so buffered views arrive at sendBuffer;
     * onPause flushes it.
     */
    public final ContentViewsCollector<Integer, String> contentViewsCollector =
            new ContentViewsCollector<>("effects_collector", this, true);

    @Override
    public final void onPageUnselected() {
    }

    /**
     * Only inflates the layout; onViewCreated does all setup and needs R.id.recyclerView in this
     * layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.templ_list, container, false);

        return root;
    }

    /**
     * Assumes onViewCreated has run, since recyclerView is read without a null check.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // makes sure the shared fetcher exists
        AdCellFetcher.getInstance(getContext());
        EmptyRecyclerView recyclerView = this.recyclerView;
        int childCount = recyclerView.getChildCount();
        // Only currently attached children are cleared here; holders recycled earlier were already
        // cleared by the RecyclerListener added in onViewCreated.
        for (int i = 0; i < childCount; i++) {
            AdCellFetcher.clearAdViews(recyclerView.getChildViewHolder(recyclerView.getChildAt(i)));
        }

        if (adapter != null) {
            AdCellFetcher adapterFetcher = adapter.adFetcher;
            if (adapterFetcher != null) {
                adapterFetcher.listeners.remove(adapter);
            }

            // The adapter is detached before its items are reset with setItems(0f, null), the same
            // reset setContent uses for a null list.
            this.recyclerView.setAdapter(null);
            adapter.setItems(0f, null);
        }
    }

    @Override
    public final void onPause() {
        FragmentActivity activity = getActivity();
        // Flushes unless the host is a MainActivity whose content is not visible. This runs before
        // super.onPause.
        if (activity != null && (!(activity instanceof MainActivity) || ((MainActivity) activity).isContentVisible())) {
            contentViewsCollector.flush();
        }
        super.onPause();
    }

    /**
     * Receives buffers from contentViewsCollector. The group is "recommended" only when legacyId
     * equals that string, otherwise "categories". contentId is sent as text, so 12 becomes "12".
     */
    @Override
    public final void sendBuffer(StringBuilder buffer) {
        Context context = getContext();
        String groupId = ("recommended".equals(legacyId)) ? "recommended" : "categories";
        String category = Integer.toString(contentId);
        AnalyticsEvent.logEffectViews(context, groupId, category, buffer);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Only type 2300000 grids reload their ad cells on every resume.
        if (contentType == 2300000) {
            refreshAdCells();
        }
    }

    /**
     * Does nothing for a destroyed fragment or a paid user. Otherwise it copies the adapter's
     * fetchId into the shared fetcher's retryCount before asking the adapter to load ads. A null
     * adapter is skipped, so a call before onViewCreated has no effect.
     */
    public final void refreshAdCells() {
        if (UtilsCommon.isDestroyed(this)) return;

        if (Utils.isNotPaidUser(getContext())) {
            if (adapter != null) {
                AdCellFetcher.getInstance(adapter.context).retryCount = adapter.fetchId;
                adapter.loadAds();
            }
        }
    }

    /**
     * Called at the end of onViewCreated, once the adapter, decorations and listeners are in place
     * and before the optional forced ad refresh.
     */
    public abstract void onContentLoaded();

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be a ToolbarActivity or this cast throws; its recycled view pool is shared
        // with this list below.
        ToolbarActivity activity = (ToolbarActivity) requireActivity();
        Resources resources = activity.getResources();

        Bundle args = requireArguments();

        // Arguments are required; a missing int key reads as 0 and a missing legacy_id as null.
        contentType = args.getInt("content_type");
        contentId = args.getInt("content_id");
        legacyId = args.getString("legacy_id");
        boolean isMixed = args.getBoolean("is_mixed");

        recyclerView = view.findViewById(R.id.recyclerView);
        RecyclerView.ItemAnimator recyclerViewItemAnimator = recyclerView.getItemAnimator();
        // Turning off change animations makes in-place item updates rebind without a cross-fade.
        if (recyclerViewItemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerViewItemAnimator).setSupportsChangeAnimations(false);
        }

        final boolean originalTemplateStyle = Settings.withOriginalTemplateStyle(activity);
        // With the original template style, every type except 2400000 is staggered; otherwise only
        // mixed lists or type 2300000 are. For example, type 2200000, not mixed, in the new style
        // gets a full-span grid.
        final boolean staggeredGrid;
        if (originalTemplateStyle) {
            staggeredGrid = contentType != 2400000;
        } else {
            staggeredGrid = isMixed || contentType == 2300000;
        }
        // Type 2400000 always gets PORTRAIT ad cells; other types get COMBO when mixed or in the
        // original style, and SQUARE otherwise.
        final AdCellHolder.Layout adLayout = contentType == 2400000 ? AdCellHolder.Layout.PORTRAIT
                : ((isMixed || originalTemplateStyle) ? AdCellHolder.Layout.COMBO : AdCellHolder.Layout.SQUARE);

        int span = getResources().getInteger(R.integer.grid_col_num);
        layoutManager = staggeredGrid ? new FixStaggeredGridLayoutManager(span) : new FullSpanGridLayoutManager(activity, span);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());

        final RecyclerView.ItemDecoration decoration;
        final int divider;
        final int edge;
        int listHorizontalPaddings = 0;
        // Each branch sets divider and edge, because both feed the item width calculation below,
        // even where the decoration does not use them.
        if (contentType == 2400000) {
            divider = resources.getDimensionPixelSize(R.dimen.group_grid_divider);
            edge = resources.getDimensionPixelSize(R.dimen.group_grid_edge);
            // The list padding covers the part of the edge beyond one divider; edge 16 and divider
            // 8 give 8 px on each side. Padding is applied further down only when this is
            // positive.
            listHorizontalPaddings = edge - divider;
            decoration = new FullSpanGridSpacingItemDecoration(span, true, divider, edge);
        } else if (staggeredGrid) {
            divider = resources.getDimensionPixelSize(R.dimen.effect_grid_divider);
            edge = resources.getDimensionPixelSize(R.dimen.effect_grid_edge);
            // The staggered list is widened past the screen so that each cell's uniform padding p
            // lands off-screen at the outer sides. With width 1080, p 8 and n 2: itemWidth =
            // ceil(1096 / 2) = 548, so rightDelta = 548 * 2 - 1080 = 16.
            int r = getResources().getDisplayMetrics().widthPixels;
            final int p = resources.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
            int n = resources.getInteger(R.integer.mix_col_num);
            int itemWidth = (int) Math.ceil((r + 2f * p) / n);
            int rightDelta = itemWidth * n - r;

            View parent = (ViewGroup) recyclerView.getParent();
            ViewGroup.LayoutParams lp = parent.getLayoutParams();
            // Margins go on the recycler's parent when its params accept margins; otherwise the
            // recycler's own params are cast to MarginLayoutParams, which throws if they are of
            // another type.
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) lp).setMargins(-p, 0, -rightDelta, 0);
                parent.setLayoutParams(lp);
            } else {
                lp = recyclerView.getLayoutParams();
                ((ViewGroup.MarginLayoutParams) lp).setMargins(-p, 0, -rightDelta, 0);
                recyclerView.setLayoutParams(lp);
            }

            decoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Every cell gets the same padding p on all four sides, which the negative
                    // margins above offset at the screen edges.
                    outRect.set(p, p, p, p);
                }
            };
        } else {
            divider = resources.getDimensionPixelSize(R.dimen.effect_grid_divider);
            edge = resources.getDimensionPixelSize(R.dimen.effect_grid_edge);
            decoration = new FullSpanProportionalGridSpacingItemDecoration(span, divider, edge);
        }
        recyclerView.addItemDecoration(decoration);

        if (listHorizontalPaddings > 0) {
            recyclerView.setPadding(listHorizontalPaddings, 0, listHorizontalPaddings, 0);
            recyclerView.setClipToPadding(false);
        }

        // The shared fetcher is reached through the application context; its activity reference is
        // held weakly and replaced only when it points at another activity.
        final AdCellFetcher adCellFetcher = AdCellFetcher.getInstance(activity.getApplicationContext());
        if (adCellFetcher.activityRef.get() != activity) {
            adCellFetcher.activityRef = new WeakReference<>(activity);
        }

        // Width is the screen width minus both edges plus one divider, split over span columns,
        // less one divider each. With screen 1080, edge 16, divider 8 and span 2: width = 1080 -
        // 32 + 8 = 1056, so itemWidth = 528 - 8 = 520.
        float width = UtilsCommon.getScreenSize(activity).x - (edge << 1) + divider;
        float spanCount = span;

        int itemWidth = (int) (width / spanCount - divider);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        int realScreenWidth = dm.widthPixels;
        int realScreenHeight = dm.heightPixels;

        // A fixed 82 dp stands in for the top bars here; it is not measured from the window.
        int statusBarHeight = UtilsCommon.dpToPx(82);

        // With width 1080, divider 8 and span 2, itemHeight = ceil(1096 / 2) = 548. At 3x density
        // 82 dp is 246 px, so a 1920 px screen gives a ratio of 548 / 1674, about 0.327.
        int itemHeight = (int) Math.ceil((realScreenWidth + 2f * divider) / spanCount);

        float itemHeightRatioByWindow = (float) itemHeight / (float) (realScreenHeight - statusBarHeight);

        // This is a sum, not a bitwise OR. Example: 2300000 + 5 = 2300005.
        int containerId = contentType + contentId;

        // itemClickListener is a field initializer, so it is already set when onViewCreated passes
        // it here.
        adapter = new TypedContentAdapter(this, itemWidth, adCellFetcher, containerId,
                itemHeightRatioByWindow, adLayout, isMixed, null, itemClickListener);

        // Bind events from the adapter come back to this fragment through OnBindedCallback.
        adapter.bindedCallback = this;

        recyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                // Clears ad views from each holder as it is recycled, so a reused cell does not
                // show an old ad.
                AdCellFetcher.clearAdViews(holder);
            }
        });

        Bundle arguments = new Bundle();
        arguments.putInt("content_type", contentType);
        arguments.putInt("content_id", contentId);
        arguments.putString("legacy_id", legacyId);

        // The subclass runs only after the grid is fully configured, so any setContent call it
        // makes finds a non-null adapter.
        onContentLoaded();

        // When the arguments force the page as selected, ad cells are refreshed right away.
        if (CommonHelpers.isForcePageSelected(args)) {
            refreshAdCells();
        }
    }

    @Override
    public final void scrollToTop() {
        // A destroyed fragment is skipped, since recyclerView may already belong to a torn-down
        // view.
        if (UtilsCommon.isDestroyed(this)) return;

        recyclerView.smoothScrollToPosition(0);
    }


    /**
     * Returns early when the fragment is destroyed or not resumed, when starting another activity
     * is locked, when taps come too fast, when there is no adapter, or when the holder reports
     * itself disabled.
     */
    public final OnItemClickListener itemClickListener = new OnItemClickListener() {
        @SuppressLint("SwitchIntDef")
        @TargetApi(17)
        @Override
        public final void onItemClick(RecyclerView.ViewHolder holder, View view) {
            AbsContentListFragment self = AbsContentListFragment.this;
            if (UtilsCommon.isDestroyed(self) || !self.isResumed() || isLockedStartNextActivity() || !actionBlocker.isAllowed() || adapter == null
                    || (holder instanceof Enabled && !((Enabled) holder).isEnabled())) {
                return;
            }

            final int position = holder.getAdapterPosition();
            // NO_POSITION means the holder is no longer tied to a data item, such as during a
            // removal, so the tap is ignored.
            if (position == RecyclerView.NO_POSITION) return;

            final FragmentActivity activity = self.getActivity();
            // Ad cell taps only query the native_cell placement on a BaseActivity host and then
            // update the lock time.
            if (holder instanceof TypedContentAdapter.AdItemHolder || holder instanceof TypedContentAdapter.AdScrollItemHolder) {
                if (!(activity instanceof BaseActivity)) {
                    return;
                }
                ((BaseActivity) activity).isPlacementBlocked("native_cell");
                self.updateLockTime();
            } else {

                final TypedContent typedContent = adapter.getItem(position);
                if (typedContent == null) return;

                if (typedContent instanceof TemplateModel) {
                    TemplateModel t = (TemplateModel) typedContent;

                    // Only types 2200000, 2300000 and 2500000 map to a selection source; for any
                    // other type, such as 2400000, no template-selected event is logged.
                    AnalyticsEvent.TemplateSelectedFrom templateSelectedFrom = null;
                    switch (self.contentType) {
                        case 2200000:
                            templateSelectedFrom = AnalyticsEvent.TemplateSelectedFrom.Tab;
                            break;
                        case 2300000:
                            templateSelectedFrom = AnalyticsEvent.TemplateSelectedFrom.Category;
                            break;
                        case 2500000:
                            templateSelectedFrom = AnalyticsEvent.TemplateSelectedFrom.History;
                            break;
                    }

                    if (templateSelectedFrom != null) {
                        AnalyticsEvent.logTemplateSelected(activity, t.legacyId, templateSelectedFrom, self.legacyId, t.isVariants());
                    }

                    // The selection event is logged before this check, so an offline tap is still
                    // counted but only shows a toast.
                    if (!UtilsCommon.isOnline(activity)) {
                        Utils.showToast(activity, R.string.no_connection, ToastType.MESSAGE);

                        return;
                    }

                    if (t.isLockedWithGoProBanner(activity)) {
                        return;
                    }

                    // For non-paid users the shared fetcher, if one exists, refreshes expired ads
                    // before the chooser opens.
                    if (Utils.isNotPaidUser(activity)) {
                        AdCellFetcher adCellFetcher = AdCellFetcher.instance;
                        if (adCellFetcher != null) {
                            adCellFetcher.refreshExpired();
                        }
                    }

                    // A group id is passed only from type 2300000 lists; other lists pass null.
                    final Integer groupId = (self.contentType == 2300000) ? self.contentId : null;
                    Intent intent = NewPhotoChooserActivity.newLazyInitIntent(activity, t, groupId,
                            Settings.isCameraPhotoChooser(activity, t));
                    self.withExtraTheme(intent);
                    // This cast requires template items to be bound to an FxDocItemHolder and
                    // throws otherwise. pendingId takes the holder's itemId before launch, and
                    // imageCollage serves as the shared transition view.
                    TypedContentAdapter.FxDocItemHolder docItemHolder = (TypedContentAdapter.FxDocItemHolder) holder;
                    docItemHolder.pendingId = docItemHolder.itemId;
                    ContextCompat.startActivity(activity, intent,
                            Utils.makeSingleTransitionOptions(docItemHolder.imageCollage, activity));

                    self.updateLockTime();
                } else if (typedContent instanceof CategoryModel) {
                    CategoryModel c = (CategoryModel) typedContent;
                    // The selection is logged only for a non-empty legacyId, but the category
                    // screen opens either way, with the model under the "category" extra.
                    if (!TextUtils.isEmpty(c.legacyId)) {
                        AnalyticsEvent.logCategorySelected(activity, c.legacyId, AnalyticsEvent.CategorySelectedFrom.CATEGORIES);
                    }

                    self.updateLockTime();

                    Intent intent = new Intent(activity, CategoryActivityPortrait.class);
                    intent.putExtra("category", c);
                    self.startActivity(intent);
                } else if (typedContent instanceof LinkModel) {
                    // Link items act only on a BaseActivity host; elsewhere the tap does nothing.
                    if (activity instanceof BaseActivity) {
                        LinkModel linkModel = (LinkModel) typedContent;
                        linkModel.onClick((BaseActivity) activity, self);
                    }
                } else if (typedContent instanceof DocModel && holder instanceof TypedContentAdapter.FxDocItemHolder) {
                    DocModel docModel = (DocModel) typedContent;

                    CompositionAPI.Doc doc = docModel.doc;
                    String fromId = self.contentType == 2500000 ? "history" : null;
                    // The index comes from getContentIndex rather than the raw adapter position,
                    // and it is used both for the model and for analytics.
                    int index = adapter.getContentIndex(position);
                    CompositionModel templateModel = new CompositionModel(activity, doc, "mix", null, index);
                    Feeds.SpecialAction specialAction = docModel.specialAction;
                    // When a special action exists and processAction returns true, only its
                    // selected event is sent and no chooser is opened.
                    if (specialAction != null && specialAction.processAction(self.requireContext(), self.getViewLifecycleOwner(), null)) {
                        specialAction.sendSelectedEvent(activity, templateModel.getAnalyticId(), index, fromId, null);
                        return;
                    }
                    // The chooser opens only for a doc that is not marked deleted, has valid
                    // template models and sits in an enabled holder; otherwise the tap does
                    // nothing. The model is flagged outdated before launch.
                    if (!doc.markDeleted && ((TypedContentAdapter.FxDocItemHolder) holder).enabled && !doc.isInvalidTemplateModels()) {
                        templateModel.outdated = true;
                        AnalyticsEvent.logCompositionTemplateSelected(activity, templateModel.getAnalyticId(), index, fromId, null);
                        Intent intent = NewPhotoChooserActivity.newLazyInitIntent(activity, templateModel, null,
                                Settings.isCameraPhotoChooser(activity, templateModel));
                        self.withExtraTheme(intent);
                        TypedContentAdapter.FxDocItemHolder docItemHolder = (TypedContentAdapter.FxDocItemHolder) holder;
                        docItemHolder.pendingId = docItemHolder.itemId;
                        ContextCompat.startActivity(activity, intent,
                                Utils.makeSingleTransitionOptions(docItemHolder.imageCollage, activity));

                        self.updateLockTime();
                        if (Utils.isNotPaidUser(activity)) {
                            AdCellFetcher adCellFetcher = AdCellFetcher.instance;
                            if (adCellFetcher != null) {
                                adCellFetcher.refreshExpired();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Ignored for a destroyed fragment or before onViewCreated has built the adapter. A null list
     * detaches and resets the adapter, just as onDestroyView does.
     */
    public final void setContent(List<TypedContent> list) {

        if (UtilsCommon.isDestroyed(this)) return;

        if (adapter == null) {
            return;
        }
        if (list == null) {
            recyclerView.setAdapter(null);
            adapter.setItems(0f, null);
            return;
        }
        try {

            float onePosRatio = 0f;

            // Only full-span grids rearrange ad-scroll rows; staggered grids receive the list
            // unchanged.
            if (layoutManager instanceof FullSpanGridLayoutManager) {
                FullSpanGridLayoutManager fullSpanGridLayoutManager = ((FullSpanGridLayoutManager) layoutManager);

                List<Integer> AdPositions = null;
                for (int i = 0; i < list.size(); i++) {
                    TypedContent typedContent = list.get(i);
                    if (typedContent instanceof AdScrollModel) {
                        if (AdPositions == null) AdPositions = new ArrayList<>();
                        AdPositions.add(i);
                    }
                }

                // Full spans are cleared on every call, so marks from a previous list never carry
                // over.
                fullSpanGridLayoutManager.clearFullSpans();

                if (!UtilsCommon.isEmpty(AdPositions)) {

                    // Works on a copy so the caller's list is left untouched.
                    list = new ArrayList<>(list);

                    int span = fullSpanGridLayoutManager.getSpanCount();
                    // With more than two columns, ad-scroll rows are removed from the highest
                    // index down, so indices still to be removed stay valid.
                    if (span > 2) {
                        for (int i = AdPositions.size() - 1; i >= 0; i--) {
                            list.remove(AdPositions.get(i).intValue());
                        }
                    } else {
                        // moves each ad to the start of its row
                        for (Integer position : AdPositions) {
                            // With span 2 and an ad at 5: 5 % 2 = 1, so the ad moves to 4 and 4 is
                            // marked full-span, while an ad at 6 stays and 6 is marked. Positions
                            // come from the scan of the original list and are visited in ascending
                            // order.
                            if (position % span != 0) {
                                list.add(position - position % span, list.remove(position.intValue()));
                            }
                            fullSpanGridLayoutManager.markFullSpan(position - position % span);
                        }
                    }
                }
            }

            // For type 2400000 the first category's preview aspect becomes the single-position
            // ratio; otherwise 0f is passed.
            if (contentType == 2400000) {
                for (TypedContent each : list) {
                    if (each instanceof CategoryModel) {
                        onePosRatio = ((CategoryModel) each).getPreviewAspect();
                        break;
                    }
                }
            }

            adapter.setItems(onePosRatio, list);

            // The adapter is attached on the first non-null list, or again after a null list
            // detached it.
            if (recyclerView.getAdapter() != adapter) {
                recyclerView.setAdapter(adapter);
            }

            Bundle args = getArguments();
            // Any type other than 2300000 counts as a custom tab; with no arguments it does not,
            // so an empty list there also closes the host.
            boolean isCustomTab = args != null && args.getInt("content_type") != 2300000;

            if (!isCustomTab && list.isEmpty()) {
                Log.w(TAG, "Load category with empty content. Go Home (back)");
                // Finishing is posted to the recycler's queue, and the fragment is checked again
                // before the activity is closed.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (UtilsCommon.isDestroyed(AbsContentListFragment.this)) return;

                        getActivity().finish();
                    }
                });
            }
        } catch (Throwable e) {
            // Any Throwable from the steps above is only logged; the id stays -1 unless the type
            // is 2300000.
            int templateGroupId = -1;
            Bundle args = getArguments();
            if (args != null && args.getInt("content_type") == 2300000) {
                templateGroupId = args.getInt("content_id", -1);
            }
            Log.i(TAG, "TemplateGroupId=" + templateGroupId, e);
        }
    }
}
