/*
 * Shows a pro composition screen as a staggered grid of three groups: a header, a "more results"
 * row and a feed of content cells, with a buy button layout handed to an item decoration.
 * onViewCreated reads the composition from the arguments and builds the adapters.
 * onActivityCreated, which runs after it, starts loader 78987, and createLoader reads the fields
 * set there to pick the feed. onSuccess fills the content group only when the composition has
 * enough children, and onFailure destroys the loader and hides the more-results row. Tapping a
 * document cell logs the selection and, outside repost-feed mode, opens the photo chooser for it.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.ProCompositionBuyButtonStickyDecoration;
import com.norvenia.photolab.adapters.ProCompositionHeaderAdapter;
import com.norvenia.photolab.adapters.ProCompositionMoreResultsAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.controls.recycler.FixStaggeredGridLayoutManager;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.loaders.RetrofitLoaderManager;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.FeedResult;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

public class ProCompositionFragment extends ToolbarFragment implements RetrofitLoader.Callback {

    public static final String TAG = UtilsCommon.getTag("ProCompositionFragment");

    public CompositionModel compositionModel;
    public TypedContentAdapter contentAdapter;
    public ProCompositionHeaderAdapter headerAdapter;
    public ProCompositionMoreResultsAdapter moreResultsAdapter;
    public GroupRecyclerViewAdapter groupAdapter;
    public boolean proComboRepostFeed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pro_composition, container, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The same loader id is destroyed in onFailure; createLoader depends on compositionModel
        // and proComboRepostFeed, which onViewCreated has already assigned by this point.
        RetrofitLoaderManager.load(LoaderManager.getInstance(this), 78987, this);
    }

    @Override
    @SuppressWarnings({"ConstantConditions", "deprecation"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be a ToolbarActivity, or this cast throws; its recycled view pool is
        // shared with the grid below.
        BaseActivity activity = (ToolbarActivity) requireActivity();
        Context context = requireContext();
        Resources resources = context.getResources();

        // The arguments are required and must hold a CompositionModel under TemplateModel.EXTRA.
        this.compositionModel = (CompositionModel) requireArguments().getParcelable(TemplateModel.EXTRA);
        // Read once per view; it chooses both the feed type in createLoader and whether a tap
        // opens the chooser.
        this.proComboRepostFeed = Settings.isProComboRepostFeed(context);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        int cardPaddingBackend = resources.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
        int column = resources.getInteger(R.integer.mix_col_num);

        // Negative margins compensate for the padding added around each cell
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(-cardPaddingBackend, 0, -cardPaddingBackend, 0);
        view.setLayoutParams(params);

        FixStaggeredGridLayoutManager layoutManager = new FixStaggeredGridLayoutManager(column);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every cell gets the same padding on all sides, so neighbours sit two paddings
                // apart while the outer edges keep one, which the negative side margins cancel.
                outRect.set(cardPaddingBackend, cardPaddingBackend, cardPaddingBackend, cardPaddingBackend);
            }
        });

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // Integer division first: a 1080 px screen with 2 columns and 8 px padding gives 540 - 8 =
        // 532 px per column.
        int columnWidth = screenWidth / column - cardPaddingBackend;
        int buyProComboContinueLayoutHeight = UtilsCommon.dpToPx(82);
        // The viewport leaves out the 82 dp buy-button area; a 532 px column over a 1754 px
        // viewport gives a ratio of about 0.30.
        int viewportHeight = screenHeight - buyProComboContinueLayoutHeight;
        float viewportAspectRatio = (float) columnWidth / viewportHeight;

        AdCellFetcher adCellFetcher = AdCellFetcher.getInstance(context);
        this.contentAdapter = new TypedContentAdapter(this, columnWidth,
                adCellFetcher, FeedFragment.FeedType.TEASER.getAdapterId(),
                viewportAspectRatio, AdCellHolder.Layout.COMBO,
                false, null, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View v) {
                if (UtilsCommon.isDead(ProCompositionFragment.this)) {
                    return;
                }

                if (groupAdapter == null) {
                    return;
                }

                // NO_POSITION comes back while the holder is being removed or a layout is pending,
                // so such taps are dropped.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Checked before any work; updateLockTime is called only just before the chooser
                // is started below.
                if (isLockedStartNextActivity()) {
                    return;
                }

                // The holder position counts rows across all three groups, so it is mapped back to
                // a content-local index, and taps on header or more-results rows are ignored.
                GroupRecyclerViewAdapter.PositionInfo positionInfo = groupAdapter.getPositionInfo(position);
                if (positionInfo == null || positionInfo.adapter != contentAdapter || positionInfo.localPosition < 0) {
                    return;
                }

                TypedContent typedContent = contentAdapter.getItem(positionInfo.localPosition);
                if (typedContent == null) {
                    return;
                }
                // Only DocModel items can open a template; any other typed content is skipped.
                if (!(typedContent instanceof DocModel)) {
                    return;
                }

                DocModel docModel = (DocModel) typedContent;
                CompositionAPI.Doc doc = docModel.doc;
                if (doc.isInvalidTemplateModels()) {
                    return;
                }

                // This local model, built from the tapped doc with source "procombo" and its
                // content-local index, shadows the fragment's compositionModel field.
                CompositionModel compositionModel = new CompositionModel(
                        context,
                        doc,
                        "procombo",
                        null,
                        positionInfo.localPosition);

                String analyticId = compositionModel.getAnalyticId();
                AnalyticsEvent.logCompositionTemplateSelected(
                        context,
                        analyticId, positionInfo.localPosition,
                        null,
                        null);

                // In repost-feed mode a tap is only logged, and nothing is opened.
                if (proComboRepostFeed) {
                    return;
                }

                updateLockTime();

                Intent intent = NewPhotoChooserActivity.newIntent(context, compositionModel);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        });

        ArrayList<GroupAdapter> adapters = new ArrayList<>(2);
        this.headerAdapter = new ProCompositionHeaderAdapter(context);
        this.moreResultsAdapter = new ProCompositionMoreResultsAdapter();
        // The order added here is the row order: header first, then the more-results row, then the
        // content cells.
        adapters.add(headerAdapter);
        adapters.add(moreResultsAdapter);
        adapters.add(contentAdapter);
        this.groupAdapter = new GroupRecyclerViewAdapter(TAG, adapters);
        recyclerView.setAdapter(groupAdapter);

        View buyButton = view.findViewById(R.id.buyProComboContinueLayout);
        view.findViewById(R.id.buyProComboContinueView)
                .setOnClickListener(new DispatchingClickListener(this, 10));
        recyclerView.addItemDecoration(new ProCompositionBuyButtonStickyDecoration(buyButton));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (groupAdapter != null) {
            groupAdapter.refreshGroups();
        }
    }

    @Override
    public RetrofitLoader<FeedResult, CompositionAPI> createLoader() {
        Context context = requireContext();
        // Repost-feed mode loads the CHILDREN feed of this composition, with its id narrowed to
        // int; otherwise it loads the TEASER feed with -1 as the id.
        return new FeedLoader(
                context,
                RestClient.getClient(context),
                proComboRepostFeed ? FeedFragment.FeedType.CHILDREN : FeedFragment.FeedType.TEASER,
                proComboRepostFeed ? (int) compositionModel.id : -1,
                -1,
                null,
                null,
                null,
                -1L,
                null,
                null);
    }

    @Override
    public void onSuccess(Object data) {
        FeedResult response = (FeedResult) data;

        // The load can finish after the fragment is gone, so results are then dropped.
        if (UtilsCommon.isDead(this)) {
            return;
        }

        int minResultsCount = Settings.getProComboListMinReposts(requireContext());
        List<TypedContent> results = response != null ? response.getList() : null;
        // Example: a minimum of 5 with amountChildren 3 hides the more-results row and leaves the
        // content empty, while amountChildren 7 with 30 results shows the row and the first 20
        // items.
        boolean lessThanMinResults = UtilsCommon.isEmpty(results) || compositionModel.amountChildren < minResultsCount;
        if (moreResultsAdapter != null) {
            moreResultsAdapter.setShowMoreResults(!lessThanMinResults);
        }

        // A non-null but empty list still passes this check, so the content group is set to no
        // items.
        if (results != null && compositionModel.amountChildren >= minResultsCount) {
            // Show at most 20 results
            List<TypedContent> items = results.size() > 20 ? results.subList(0, 20) : results;
            contentAdapter.setItems(0.0F, items);
        }
    }

    @Override
    public void onFailure(Exception e) {
        // Drops the loader that onActivityCreated registered under this id.
        LoaderManager.getInstance(this).destroyLoader(78987);

        if (moreResultsAdapter != null) {
            moreResultsAdapter.setShowMoreResults(false);
        }
    }
}
