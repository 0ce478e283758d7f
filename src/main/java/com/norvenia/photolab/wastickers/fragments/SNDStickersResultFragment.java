/*
 * Shows the stickers tab result as a grid: a RecyclerView whose adapter holds a header adapter
 * followed by a sticker adapter. refreshContent() does the real work, and runs from
 * onViewCreated() and again on each SNDStickersChangedEvent from the event bus. It reloads
 * SNDStickersModel and shows either the user's retained images or promo images built from the
 * parent tab's config. It then sets button visibility, the header layout, bottom padding and a
 * scroll listener, and sends one view analytics event per mode. As items bind, their comboIds go
 * into static collectors, which onPause() flushes through the send resolvers into analytics
 * events.
 */
package com.norvenia.photolab.wastickers.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.controls.recycler.FullSpanGridLayoutManager;
import com.norvenia.photolab.controls.recycler.FullSpanGridSpacingItemDecoration;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.utils.EventBusUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.analytics.ListCollector;
import com.norvenia.photolab.utils.analytics.UniqueListCollector;
import com.norvenia.photolab.wastickers.SNDShareReceiver;
import com.norvenia.photolab.wastickers.SNDStickerAdapter;
import com.norvenia.photolab.wastickers.SNDStickersChangedEvent;
import com.norvenia.photolab.wastickers.SNDStickersHeaderAdapter;
import com.norvenia.photolab.wastickers.SNDStickersModel;
import com.norvenia.photolab.wastickers.WAImage;
import com.norvenia.photolab.wastickers.config.WAConfig;
import com.norvenia.photolab.wastickers.config.WASticker;
import com.norvenia.photolab.wastickers.provider.WAWhitelistCheck;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.CallbackDispatcher2;
import unnamed.CameraPreviewHelper;
import unnamed.ListenerEventAdapter;
import unnamed.TaskDispatchRunnable2;
import unnamed.ViewClickDispatcher;

public class SNDStickersResultFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag("SNDStickersResultFragment");

    /**
     * Static, so both collectors are shared by every instance of this fragment and outlive any one
     * view. The bind callbacks below fill them, and onPause() passes them to flush().
     */
    public static final UniqueListCollector usersCollector = new UniqueListCollector();
    public static final UniqueListCollector promoCollector = new UniqueListCollector();

    public RecyclerView recyclerView;

    public FullSpanGridLayoutManager layoutManager;
    public RecyclerView.OnScrollListener scrollListener;

    /**
     * Recomputed on each refreshContent(); it needs a config that allows export, at least three
     * retained images and WhatsApp installed.
     */
    public boolean canExport;
    public View createStickersView;
    public View overlayButtonContainer;
    public TextView exportView;
    public TextView updateView;
    public View changePhotoView;

    /**
     * Registered in onViewCreated() and unregistered in onDestroyView(), so each view lifetime
     * holds exactly one registration.
     */
    public SNDShareReceiver shareReceiver;

    public SNDStickersHeaderAdapter headerAdapter;
    public SNDStickerAdapter stickerAdapter;
    public CallbackDispatcher2 itemClickListener;

    /**
     * Both flags go through the generated StateSaver. onViewCreated() clears them only when there
     * is no saved state, so a recreated fragment does not send the same view event again.
     */
    @State
    protected boolean mTrackedUsersStickersTabViews;
    @State
    protected boolean mTrackedPromoStickersTabViews;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_snd_stickers_result, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needed for handle() to receive SNDStickersChangedEvent on the main thread.
        EventBusUtils.Companion.registerFragment(this);

        // The cast throws if the host is not a ToolbarActivity. The recycled view pool comes from
        // the activity rather than being created per list.
        BaseActivity activity = (ToolbarActivity) requireActivity();
        Context context = requireContext();
        shareReceiver = new SNDShareReceiver();
        context.registerReceiver(shareReceiver, new IntentFilter("com.informe.barbify.SHARE_ACTION"));

        if (savedInstanceState == null) {
            mTrackedUsersStickersTabViews = false;
            mTrackedPromoStickersTabViews = false;
        }

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(null);

        // Five columns on tablets and three otherwise; the same count is passed to the spacing
        // decoration so gaps line up with the spans.
        int spanCount = (UtilsCommon.isTablet(context)) ? 5 : 3;

        layoutManager = new FullSpanGridLayoutManager(context, spanCount);
        int itemSpacing = UtilsCommon.dpToPx(8);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());
        // Gives 8dp spacing to every grid cell, while the override leaves the full-width header at
        // index 0 unpadded.
        recyclerView.addItemDecoration(
                new FullSpanGridSpacingItemDecoration(
                        spanCount, true,
                        itemSpacing,
                        itemSpacing
                ) {
                    // The header at position 0 gets no spacing
                    @Override
                    public void setItemOffsets(Rect outRect, View itemView, int index, int spanIndex, RecyclerView parent) {
                        if (index == 0) {
                            outRect.set(0, 0, 0, 0);
                        } else {
                            super.setItemOffsets(outRect, itemView, index, spanIndex, parent);
                        }
                    }
                });

        // The parent may be null or of another type; the cast fails only in the second case. The
        // click dispatcher receives it as is.
        SNDStickersTabFragment parentFragment = (SNDStickersTabFragment) this.getParentFragment();

        createStickersView = view.findViewById(R.id.create_stickers);
        overlayButtonContainer = view.findViewById(R.id.overlay_button_container);
        exportView = view.findViewById(R.id.export);
        updateView = view.findViewById(R.id.update);
        changePhotoView = view.findViewById(R.id.change_photo);

        ViewClickDispatcher listener = new ViewClickDispatcher(this, 4, parentFragment, context);
        createStickersView.setOnClickListener(listener);
        exportView.setOnClickListener(listener);
        updateView.setOnClickListener(listener);
        changePhotoView.setOnClickListener(listener);

        itemClickListener = new CallbackDispatcher2(15, this, context);

        // Order matters: the header must come first so that it sits at position 0, which
        // refreshContent() marks full-span and the decoration skips.
        ArrayList<GroupAdapter> groupAdapters = new ArrayList<>(4);
        boolean isMainActivity = getActivity() instanceof MainActivity;
        headerAdapter = new SNDStickersHeaderAdapter(
                new ListenerEventAdapter(4, this, isMainActivity),
                this, isMainActivity
        );

        // Starts with no images; refreshContent() below supplies either the retained or the promo
        // list.
        stickerAdapter = new SNDStickerAdapter(this, null);
        groupAdapters.add(headerAdapter);
        groupAdapters.add(stickerAdapter);

        GroupRecyclerViewAdapter adapter = new GroupRecyclerViewAdapter(TAG, groupAdapters);
        recyclerView.setAdapter(adapter);

        // Must run last, because it reads the views, layoutManager and both adapters assigned
        // above.
        refreshContent();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on request 45444 with RESULT_OK. It replaces the parent's
        // stickers_content_frame with a new processing fragment for the parent's session, and
        // stops if the parent is already dead.
        if (requestCode == 45444) {
            if (resultCode == Activity.RESULT_OK) {
                SNDStickersTabFragment parentFragment = (SNDStickersTabFragment) getParentFragment();
                if (Utils.isFragmentDead(parentFragment)) {
                    return;
                }
                parentFragment.getContext();
                FragmentManager childFragmentManager = parentFragment.getChildFragmentManager();
                SNDStickersProcessingFragment fragment = SNDStickersProcessingFragment.newInstance(
                        parentFragment.mSessionId, null, true
                );

                FragmentTransaction childFragmentTransaction = childFragmentManager.beginTransaction();
                childFragmentTransaction.replace(
                        R.id.stickers_content_frame,
                        fragment,
                        SNDStickersProcessingFragment.TAG
                );
                // Allowing state loss lets the replace go through even if the parent's state was
                // already saved when the result arrived.
                childFragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPause() {
        // Flushed before super.onPause(); each resolver still checks isDead() before sending.
        promoCollector.flush(promoSendResolver);
        usersCollector.flush(usersSendResolver);

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The null check guards against a view that was destroyed before onViewCreated() created
        // the receiver.
        if (shareReceiver != null) {
            requireContext().unregisterReceiver(shareReceiver);
        }

        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(SNDStickersChangedEvent event) {
        // Events can arrive after the fragment is gone; refreshing then would call
        // requireContext() on a detached fragment.
        if (UtilsCommon.isDead(this)) {
            return;
        }

        refreshContent();
    }

    public final void refreshContent() {
        // Returns without work until onViewCreated() has bound these views.
        if (recyclerView == null || createStickersView == null || overlayButtonContainer == null) {
            return;
        }

        // Clearing first drops stale marks, so only the header at 0 spans the full row.
        layoutManager.clearFullSpans();
        layoutManager.markFullSpan(0);

        Context context = requireContext();
        SNDStickersModel model = SNDStickersModel.load(context);

        SNDStickersTabFragment parentFragment = (SNDStickersTabFragment) this.getParentFragment();
        WAConfig config = parentFragment != null ? parentFragment.config : null;

        ArrayList<WAImage> retained = model.getImages(false);
        // The user has results exactly when the model holds at least one retained image; otherwise
        // the promo list is shown.
        boolean isReady = !UtilsCommon.isEmpty(retained);
        boolean addShortTitle = false;

        // addShortTitle becomes true at the first config sticker that has a compositionModel, has
        // no image in model.imagesById for its comboId, and is not skipped for the classifier mode
        // and model.country. That choice shows the update button instead of change photo and picks
        // the matching header.
        if (isReady) {
            if (config != null && !UtilsCommon.isEmpty(config.stickers)) {
                for (WASticker sticker : config.stickers) {
                    if (sticker == null || sticker.compositionModel == null || model.imagesById.get(sticker.comboId) != null) {
                        continue;
                    }

                    if (sticker.isSkip(config.isClassifierNonStrict(), model.country)) {
                        continue;
                    }

                    addShortTitle = true;
                    break;
                }
            }
        }

        // Promo images are built only in promo mode; otherwise the list stays null and is never
        // read.
        ArrayList<WAImage> promo = !isReady ? model.createImages(config) : null;

        int titleLayoutRes;
        int minRetainedCount = 3;
        // Example: with two retained images canExport is false even when export is allowed and
        // WhatsApp is installed; a third image makes it true.
        canExport = config != null
                && config.isAllowExport()
                && isReady
                && retained.size() >= minRetainedCount
                && WAWhitelistCheck.isWhatsAppInstalled(context.getPackageManager());

        // createStickersView shows only in promo mode with a non-empty promo list. The update and
        // change photo buttons are mutually exclusive.
        createStickersView.setVisibility(!isReady && !UtilsCommon.isEmpty(promo) ? View.VISIBLE : View.GONE);
        overlayButtonContainer.setVisibility(isReady ? View.VISIBLE : View.GONE);
        updateView.setVisibility(addShortTitle ? View.VISIBLE : View.GONE);
        changePhotoView.setVisibility(!addShortTitle ? View.VISIBLE : View.GONE);
        exportView.setVisibility(canExport ? View.VISIBLE : View.GONE);

        if (isReady) {
            // The old count is read before the swap so refreshFromCount() can cover both the
            // old and the new size.
            int itemCount = stickerAdapter.getItemCount();
            stickerAdapter.images = retained;
            stickerAdapter.itemClickListener = itemClickListener;
            stickerAdapter.refreshFromCount(itemCount);
        } else {
            // Promo mode reads the adapter's current click listener and writes the same one back,
            // so promo items never get itemClickListener unless an earlier ready pass set it.
            OnItemClickListener listener = stickerAdapter.itemClickListener;
            int itemCount = stickerAdapter.getItemCount();
            stickerAdapter.images = promo;
            stickerAdapter.itemClickListener = listener;
            stickerAdapter.refreshFromCount(itemCount);
        }

        // Switches which collector receives bound comboIds, so user and promo views are reported
        // under separate events.
        stickerAdapter.bindedCallback = isReady ? usersBindedCallback : promoBindedCallback;

        // There are three header cases: promo, ready with a pending sticker (short title), and
        // ready with none (badge variant). The last two each have a WhatsApp variant when export
        // is possible.
        if (!isReady) {
            titleLayoutRes = R.layout.snd_sticker_title_item;
        } else if (addShortTitle) {
            titleLayoutRes = canExport
                    ? R.layout.snd_sticker_title_ready_wa_item
                    : R.layout.snd_sticker_title_ready_item;
        } else {
            titleLayoutRes = canExport
                    ? R.layout.snd_sticker_title_ready_item_wa_with_badge
                    : R.layout.snd_sticker_title_ready_item_with_badge;
        }

        // Rebinds the header only when its layout actually changes, which avoids a redraw on every
        // refresh.
        if (headerAdapter.layoutRes != titleLayoutRes) {
            headerAdapter.layoutRes = titleLayoutRes;
            headerAdapter.refreshAll();
        }

        // Leaves room under the list for the overlay buttons: 28dp plus 52dp per button, with one
        // button or two when export shows. Example: canExport gives 28 + 2 × 52 = 132dp, otherwise
        // 80dp; promo mode gives 0.
        int paddedSpaces = !isReady ? 0 : UtilsCommon.dpToPx(28 + (1 + (canExport ? 1 : 0)) * 52);
        recyclerView.setPadding(0, 0, 0, paddedSpaces);

        final int offset = UtilsCommon.dpToPx(84);

        // While the header is the first visible item, createStickersView follows the header's
        // bottom minus 84dp, never below 0. Example: a header bottom of 300px with an offset of
        // 252px (84dp at 3x density) gives a translation of 48px. In any other state the
        // translation resets to 0.
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    View firstView = layoutManager.findViewByPosition(0);
                    if (firstView != null) {
                        int translationY = Math.max(0, firstView.getBottom() - offset);
                        createStickersView.setTranslationY(translationY);
                        return;
                    }
                }

                createStickersView.setTranslationY(0);
            }
        };

        // Clearing before adding keeps repeated refreshes from stacking listeners, but it also
        // removes any other scroll listener on this RecyclerView.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.postDelayed(new TaskDispatchRunnable2(this, 13), 200);

        // Sends at most one view event per mode while the matching flag stays false. The flag is
        // then set, and it survives recreation through the StateSaver.
        if (!(isReady ? mTrackedUsersStickersTabViews : mTrackedPromoStickersTabViews)) {
            VMAnalyticManager vmAnalyticManager = AnalyticsWrapper.getManager(context);
            String eventName = isReady
                    ? "stickers_tab_result_shown"
                    : "stickers_tab_views";

            EventParams.Builder params = EventParams.builder();
            params.param("state", isReady ? "2" : "start");

            vmAnalyticManager.sendEvent(eventName, params.build(), false);

            if (isReady) {
                mTrackedUsersStickersTabViews = true;
            } else {
                mTrackedPromoStickersTabViews = true;
            }
        }
    }

    /**
     * Runs as each user image binds; the comboId goes into usersCollector and is reported later
     * through usersSendResolver.
     */
    public final SNDStickerAdapter.OnBindedCallback usersBindedCallback = new SNDStickerAdapter.OnBindedCallback() {
        @Override
        public void onBinded(WAImage image) {
            if (UtilsCommon.isDead(SNDStickersResultFragment.this)) {
                return;
            }

            usersCollector.collect(usersSendResolver, Integer.toString(image.comboId));
        }
    };

    /**
     * The promo counterpart: it collects comboIds of bound promo images into promoCollector.
     */
    public final SNDStickerAdapter.OnBindedCallback promoBindedCallback = new SNDStickerAdapter.OnBindedCallback() {
        @Override
        public void onBinded(WAImage image) {
            if (UtilsCommon.isDead(SNDStickersResultFragment.this)) {
                return;
            }

            promoCollector.collect(promoSendResolver, Integer.toString(image.comboId));
        }
    };

    /**
     * Sends the first builder's text as value2 with the same event name and state as the user view
     * event in refreshContent(). It sends nothing for a dead fragment, an empty array or a null
     * first entry.
     */
    public final ListCollector.SendResolver usersSendResolver = new ListCollector.SendResolver() {
        @Override
        public void send(StringBuilder[] param) {
            Fragment fragment = SNDStickersResultFragment.this;
            if (UtilsCommon.isDead(fragment) || UtilsCommon.isEmptyArray(param)) {
                return;
            }

            StringBuilder ids = param[0];

            if (ids == null) {
                return;
            }

            AnalyticsWrapper.getManager(fragment.requireContext()).sendEvent(
                    "stickers_tab_result_shown",
                    CameraPreviewHelper.newEventParams("state", "2", "value2", ids.toString()).build(),
                    false);
        }
    };

    /**
     * Mirrors usersSendResolver for promo views, using the stickers_tab_views event with state
     * start.
     */
    public final ListCollector.SendResolver promoSendResolver = new ListCollector.SendResolver() {
        @Override
        public void send(StringBuilder[] param) {
            Fragment fragment = SNDStickersResultFragment.this;
            if (UtilsCommon.isDead(fragment) || UtilsCommon.isEmptyArray(param)) {
                return;
            }

            StringBuilder ids = param[0];

            if (ids == null) {
                return;
            }

            AnalyticsWrapper.getManager(fragment.requireContext()).sendEvent(
                    "stickers_tab_views",
                    CameraPreviewHelper.newEventParams("state", "start", "value2", ids.toString()).build(),
                    false);
        }
    };
}
