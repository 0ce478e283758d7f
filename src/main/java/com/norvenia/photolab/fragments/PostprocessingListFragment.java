/*
 * Shows a horizontal tab strip and an effect list for postprocessing a result, keeps the chosen
 * tab and effect in step with a ResultInfo, and passes user choices on to PostprocessingActivity.
 * onViewCreated reads the template, kind and result from the arguments, builds tabs from Settings,
 * and puts an effect group, preceded by a no-effect group except for NEURO_PORTRAIT, into one
 * GroupRecyclerViewAdapter. It then starts loader 1635147001, whose onCreateLoader picks the tab
 * from the selected tab position and whose onLoadFinished submits templates to the effect group
 * and attaches the adapter. updateSelection maps the stored tab and effect positions onto the tab
 * group and the adapter; it runs after every result update and every effect-group update. Effect
 * views are buffered in a collector that is flushed on each tab switch and in onPause.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.evernote.android.state.State;
import com.google.android.material.color.MaterialColors;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.NeuroPortraitEffectGroup;
import com.norvenia.photolab.adapters.groups.PostprocessingEffectGroup;
import com.norvenia.photolab.adapters.groups.PostprocessingNoEffectGroup;
import com.norvenia.photolab.adapters.groups.PostprocessingTabGroup;
import com.norvenia.photolab.controls.LineDrawable;
import com.norvenia.photolab.controls.recycler.FilledLinearLayoutManager;
import com.norvenia.photolab.controls.recycler.ListSpacingItemDecoration;
import com.norvenia.photolab.controls.tutorial.EffectsListHint;
import com.norvenia.photolab.loaders.PostprocessingCursorLoader;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.PostprocessingTab;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.analytics.ContentViewsCollector;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

public class PostprocessingListFragment extends ToolbarFragment implements
        LoaderManager.LoaderCallbacks<List<TemplateModel>>, PostprocessingEffectGroup.OnBindedCallback, ContentViewsCollector.SendResolver {

    public static final String TAG = UtilsCommon.getTag("PostprocessingListFragment");

    /**
     * The list for a postprocessing screen: the template, the result it starts from and the kind
     * of postprocessing, read back in onViewCreated.
     */
    public static PostprocessingListFragment newInstance(TemplateModel template, ResultInfo resultInfo,
                                                         Postprocessing.Kind kind) {
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, template);
        args.putParcelable(ResultInfo.EXTRA, resultInfo);
        args.putParcelable(Postprocessing.Kind.EXTRA, kind);
        PostprocessingListFragment fragment = new PostprocessingListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Buffers effect views and hands them to sendBuffer, since this fragment is its SendResolver;
     * it is flushed before each tab switch and in onPause.
     */
    public final ContentViewsCollector<Integer, String> collector = new ContentViewsCollector<>("postprocessing_effects_collector", this, true);

    /**
     * Saved and restored by the companion $$StateSaver under each field's own name, so renaming
     * one of these fields also changes its bundle key.
     */
    @State
    protected Postprocessing.Kind mPostprocessingKind;
    @State
    protected ResultInfo mResultInfo;
    /**
     * Shared by the two global layout listeners in onViewCreated: the first one to fire only sets
     * it, and the later one asks the activity for the tutorial. Because the flag is saved, after a
     * restore it is already true, and both listeners call showTutorialIfNeeded.
     */
    @State
    protected boolean mFirstOnGlobalLayoutCalled = false;

    /**
     * When null or empty, updateSelection returns without doing anything and onCreateLoader
     * finishes the activity.
     */
    public PostprocessingTab[] tabs;
    public RecyclerView tabList;
    public RecyclerView effectList;
    public GroupRecyclerViewAdapter adapter;
    public PostprocessingEffectGroup effectGroup;
    public PostprocessingTabGroup tabGroup;

    @Override
    public void sendBuffer(StringBuilder sb) {
        final Context context = getContext();
        // EFFECTS and GIF are logged under "postprocessing"; every other kind, including a null
        // kind, is logged under "construct".
        boolean regular = (mPostprocessingKind == Postprocessing.Kind.EFFECTS) || (mPostprocessingKind == Postprocessing.Kind.GIF);
        AnalyticsEvent.logEffectViews(context, regular ? "postprocessing" : "construct", null, sb);
    }

    /**
     * Stores the new result and forces a reselect only when the effect group's pro-badge flag
     * actually flips. For example, a result leaving progress turns showProBadge from true to
     * false, so updateSelection runs with selectionForce true and the adapter clears and reapplies
     * its selection.
     */
    public void updateResultInfo(ResultInfo resultInfo) {
        mResultInfo = resultInfo;

        boolean showProBadge = resultInfo.isInProgress();
        boolean proBadgeChanged = (effectGroup != null) && (showProBadge != effectGroup.showProBadge);
        if(proBadgeChanged) {
            effectGroup.showProBadge = showProBadge;
        }

        updateSelection(proBadgeChanged);
    }

    /**
     * Returns early until mResultInfo, adapter and a non-empty tabs array all exist. Because
     * adapter is created after effectGroup, effectGroup is non-null whenever this method gets past
     * the guard.
     */
    public void updateSelection(boolean selectionForce) {
        if ((mResultInfo == null) ||
                (adapter == null)
                || UtilsCommon.isEmpty(tabs)
        ) {
            return;
        }

        // Tab sync needs tabGroup, which exists only for two or more tabs. A stored position of -1
        // selects the first tab once. Any other stored tab is applied and remembered, so the
        // effect list is scrolled at the end.
        ResultInfo.PostprocessingTabPosition tabPosition = mResultInfo.getSelectedTabPosition();
        int tabScrollPosition = -1;
        if (tabGroup != null && tabs.length > 1) {
            if (tabPosition.tabPosition == -1) {
                if (tabGroup.selectedPosition == -1) {
                    tabGroup.setSelectedPosition(0);
                }
            } else if (tabGroup.selectedPosition != tabPosition.tabPosition) {
                tabGroup.setSelectedPosition(tabPosition.tabPosition);
                tabScrollPosition = tabPosition.tabPosition;
            }
        }

        // The do/while(false) block is a scope that each failed lookup breaks out of, leaving
        // postionToSelect at -1, which means nothing is selected. An effectPosition of 0 selects
        // adapter row 0, which is the no-effect row in non-neuro lists.
        ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();
        int postionToSelect = -1;

        do {
            if (position.effectPosition == 0) {
                postionToSelect = 0;
                break;
            }

            if (position.templateModel == null) {
                break;
            }

            // The effect is found by legacy id rather than by its stored position, then turned
            // from effectGroup's local index into a global adapter position. For example, local
            // index 2 becomes 3 when the no-effect group holds one row before it.
            int index = effectGroup.findPositionByLegacyId(position.effectLegacyId);
            if (index == -1) {
                break;
            }

            GroupRecyclerViewAdapter.PositionInfo info = adapter.getPositionInfoFor(effectGroup, index);
            if (info == null) {
                break;
            }

            postionToSelect = info.position;

        } while (false);

        effectGroup.showProBadge = mResultInfo.isInProgress();

        // To force a rebind, or when the same row is already selected, the selection is first
        // cleared to -1 and then set again. When postionToSelect is itself -1, the clearing step
        // is skipped because the next line clears the selection anyway.
        if (selectionForce
                || adapter.selectedPosition == postionToSelect) {
            if (postionToSelect != -1) {
                adapter.setSelectedPosition(-1);
            }
        }

        adapter.setSelectedPosition(postionToSelect);
        // The effect list scrolls only when the tab changed: to the selected effect, or to the top
        // when none is selected.
        if (tabScrollPosition != -1) {
            effectList.scrollToPosition(postionToSelect != -1 ? postionToSelect : 0);
        }
    }

    @Override
    public Loader<List<TemplateModel>> onCreateLoader(int id, Bundle args) {
        // With no tabs the activity is finished, and an empty base Loader is returned because the
        // callback must still return a Loader.
        if (UtilsCommon.isEmpty(tabs)) {
            requireActivity().finish();
            return new Loader<>(requireContext());
        }

        PostprocessingTab tab = null;
        // The stored tab is used only if its legacy id still matches: first at the stored index,
        // then by scanning every tab. For example, a stored index 3 whose id now sits at index 1
        // resolves to tabs[1]. No match, or an empty id, resets the selection to
        // NO_GROUP_TAB_POSITION and falls back to tabs[0].
        ResultInfo.PostprocessingTabPosition position = mResultInfo.getSelectedTabPosition();
        if (position.tabPosition == -1) {
            tab = tabs[0];
        } else {
            search:
            do {
                if (!TextUtils.isEmpty(position.tabLegacyId)) {
                    if (position.tabPosition < tabs.length) {
                        tab = tabs[position.tabPosition];
                        if (tab != null && position.tabLegacyId.equals(tab.legacyId)) {
                            break;
                        }
                    }

                    for (int i = 0; i < tabs.length; i++) {
                        tab = tabs[i];
                        if (tab != null && position.tabLegacyId.equals(tab.legacyId)) {
                            break search;
                        }
                    }
                }
                tab = null;
            } while (false);

            if (tab == null) {
                mResultInfo.select(ResultInfo.PostprocessingTabPosition.NO_GROUP_TAB_POSITION);
                tab = tabs[0];
            }
        }

        // -1 is passed when the main result has no content. The same id, result type and params
        // are given to Settings.getPostprocessingTabs in onViewCreated, so the loader and the tab
        // strip agree.
        TypedContent typedContent = mResultInfo.mainProcessingResult.getContent();
        return new PostprocessingCursorLoader(getContext(),
                mPostprocessingKind,
                tab,
                typedContent != null ? (int) typedContent.id : -1,
                mResultInfo.mainProcessingResult.resultType,
                mResultInfo.mainProcessingResult.getProcessingParams());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.postprocessing_bottom_block, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mPostprocessingKind is always taken from the arguments, each time the view is created.
        Bundle args = requireArguments();
        final TemplateModel model = args.getParcelable(TemplateModel.EXTRA);
        mPostprocessingKind = args.getParcelable(Postprocessing.Kind.EXTRA);

        // mResultInfo is read from the arguments only on a fresh start; after recreation the value
        // restored from saved state is kept, along with any tab or effect chosen since.
        if (savedInstanceState == null) {
            mResultInfo = args.getParcelable(ResultInfo.EXTRA);
        }

        // The cast requires the host to be a PostprocessingActivity; any other host throws a
        // ClassCastException here.
        final PostprocessingActivity activity = (PostprocessingActivity) requireActivity();

        // Without a result there is nothing to show, so the screen closes before any list is
        // wired, and effectList stays null.
        if (mResultInfo == null) {
            activity.finish();
            return;
        }

        final RequestManager requestManager = Glide.with(this);

        TypedContent typedContent = mResultInfo.mainProcessingResult.getContent();
        // The tabs depend on the kind and on the main result. A null array or a single tab hides
        // the tab strip below and leaves tabGroup null.
        tabs = Settings.getPostprocessingTabs(activity,
                mPostprocessingKind,
                typedContent != null ? (int) typedContent.id : -1,
                mResultInfo.mainProcessingResult.resultType,
                mResultInfo.mainProcessingResult.getProcessingParams());

        tabList = view.findViewById(R.id.tab_list);

        tabList.setBackground(new LineDrawable(MaterialColors.getColor(tabList, R.attr.colorSurfaceVariant)));
        tabList.setLayoutManager(new FilledLinearLayoutManager(activity));
        tabList.setRecycledViewPool(activity.getRecycledViewPool());

        if (tabs != null && tabs.length > 1) {

            // A missing tab selection (-1) is pinned to the first tab, so the tab group and the
            // loader start from a concrete index and legacy id.
            if (mResultInfo.getSelectedTabPosition().tabPosition == -1) {
                mResultInfo.select(new ResultInfo.PostprocessingTabPosition(0, tabs[0].legacyId));
            }

            typedContent = mResultInfo.mainProcessingResult.getContent();
            // Each tap flushes the collector and sends an analytics event. Constructor kinds log
            // only the tab id and position; other kinds also log the sanitized template id, the
            // kind and a COMBO or FX source type. The new tab is then stored and the loader
            // restarted.
            tabGroup = new PostprocessingTabGroup(this, tabs, new OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder vh, View view) {
                    if (UtilsCommon.isFragmentDead(PostprocessingListFragment.this)
                            || mResultInfo == null
                            || tabGroup == null) {
                        return;
                    }

                    int position = vh.getAdapterPosition();
                    // Tapping the current tab is ignored so the loader is not restarted.
                    if (position == RecyclerView.NO_POSITION || position == mResultInfo.getSelectedTabPosition().tabPosition) {
                        return;
                    }

                    // Flushed before the tab changes, so views buffered so far are sent before the
                    // list switches to another tab.
                    collector.flush();

                    PostprocessingTab tab = tabGroup.getItem(position);
                    if (tab == null) {
                        return;
                    }

                    Context context = getContext();
                    String templateLegacyId = model.getProcessingLegacyId();
                    String tabLegacyId = tab.legacyId;
                    Postprocessing.Kind kind = mPostprocessingKind;

                    final AnalyticsEvent.PostprocessingSourceType sourceType;
                    if (model instanceof CompositionModel) {
                        sourceType = AnalyticsEvent.PostprocessingSourceType.COMBO;
                    } else {
                        sourceType = AnalyticsEvent.PostprocessingSourceType.FX;
                    }

                    if (kind == Postprocessing.Kind.CONSTRUCTOR_ALL
                            || kind == Postprocessing.Kind.CONSTRUCTOR_EFFECTS
                    ) {
                        VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
                        EventParams.Builder builder = EventParams.newBuilder();
                        builder.putString("tabLegacyId", tabLegacyId);
                        builder.putInt(position, "tabPosition");
                        manager.sendEvent("construct_tab_selected", builder.build(), false);
                    } else {
                        VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
                        EventParams.Builder builder = EventParams.newBuilder();
                        builder.putString("templateLegacyId", AnalyticsEvent.sanitizeLegacyId(templateLegacyId));
                        builder.putString("tabLegacyId", AnalyticsEvent.sanitizeLegacyId(tabLegacyId));
                        builder.putInt(position, "tabPosition");
                        builder.putString("postprocessingKind", kind.getAnalyticName());
                        builder.putString("type", sourceType.value);
                        manager.sendEvent("postprocessing_filter_tab_selected", builder.build(), false);
                    }

                    // The tab must be stored before restartLoader, because onCreateLoader reads
                    // the selected tab from mResultInfo to build the new loader.
                    mResultInfo.select(new ResultInfo.PostprocessingTabPosition(position, tab.legacyId));

                    LoaderManager.getInstance(PostprocessingListFragment.this).restartLoader(1635147001, null, PostprocessingListFragment.this);
                }
            }, typedContent != null ? (int) typedContent.id : -1, mResultInfo.mainProcessingResult.resultType);
            tabList.setAdapter(tabGroup);

            // Posted to the view's queue so it runs after this setup pass. The bounds check keeps
            // the scroll inside the tab group's item count.
            tabList.post(new Runnable() {
                @Override
                public void run() {
                    if (UtilsCommon.isFragmentDead(PostprocessingListFragment.this)) {
                        return;
                    }
                    int selectedPos = mResultInfo.getSelectedTabPosition().tabPosition;
                    if (selectedPos >= 0 && tabGroup.getItemCount() > selectedPos) {
                        tabList.scrollToPosition(selectedPos);
                    }
                }
            });
        } else {
            // With one tab or none, the strip is hidden and tabGroup stays null; updateSelection
            // and onCreateLoader both handle that case.
            tabList.setVisibility(View.GONE);
        }

        effectList = view.findViewById(android.R.id.list);

        effectList.addItemDecoration(new ListSpacingItemDecoration(
                activity.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_list_divider)));

        // A single listener serves the effect rows: a tap selects an effect through the activity,
        // a long press opens a preview popup, and lifting the finger closes it. popupWindow holds
        // the one open popup, so another long press is refused while it shows.
        PostprocessingEffectGroup.OnItemLongClickListener longPressListener = new PostprocessingEffectGroup.OnItemLongClickListener() {
            private PopupWindow popupWindow;

            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, View icon) {
                if (UtilsCommon.isFragmentDead(PostprocessingListFragment.this)
                        || mResultInfo == null) {
                    return;
                }

                int position = vh.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;

                // vh gives a global adapter position. positionInfo maps it to its group and local
                // index, and taps on rows outside effectGroup are ignored.
                GroupRecyclerViewAdapter.PositionInfo positionInfo = PostprocessingListFragment.this.adapter.getPositionInfo(position);

                if (positionInfo == null || positionInfo.adapter != effectGroup) {
                    return;
                }

                position = positionInfo.localPosition;

                TemplateModel templateModel = effectGroup.getTemplate(position);
                if (templateModel == null) {
                    return;
                }
                // Compares global adapter positions. Tapping the already selected effect does
                // nothing, unless it is a multi-template and no processing is in progress. In that
                // case, if the last result step has the same legacy id, the multi-photo chooser
                // reopens with that step's photos.
                boolean selected = PostprocessingListFragment.this.adapter.selectedPosition == vh.getAdapterPosition();

                //noinspection ConstantConditions
                CompositionStep composition = selected && templateModel.isMultiTemplate() && !mResultInfo.isInProgress()
                        ? mResultInfo.getLastResultEvent().getContent()
                        : null;
                boolean lastMulti = composition != null
                        && TextUtils.equals(templateModel.legacyId, composition.legacyId);

                if (selected && !lastMulti) {
                    return;
                }

                FragmentActivity activity = getActivity();
                if (!(activity instanceof PostprocessingActivity)) {
                    return;
                }

                ResultInfo.PostprocessingTabPosition tabPosition = mResultInfo.getSelectedTabPosition();
                // effectPosition is the global adapter position. For NEURO_PORTRAIT, which has no
                // no-effect row, it is shifted by one: the first neuro effect at adapter position
                // 0 is stored as 1, keeping it apart from effectPosition 0, which updateSelection
                // maps to row 0.
                int effectPosition = positionInfo.position;

                boolean neuro = mPostprocessingKind == Postprocessing.Kind.NEURO_PORTRAIT;
                if (neuro) {
                    effectPosition++;
                }

                ResultInfo.PostprocessingPosition pos = new ResultInfo.PostprocessingPosition(
                        tabPosition.tabPosition,
                        tabPosition.tabLegacyId,
                        effectPosition,
                        templateModel.legacyId,
                        templateModel
                );

                // When lastMulti is true, composition is non-null, so its contents can be copied
                // into the array given to the chooser.
                if (lastMulti) {
                    //noinspection ConstantConditions
                    CropNRotateModel[] photos = composition.contents.toArray(new CropNRotateModel[composition.contents.size()]);
                    ((PostprocessingActivity) activity).openMultiPhotoChooser(pos, photos, true,
                            ((PostprocessingEffectGroup.ItemHolder) vh).icon);
                } else {
                    ((PostprocessingActivity) activity).selectPostEffect(pos, false, ((PostprocessingEffectGroup.ItemHolder) vh).icon);
                }
            }

            @Override
            public boolean onItemLongPress(PostprocessingEffectGroup.ItemHolder vh, View icon) {
                // The popup is refused while one is already open, for neuro portraits, and for
                // templates that lack either an original or a result URL.
                if (UtilsCommon.isFragmentDead(PostprocessingListFragment.this)
                        || popupWindow != null
                        || adapter == null
                        || effectGroup == null) {
                    return false;
                }

                if (mPostprocessingKind == Postprocessing.Kind.NEURO_PORTRAIT) {
                    return false;
                }

                FragmentActivity activity = getActivity();
                if (!(activity instanceof PostprocessingActivity)) {
                    return false;
                }

                int position = vh.getAdapterPosition();
                GroupRecyclerViewAdapter.PositionInfo positionInfo = adapter.getPositionInfo(position);
                if (positionInfo == null) {
                    return false;
                }

                TemplateModel templateModel = effectGroup.getTemplate(positionInfo.localPosition);
                if (templateModel == null || TextUtils.isEmpty(templateModel.originalUrl) || TextUtils.isEmpty(templateModel.resultUrl)
                ) {
                    return false;
                }

                View contentParent = ((PostprocessingActivity) activity).findViewById(R.id.base_content_parent);
                if (contentParent == null) {
                    return false;
                }

                // The popup spans base_content_parent: it takes that view's height and is anchored
                // to its bottom, and the hint receives that view's top y in the window. Returning
                // true consumes the long press.
                int[] location = new int[2];
                contentParent.getLocationInWindow(location);
                EffectsListHint effectsListHint = new EffectsListHint(icon.getContext(), requestManager, icon, templateModel, location[1]);
                PopupWindow window = new PopupWindow(effectsListHint, ViewGroup.LayoutParams.MATCH_PARENT, contentParent.getHeight(), true);
                window.setBackgroundDrawable(new ColorDrawable(0x66000000));
                window.setAnimationStyle(R.style.fade_animation);
                window.showAtLocation(contentParent, Gravity.BOTTOM, 0, 0);
                this.popupWindow = window;
                // Clearing the field on any dismissal lets the next long press open a new popup.
                window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popupWindow = null;
                    }
                });
                return true;
            }

            @Override
            public void onTouchReleased(View icon) {
                // Nothing happens while the icon is still pressed; once it is released, the
                // preview closes.
                if (UtilsCommon.isPressed(icon)) return;
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        };

        // Group order sets adapter positions. For non-neuro kinds the no-effect group is added
        // first, so its row is position 0; NEURO_PORTRAIT lists only effectGroup.
        ArrayList<GroupAdapter> groups = new ArrayList<>(2);
        if (mPostprocessingKind == Postprocessing.Kind.NEURO_PORTRAIT) {
            effectGroup = new NeuroPortraitEffectGroup(this, activity.getPostprocessingResultKeys(), longPressListener);
        } else {
            groups.add(new PostprocessingNoEffectGroup(this, mResultInfo.mainProcessingResult.resultUri, mResultInfo.mainProcessingResult.trackingInfo, new PostprocessingEffectGroup.OnItemLongClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder vh, View v) {
                    if (UtilsCommon.isFragmentDead(PostprocessingListFragment.this)
                            || PostprocessingListFragment.this.adapter == null
                            || mResultInfo == null) {
                        return;
                    }

                    // A tap on the no-effect row that is not already selected goes to the
                    // activity's selectTabPosition with the current effect position. Long press is
                    // disabled for this row.
                    int position = vh.getAdapterPosition();
                    if (PostprocessingListFragment.this.adapter.selectedPosition != position) {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof PostprocessingActivity) {
                            ((PostprocessingActivity) activity).selectTabPosition(mResultInfo.getSelectedEffectPosition());
                        }
                    }
                }

                @Override
                public boolean onItemLongPress(PostprocessingEffectGroup.ItemHolder vh, View binding) {
                    return false;
                }

                @Override
                public void onTouchReleased(View icon) {
                }
            }, new PostprocessingNoEffectGroup.OnException() {
                @Override
                public void onException(Exception e) {
                    // Errors from the no-effect group are passed to the activity together with the
                    // result URI; they are dropped once the fragment is dead.
                    if (UtilsCommon.isFragmentDead(PostprocessingListFragment.this)
                            || mResultInfo == null) {
                        return;
                    }
                    FragmentActivity activity = getActivity();
                    if (activity instanceof PostprocessingActivity) {
                        ((PostprocessingActivity) activity).onResultUriError(mResultInfo.mainProcessingResult.resultUri, e);
                    }
                }
            }));
            effectGroup = new PostprocessingEffectGroup(this, activity.getPostprocessingResultKeys(), longPressListener);
            // Runs after the effect group's data changes. If the stored effect is still found by
            // legacy id, its template is looked up again by equality. For example, with one
            // no-effect row, a template stored at position 4 but now at local index 1 lands at
            // global position 2, and the activity is told to select position 2. If it is not
            // found, the selection is cleared. updateSelection runs in either case.
            effectGroup.onUpdated = new Runnable() {
                @Override
                public void run() {
                    ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();

                    int index = effectGroup.findPositionByLegacyId(position.effectLegacyId);
                    GroupRecyclerViewAdapter.PositionInfo info = index == -1
                            ? null
                            : adapter.getPositionInfoFor(effectGroup, index);

                    if (info != null) {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof PostprocessingActivity) {
                            PostprocessingActivity postActivity = (PostprocessingActivity) activity;
                            search:
                            do {
                                if (position.effectPosition == 0) {
                                    index = -1;
                                    break;
                                }

                                if (position.templateModel != null && effectGroup.templates != null) {
                                    index = 0;

                                    // index counts templates in order until one equals the stored
                                    // template. The labeled break keeps that index; running out of
                                    // templates resets it to -1.
                                    for (TypedContent typedContent : effectGroup.templates) {
                                        if (position.templateModel.equals(typedContent)) {
                                            break search;
                                        }
                                        index++;
                                    }
                                }
                                index = -1;
                            } while (false);

                            if (index != -1) {
                                info = adapter.getPositionInfoFor(effectGroup, index);
                                int postionToSelect = info == null ? -1 : info.position;
                                if (postionToSelect != -1 && postionToSelect != position.effectPosition) {
                                    // Landing on row 0 outside NEURO_PORTRAIT means the no-effect
                                    // row, so the activity takes the no-effect path instead of
                                    // selecting an effect.
                                    if (postionToSelect == 0 && mPostprocessingKind != Postprocessing.Kind.NEURO_PORTRAIT) {
                                        postActivity.selectTabPosition(mResultInfo != null
                                                ? mResultInfo.getSelectedEffectPosition()
                                                : ResultInfo.PostprocessingTabPosition.NO_GROUP_TAB_POSITION
                                        );
                                    } else {
                                        postActivity.selectPostEffect(
                                                new ResultInfo.PostprocessingPosition(
                                                        position.tabPosition,
                                                        position.tabLegacyId,
                                                        postionToSelect,
                                                        position.templateModel.legacyId,
                                                        position.templateModel
                                                ), false, null);
                                    }
                                }
                            }
                        }
                    } else {
                        // The stored effect is no longer in the group, so nothing stays
                        // highlighted.
                        adapter.setSelectedPosition(-1);
                    }
                    updateSelection(false);
                }
            };
        }

        effectGroup.bindedCallback = this;
        groups.add(effectGroup);

        adapter = new GroupRecyclerViewAdapter(TAG, groups);
        adapter.selectionChanged = true;

        // Applies the first selection as soon as the adapter exists. The effect list receives the
        // adapter only in onLoadFinished.
        updateResultInfo(mResultInfo);

        // initLoader reuses an existing loader with this id after recreation. Tab taps restart the
        // same id, and onLoadFinished ignores any other id.
        LoaderManager.getInstance(this).initLoader(1635147001, null, this);

        ViewTreeObserver viewTreeObserver = effectList.getViewTreeObserver();
        if (viewTreeObserver != null) {
            // A one-shot listener on the effect list, paired with the tab-list listener below
            // through mFirstOnGlobalLayoutCalled; it removes itself after its first call.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (UtilsCommon.isFragmentDead(PostprocessingListFragment.this)) {
                        return;
                    }

                    if (!mFirstOnGlobalLayoutCalled) {
                        mFirstOnGlobalLayoutCalled = true;
                    } else {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof PostprocessingActivity) {
                            ((PostprocessingActivity) activity).showTutorialIfNeeded();
                        }
                    }
                    CompatibilityHelper.removeLayoutListener(effectList, viewTreeObserver, this);
                }
            });
        }

        ViewTreeObserver viewTreeObserver1 = tabList.getViewTreeObserver();
        if (viewTreeObserver1 != null) {
            // Mirrors the effect-list listener, so the tutorial is requested on the second layout
            // callback of either list.
            viewTreeObserver1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (UtilsCommon.isFragmentDead(PostprocessingListFragment.this)) {
                        return;
                    }

                    if (!mFirstOnGlobalLayoutCalled) {
                        mFirstOnGlobalLayoutCalled = true;
                    } else {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof PostprocessingActivity) {
                            ((PostprocessingActivity) activity).showTutorialIfNeeded();
                        }
                    }
                    CompatibilityHelper.removeLayoutListener(tabList, viewTreeObserver1, this);
                }
            });
        }
    }

    @Override
    public void onLoadFinished(Loader<List<TemplateModel>> loader, List<TemplateModel> data) {
        if (UtilsCommon.isFragmentDead(this)) {
            return;
        }

        // Results from other loader ids, null data or a missing result are dropped without
        // touching the list.
        if (loader.getId() != 1635147001
                || data == null
                || mResultInfo == null) {
            return;
        }

        //noinspection unchecked
        effectGroup.diffSetter.submit(data);

        // The adapter is attached on the first delivery, or again after onLoaderReset detached it,
        // so the list stays empty until templates arrive.
        if (effectList.getAdapter() != adapter) {
            effectList.setAdapter(adapter);
        }
    }

    @Override
    public void onPause() {
        // Sends the effect views buffered since the last flush each time the fragment pauses.
        collector.flush();
        super.onPause();
    }

    @Override
    public void onLoaderReset(Loader<List<TemplateModel>> loader) {
        // effectList is null when onViewCreated stopped before building the lists. Detaching the
        // adapter lets onLoadFinished reattach it on the next delivery.
        if (effectList != null) {
            effectList.setAdapter(null);
        }
    }

}
