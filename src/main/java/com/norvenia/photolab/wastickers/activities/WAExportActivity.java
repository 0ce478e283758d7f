/*
 * Shows stickers in two sections, new images and previously exported ones, and lets the user check
 * between 3 and 30 of them before handing the pack to the external sticker app. A config loader
 * triggers reloadStickers, which rebuilds checkedImages and gives both sticker adapters that same
 * set. Sticker taps edit checkedImages and mCheckedChanges, the list of images whose check state
 * differs from their stored pro flag. onExportClick folds those changes into the saved model and
 * then either launches the enable-pack intent or confirms success. onActivityResult logs the
 * outcome, and sticker-change events reload the list while the screen is started.
 */
package com.norvenia.photolab.wastickers.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.state.State;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.LayoutAdapter;
import com.norvenia.photolab.controls.recycler.FullSpanGridLayoutManager;
import com.norvenia.photolab.controls.recycler.FullSpanGridSpacingItemDecoration;
import com.norvenia.photolab.fragments.BaseDialogFragment;
import com.norvenia.photolab.loaders.WAConfigLoader;
import com.norvenia.photolab.utils.EventBusUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.wastickers.SNDStickersChangedEvent;
import com.norvenia.photolab.wastickers.SNDStickersModel;
import com.norvenia.photolab.wastickers.WAImage;
import com.norvenia.photolab.wastickers.WAStickerAdapter;
import com.norvenia.photolab.wastickers.config.WAConfig;
import com.norvenia.photolab.wastickers.provider.WAStickersAddStickerPackClient;
import com.norvenia.photolab.wastickers.provider.WAWhatsAppStickerContentProvider;
import com.norvenia.photolab.wastickers.provider.WAWhitelistCheck;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.BackPressHandler;

public class WAExportActivity extends ToolbarActivity implements WAStickersAddStickerPackClient.Callback, LoaderManager.LoaderCallbacks<WAConfig> {

    public static final String TAG = UtilsCommon.getTag("WAExportActivity");

    public TextView subtitleView;
    public RecyclerView recyclerView;
    public FullSpanGridLayoutManager layoutManager;
    public LayoutAdapter newHeaderAdapter;
    public LayoutAdapter lastAddedHeaderAdapter;
    public WAStickerAdapter newStickersAdapter;
    public WAStickerAdapter lastAddedStickersAdapter;
    public WAStickersAddStickerPackClient stickerPackClient;
    public TextView exportButton;
    /**
     * Currently checked images; both sticker adapters receive this same set as selectedItems, so a
     * change here shows in either section after a refresh.
     */
    public final HashSet<WAImage> checkedImages = new HashSet<>(30);
    /**
     * Images whose checked state is the opposite of their stored pro flag; tapping an image twice
     * removes it from the list again. The state saver keeps it across recreation.
     */
    @State
    protected ArrayList<WAImage> mCheckedChanges = new ArrayList<>();
    /**
     * Allows the automatic first-time selection in reloadStickers only once; it is cleared there
     * and saved, so a recreated screen keeps the user's own picks.
     */
    @State
    protected boolean mAutoCheckNew = true;
    public WAConfig config;

    @Override
    public final int getContentContainerLayout() {
        return R.layout.wa_export_activity;
    }

    @Override
    public final void updateTitle() {
        showBackIcon();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyContentBackground();

        AppBarLayout appBar = findViewById(R.id.app_bar_layout);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            public Boolean wasExpanded;

            @Override
            public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Counts as expanded while scrolled up by less than half the bar height; for a
                // 400px bar, offsets from 0 down to -200 are expanded.
                boolean expanded = verticalOffset >= appBarLayout.getHeight() / -2;

                // wasExpanded starts as null, so the first callback always sets the title; later
                // calls act only when the state flips.
                if (wasExpanded != null && wasExpanded == expanded) {
                    return;
                }
                wasExpanded = expanded;
                if (expanded) {
                    setTitleText(0, "");
                } else {
                    setTitleRes(R.string.wa_stickers_export);
                }
            }
        });

        backPressedOwner.addListener(new BackPressHandler(this, 2));

        stickerPackClient = new WAStickersAddStickerPackClient(this, this);

        // Event subscriptions such as handle() are active only while the activity is at least
        // started.
        EventBusUtils.Companion.bindToLifecycle(this, Lifecycle.State.STARTED, this);
        subtitleView = findViewById(R.id.subtitle);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Five columns on tablets and three otherwise; the spacing decoration uses the same count
        // so gaps line up with the columns.
        int spanCount = UtilsCommon.isTablet(this) ? 5 : 3;
        FullSpanGridLayoutManager layoutManager =
                this.layoutManager = new FullSpanGridLayoutManager(this, spanCount);

        int spacing = UtilsCommon.dpToPx(8);
        RecyclerView.ItemDecoration divider = new FullSpanGridSpacingItemDecoration(spanCount, true, spacing, spacing);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRecycledViewPool(getRecycledViewPool());
        recyclerView.addItemDecoration(divider);

        exportButton = findViewById(R.id.export);
        exportButton.setOnClickListener(v -> onExportClick(this));

        WAStickerAdapter.Callbacks callbacks = holder -> onStickerClick(this, holder);
        newHeaderAdapter = new LayoutAdapter(this, R.layout.wa_export_list_new_header);
        lastAddedHeaderAdapter = new LayoutAdapter(this, R.layout.wa_export_list_last_added_header);
        newStickersAdapter = new WAStickerAdapter(this, callbacks);
        lastAddedStickersAdapter = new WAStickerAdapter(this, callbacks);

        // This order fixes the positions: new header, new stickers, last-added header, last-added
        // stickers; the full-span indexes in reloadStickers depend on it.
        GroupRecyclerViewAdapter adapter = new GroupRecyclerViewAdapter(TAG, Arrays.asList(newHeaderAdapter, newStickersAdapter, lastAddedHeaderAdapter, lastAddedStickersAdapter));
        recyclerView.setAdapter(adapter);

        // Starts loading the config; onLoadFinished stores it and performs the first
        // reloadStickers.
        LoaderManager.getInstance(this).initLoader(54567, null, this);
    }

    public static void onExportClick(WAExportActivity activity) {
        if (UtilsCommon.isDead(activity) || activity.isLockedStartNextActivity()) {
            return;
        }
        HashSet<WAImage> checkedImages = activity.checkedImages;
        // Export needs 3 to 30 checked images inclusive; 2 or 31 shows the limit message instead.
        if (!(checkedImages.size() >= 3 && checkedImages.size() <= 30)) {
            activity.showSelectionLimitMessage();
        } else {
            SNDStickersModel model = SNDStickersModel.load(activity);
            ArrayList<WAImage> checkedChanges = activity.mCheckedChanges;
            // Apply the pending selection changes to the exported stickers and save them
            if (!UtilsCommon.isEmpty(checkedChanges)) {
                CopyOnWriteArrayList<WAImage> exportedImages = model.selectedImages;
                // Each exported image found in the change list has its pro flag flipped and is
                // removed from addedImages, so only images not yet in the model remain there. The
                // combo ids of every image that ends up pro are collected.
                HashSet<Integer> checkedComboIds = new HashSet<>(checkedChanges.size() + exportedImages.size());
                ArrayList<WAImage> addedImages = new ArrayList<>(checkedChanges);
                for (WAImage image : exportedImages) {
                    if (addedImages.remove(image)) {
                        image.pro = !image.pro;
                    }
                    if (image.pro) {
                        checkedComboIds.add(image.comboId);
                    }
                }
                // The remaining changes are new to the model, so they become pro and are placed at
                // the front.
                for (WAImage image : addedImages) {
                    image.pro = true;
                    checkedComboIds.add(image.comboId);
                }
                exportedImages.addAll(0, addedImages);
                // Unchecked images replaced by a checked one with the same combo
                ArrayList<WAImage> replacedImages = new ArrayList<>();
                // Example: exported A (pro, combo 1) and B (combo 2), with changes A and C (combo
                // 1). A flips to not pro and C is prepended as pro, giving C, A, B. A is now
                // unchecked and its combo 1 is checked, so A is dropped, leaving C, B.
                for (WAImage image : exportedImages) {
                    if (!image.pro && checkedComboIds.contains(image.comboId)) {
                        replacedImages.add(image);
                    }
                }
                if (!UtilsCommon.isEmpty(replacedImages)) {
                    exportedImages.removeAll(replacedImages);
                }
                // Changes are cleared only after being applied, so the saved model now carries the
                // selection and updateExportButton sees no pending edits.
                checkedChanges.clear();
                SNDStickersModel.save(activity, model, true);
            }
            WAStickersAddStickerPackClient stickerPackClient = activity.stickerPackClient;
            Boolean whitelisted = stickerPackClient.whiteListed;

            // Only an explicit false launches the enable intent; a null or true value goes to the
            // success snackbar.
            if (whitelisted != null && !whitelisted) {
                String packName = activity.getString(R.string.app_name);
                if (!UtilsCommon.isDead(stickerPackClient.activity)) {
                    Context context = stickerPackClient.context;
                    PackageManager packageManager = context.getPackageManager();
                    try {
                        String consumerPackage = WAWhitelistCheck.CONSUMER_PACKAGE_NAME;
                        String businessPackage = WAWhitelistCheck.SMB_PACKAGE_NAME;
                        // When neither the consumer nor the business package is installed, a toast
                        // asks the user to update instead of launching anything.
                        if (!WAWhitelistCheck.isPackageInstalled(packageManager, consumerPackage)
                                && !WAWhitelistCheck.isPackageInstalled(packageManager, businessPackage)) {
                            Toast.makeText(context, R.string.wa_add_pack_fail_prompt_update_whatsapp, Toast.LENGTH_LONG).show();
                        } else {
                            boolean consumerWhitelisted = WAWhitelistCheck.isWhitelisted(context, consumerPackage);
                            boolean businessWhitelisted = WAWhitelistCheck.isWhitelisted(context, businessPackage);

                            Intent intent = new Intent();
                            intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
                            intent.putExtra("sticker_pack_id", "pl_sticker_tab_pack");
                            intent.putExtra("sticker_pack_authority", WAWhatsAppStickerContentProvider.authority);
                            intent.putExtra("sticker_pack_name", packName);
                            try {
                                // If neither package has the pack, the user chooses between them.
                                // If only one lacks it, the intent targets that package directly.
                                // If both have it, the toast is shown. Request code 200 is matched
                                // in onActivityResult.
                                if (!consumerWhitelisted && !businessWhitelisted) {
                                    stickerPackClient.activity.startActivityForResult(Intent.createChooser(intent,
                                            context.getString(R.string.wa_stickers_export)), 200);
                                } else if (!consumerWhitelisted) {
                                    intent.setPackage(consumerPackage);
                                    stickerPackClient.activity.startActivityForResult(intent, 200);
                                } else if (!businessWhitelisted) {
                                    intent.setPackage(businessPackage);
                                    stickerPackClient.activity.startActivityForResult(intent, 200);
                                } else {
                                    Toast.makeText(context, R.string.wa_add_pack_fail_prompt_update_whatsapp, Toast.LENGTH_LONG).show();
                                }
                            } catch (ActivityNotFoundException notFound) {
                                Toast.makeText(context, R.string.wa_add_pack_fail_prompt_update_whatsapp, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(WAStickersAddStickerPackClient.LOG_TAG, "error adding sticker pack to WhatsApp", e);
                        Toast.makeText(context, R.string.wa_add_pack_fail_prompt_update_whatsapp, Toast.LENGTH_LONG).show();
                    }
                }
                activity.updateLockTime();
            } else {
                Snackbar.make(activity.getCoordinatorLayout(), R.string.done, Snackbar.LENGTH_SHORT).show();
                AnalyticsEvent.logStickersTabExported(activity, true, checkedImages);
            }
        }
        // Logged on every call that passes the first guard, including calls that only showed the
        // limit message.
        AnalyticsEvent.logStickersTabButtonTapped(activity, "export_to_whatsapp", false);
    }

    public static void onStickerClick(WAExportActivity activity, RecyclerView.ViewHolder holder) {
        // Only sticker cells toggle; header cells are ignored.
        if (UtilsCommon.isDead(activity) || !(holder instanceof WAStickerAdapter.WAStickerHolder)) {
            return;
        }
        final int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition != -1) {
            GroupRecyclerViewAdapter gradapter = (GroupRecyclerViewAdapter) activity.recyclerView.getAdapter();
            // Maps the global position to the section adapter that owns it and the index within
            // that adapter.
            GroupRecyclerViewAdapter.PositionInfo pair = gradapter == null ? null : gradapter.getPositionInfo(adapterPosition);
            if (pair != null && pair.adapter instanceof WAStickerAdapter) {
                WAStickerAdapter adapter = (WAStickerAdapter) pair.adapter;
                WAImage item = adapter.getItem(pair.localPosition);

                if (item != null) {
                    HashSet<WAImage> checkedImages = activity.checkedImages;
                    boolean added = !checkedImages.contains(item);

                    // Blocks a check that would go past 30 and an uncheck that would drop below 3;
                    // with exactly 3 checked, unchecking one only shows the message.
                    if (added ? checkedImages.size() >= 30 : checkedImages.size() <= 3) {
                        activity.showSelectionLimitMessage();
                        return;
                    }

                    // Toggles the record: the first tap marks the image as changed, and a second
                    // tap returns it to its stored state and removes the record.
                    if (!activity.mCheckedChanges.remove(item)) {
                        activity.mCheckedChanges.add(item);
                    }

                    if (added) {
                        checkedImages.add(item);
                    } else {
                        checkedImages.remove(item);
                    }

                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        WAImage image = adapter.getItem(i);
                        if (checkedImages.contains(image)) {
                            checkedImages.add(image);
                        }
                    }

                    // Both sections share checkedImages, so the whole grouped adapter is refreshed
                    // rather than one section.
                    activity.updateExportButton();
                    gradapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs on the main thread whenever the stored stickers change, rebuilding both sections from
     * the model.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(SNDStickersChangedEvent event) {
        if (UtilsCommon.isDead(this)) {
            return;
        }
        reloadStickers();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WAStickersAddStickerPackClient client = stickerPackClient;
        // 200 is the request code that onExportClick uses when it launches the enable-pack intent.
        if (requestCode == 200) {
            WAExportActivity callback = (WAExportActivity) client.callback;
            AnalyticsEvent.logStickersTabExported(callback, resultCode == RESULT_OK, callback.checkedImages);
            // A cancel that returns data may carry a validation error, which is logged; a cancel
            // with no data shows the pack-not-added dialog.
            if (resultCode == RESULT_CANCELED) {
                if (data != null) {
                    String validationError = data.getStringExtra("validation_error");
                    if (validationError != null) {
                        Log.e(WAStickersAddStickerPackClient.LOG_TAG, "Validation failed:".concat(validationError));
                    }
                } else {
                    new WAStickersAddStickerPackClient.StickerPackNotAddedMessageFragment()
                            .show(client.activity.getSupportFragmentManager(), "sticker_pack_not_added");
                }
            }
        }
    }

    @Override
    public final Loader<WAConfig> onCreateLoader(int id, Bundle args) {
        return new WAConfigLoader(this);
    }

    @Override
    public final void onLoadFinished(Loader<WAConfig> loader, WAConfig data) {
        // config is stored before the liveness check so that a later reloadStickers can use it.
        this.config = data;
        if (UtilsCommon.isDead(this) || UtilsCommon.isDead(this)) {
            return;
        }

        // An invalid config closes the screen.
        if (!WAConfig.isValid(data)) {
            finish();
            return;
        }

        reloadStickers();
    }

    @Override
    public final void onLoaderReset(Loader<WAConfig> loader) {
    }

    /**
     * Checks an image when exactly one of two things holds: it is stored as pro, or it is in
     * mCheckedChanges. So images that are pro and unchanged, or not pro and changed, end up
     * checked.
     */
    public final void addCheckedImages(ArrayList<WAImage> images) {
        if (UtilsCommon.isEmpty(images)) {
            return;
        }
        for (WAImage image : images) {
            if (mCheckedChanges.contains(image) ^ image.pro) {
                checkedImages.add(image);
            }
        }
    }

    public final void showSelectionLimitMessage() {
        // Picks between two messages depending on whether fewer than 30 images are checked.
        Snackbar.make(getCoordinatorView(), checkedImages.size() < 30 ?
                getString(R.string.wa_stickers_button_disabled) :
                getString(R.string.wa_stickers_button_disabled_old, 3, 30),
                Snackbar.LENGTH_SHORT).show();
    }

    public final void updateExportButton() {
        Boolean whitelisted = stickerPackClient.whiteListed;
        // Does nothing until the whitelist state is known.
        if (UtilsCommon.isDead(this) || exportButton == null || whitelisted == null) {
            return;
        }

        boolean correctSelection = checkedImages.size() >= 3 && checkedImages.size() <= 30;
        // Hidden only when the pack is already added, no changes are pending and the selection is
        // valid, meaning nothing is left to export.
        exportButton.setVisibility(whitelisted && UtilsCommon.isEmpty(mCheckedChanges) && correctSelection ? View.GONE : View.VISIBLE);
        exportButton.setText(getString(R.string.wa_export_stickers_counter, checkedImages.size()));
    }

    public final void reloadStickers() {
        if (recyclerView == null || config == null) {
            return;
        }

        SNDStickersModel model = SNDStickersModel.load(this);
        // The new items are the model's images minus those already exported, so each image appears
        // in only one section.
        ArrayList<WAImage> newItems = config == null ? null : model.getImages(false);
        ArrayList<WAImage> lastAddedItems = new ArrayList<>(model.selectedImages);
        if (!UtilsCommon.isEmpty(newItems) && !UtilsCommon.isEmpty(lastAddedItems)) {
            newItems.removeAll(lastAddedItems);
        }

        // Headers appear only when both sections have items.
        boolean showHeaders = !UtilsCommon.isEmpty(newItems) && !UtilsCommon.isEmpty(lastAddedItems);
        int newImagesCount = UtilsCommon.isEmpty(newItems) ? 0 : newItems.size();
        int lastAddedImagesCount = UtilsCommon.isEmpty(lastAddedItems) ? 0 : lastAddedItems.size();
        int totalCount = newImagesCount + lastAddedImagesCount;

        // Fewer than 3 images in total can never form a valid pack, so the screen closes.
        if (totalCount < 3) {
            finish();
            return;
        }

        checkedImages.clear();
        if (newImagesCount > 0 || lastAddedImagesCount > 0) {
            // On the first run with no prior edits, new images are selected automatically, up to
            // 30. Each is also recorded in mCheckedChanges because it is not yet pro.
            if (mAutoCheckNew && UtilsCommon.isEmpty(mCheckedChanges)) {
                HashSet<Integer> addedComboIds = new HashSet<>(UtilsCommon.isEmpty(newItems) ? 0 : newItems.size());
                if (!UtilsCommon.isEmpty(newItems)) {
                    for (WAImage image : newItems) {
                        checkedImages.add(image);
                        mCheckedChanges.add(image);
                        addedComboIds.add(image.comboId);
                        if (checkedImages.size() >= 30) {
                            break;
                        }
                    }
                }

                if (!UtilsCommon.isEmpty(lastAddedItems)) {
                    // Exported pro images stay checked unless a new image with the same combo was
                    // chosen; in that case the pro image is recorded as a change, which means
                    // unchecked, so export replaces it. Once 30 are checked, the remaining pro
                    // images are also recorded as unchecked.
                    for (WAImage image : lastAddedItems) {
                        if (checkedImages.size() < 30) {
                            if (image.pro) {
                                if (!addedComboIds.contains(image.comboId)) {
                                    checkedImages.add(image);
                                } else {
                                    mCheckedChanges.add(image);
                                }
                            }
                        } else if (image.pro) {
                            mCheckedChanges.add(image);
                        }
                    }
                }

                mAutoCheckNew = false;
            } else {
                // Otherwise the check state is rebuilt from the pro flags and the saved change
                // list.
                addCheckedImages(newItems);
                addCheckedImages(lastAddedItems);
            }
        }

        newHeaderAdapter.setVisible(showHeaders);
        lastAddedHeaderAdapter.setVisible(showHeaders);

        // The old count is read before swapping items and passed to refreshFromCount.
        int newPos = newStickersAdapter.getItemCount();
        newStickersAdapter.items = newItems;
        newStickersAdapter.selectedItems = checkedImages;
        newStickersAdapter.refreshFromCount(newPos);

        int addedPos = lastAddedStickersAdapter.getItemCount();
        lastAddedStickersAdapter.items = lastAddedItems;
        lastAddedStickersAdapter.selectedItems = checkedImages;
        lastAddedStickersAdapter.refreshFromCount(addedPos);

        layoutManager.clearFullSpans();

        // Header rows span the full width; with 4 new items the headers sit at positions 0 and 5,
        // that is, one header plus 4 items.
        if (showHeaders) {
            layoutManager.markFullSpan(0);
            layoutManager.markFullSpan(newItems.size() + 1);
        }

        // Mentions the 3 to 30 limit only when more than 30 images are available.
        subtitleView.setText(totalCount > 30 ?
                getString(R.string.wa_export_selection_text_with_count, 3, 30) :
                getString(R.string.snd_export_selection_text));

        updateExportButton();
    }

    /**
     * Asks whether to leave the export screen: the exit button finishes the host activity, and the
     * stay button just closes the dialog.
     */
    public static class LeaveDialogFragment extends BaseDialogFragment {
        public static final int DEFAULT = 0x00;

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // Without arguments the dialog dismisses itself and falls back to the base dialog.
            if (args == null) {
                dismissAllowingStateLoss();
                return super.onCreateDialog(savedInstanceState);
            }
            Dialog leaveDialog = new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                    .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                    .setMessage(R.string.snd_export_leave_dialog)
                    .setNegativeButton(R.string.snd_export_leave_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Skips finishing when the fragment is no longer usable.
                            if (UtilsCommon.isFragmentDead(LeaveDialogFragment.this)) {
                                return;
                            }
                            getActivity().finish();
                        }
                    })
                    .setPositiveButton(R.string.snd_export_leave_stay, null)
                    .create();
            return leaveDialog;
        }

        @Override
        public final void onPause() {
            // Dismissed on pause so the dialog does not stay up after the host is paused.
            dismissAllowingStateLoss();
            super.onPause();
        }
    }

}
