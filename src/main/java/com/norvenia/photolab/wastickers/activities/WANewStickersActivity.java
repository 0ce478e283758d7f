/*
 * Shows a grid of sticker images built from a loaded config, with a button that opens the preview
 * screen. onCreate sets up the grid and the adapter, wires the button, binds event delivery to the
 * lifecycle and starts the config loader. onLoadFinished stores the config and calls
 * updateStickers, which SNDStickersChangedEvent also triggers. The config field is shared by the
 * loader callback, the button handler and updateStickers, and it stays null until the loader
 * delivers it, so earlier events and taps skip their config work. The screen closes itself when
 * the config is invalid or yields no stickers.
 */
package com.norvenia.photolab.wastickers.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.controls.recycler.FullSpanGridLayoutManager;
import com.norvenia.photolab.controls.recycler.FullSpanGridSpacingItemDecoration;
import com.norvenia.photolab.loaders.WAConfigLoader;
import com.norvenia.photolab.utils.EventBusUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.wastickers.SNDStickerAdapter;
import com.norvenia.photolab.wastickers.SNDStickersChangedEvent;
import com.norvenia.photolab.wastickers.SNDStickersModel;
import com.norvenia.photolab.wastickers.WAImage;
import com.norvenia.photolab.wastickers.provider.WAWhitelistCheck;
import com.norvenia.photolab.wastickers.config.WAConfig;
import com.norvenia.stickers.utils.CustomBounceInterpolator;
import com.norvenia.stickers.utils.Device;
import com.norvenia.stickers.utils.SimpleAnimatorListener;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.CallbackDispatcher2;

/**
 * The raw LoaderCallbacks type is why onLoadFinished receives an Object and casts it to WAConfig.
 */
public class WANewStickersActivity extends ToolbarActivity implements LoaderManager.LoaderCallbacks {
    public static final String LOG_TAG = UtilsCommon.getTag("WANewStickersActivity");

    public SNDStickerAdapter stickerAdapter;
    public WAConfig config;

    @Override
    public final int getContentContainerLayout() {
        return R.layout.wa_new_activity;
    }

    /**
     * Runs on the main thread. It is ignored once the activity is finishing or destroyed, so a
     * closing screen's adapter is not refilled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(SNDStickersChangedEvent event) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }

        updateStickers();
    }

    @Override
    public final void updateTitle() {
        setTitleRes(R.string.wa_stickers_new_header);
        showBackIcon();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyContentBackground();
        // Registers this activity as a subscriber tied to its own lifecycle at the STARTED state,
        // which is how handle receives sticker change events.
        EventBusUtils.Companion.bindToLifecycle(this, Lifecycle.State.STARTED, this);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The same span count goes to the spacing decoration and the layout manager so the gaps
        // line up with the columns. For example, a normal screen gets 3 columns with 8 dp between
        // them.
        final int spanCount = UtilsCommon.isWideScreen(this) ? 5 : 3;
        final int spaceSize = UtilsCommon.dpToPx(8);
        final FullSpanGridSpacingItemDecoration itemDecoration
                = new FullSpanGridSpacingItemDecoration(spanCount, true, spaceSize, spaceSize);
        final RecyclerView.LayoutManager layoutManager = new FullSpanGridLayoutManager(this, spanCount);

        recyclerView.setLayoutManager(layoutManager);
        // Uses the pool from getRecycledViewPool instead of the RecyclerView's own pool.
        recyclerView.setRecycledViewPool(getRecycledViewPool());
        recyclerView.addItemDecoration(itemDecoration);

        final View createStickers = findViewById(R.id.create_stickers);
        createStickers.setOnClickListener(v -> {
            Context context = this.getApplicationContext();
            // Before KitKat, or when WAWhitelistCheck reports the app missing, a tap only shows a
            // toast and the preview is never opened.
            if (!Device.hasKitKat() || !WAWhitelistCheck.isWhatsAppInstalled(context.getPackageManager())) {
                Utils.showInDevelopToast(context);
                return;
            }
            // Reports how many stickers the config lists before opening the preview, once the
            // loader has delivered the config.
            if (config != null) {
                AnalyticsEvent.addNew(this, config.stickers.size());
            }
            startActivity(WAPreviewActivity.callingIntent(this));
        });

        // A sticker tap bounces the create button (CallbackDispatcher2 kind 14 calls animateBounce).
        stickerAdapter = new SNDStickerAdapter(this, new CallbackDispatcher2(14, this, createStickers));
        // The sticker adapter is the only child of a GroupRecyclerViewAdapter, and the
        // RecyclerView holds the group adapter.
        GroupRecyclerViewAdapter groupRecyclerViewAdapter
                = new GroupRecyclerViewAdapter(LOG_TAG, Collections.singletonList(stickerAdapter));
        recyclerView.setAdapter(groupRecyclerViewAdapter);

        // Id 84621 names this screen's config loader. initLoader reuses an existing loader with
        // that id, for example after rotation, and redelivers its result instead of loading again.
        LoaderManager.getInstance(this).initLoader(84621, null, this);
    }

    /**
     * Static, with the activity passed in explicitly. Translation is reset to 0 first, so each
     * bounce starts from rest; the view then drops 16 dp over 700 ms with a bounce curve. On end
     * or cancel the listener puts it back at 0, unless the activity is finishing.
     */
    public static void animateBounce(WANewStickersActivity activity, View view) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) {
            return;
        }

        view.clearAnimation();
        view.setTranslationY(0);
        view.animate()
                .translationY(UtilsCommon.dpToPx(16))
                .setDuration(700)
                .setInterpolator(new CustomBounceInterpolator())
                .setListener(new SimpleAnimatorListener.EndOrCancelAnimatorListener() {
                    @Override
                    public void onEnd(boolean end) {
                        if (!UtilsCommon.isFinishingOrDestroyed(activity)) {
                            view.setTranslationY(0);
                        }
                    }
                })
                .start();
    }

    @Override
    public final Loader<WAConfig> onCreateLoader(int id, Bundle args) {
        // Ignores id and args and always returns a new WAConfigLoader.
        return new WAConfigLoader(this);
    }

    @Override
    public final void onLoadFinished(Loader loader, Object param) {
        // The config is stored before the finishing check, so a result that arrives late is still
        // kept in the field.
        this.config = (WAConfig) param;

        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }

        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }

        // A config without combos, effects or stickers fails WAConfig.isValid and closes the
        // screen.
        if (!WAConfig.isValid(this.config)) {
            finish();
            return;
        }

        updateStickers();
    }

    @Override
    public final void onLoaderReset(Loader loader) {
    }

    /**
     * Called from both onLoadFinished and the event handler. It does nothing while no config
     * exists; otherwise it builds images from the stored sticker model and the config. An empty
     * result closes the screen, and any other result replaces the adapter's items.
     */
    public final void updateStickers() {
        if (this.config == null) {
            return;
        }

        ArrayList<WAImage> stickers = SNDStickersModel.load(this).createImages(this.config);
        if (UtilsCommon.isEmpty(stickers)) {
            finish();
            return;
        }

        stickerAdapter.setItems(stickers);
    }
}
