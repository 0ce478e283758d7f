/*
 * Observes LiveData values for two activities, chosen by the mode given at construction. Mode 0
 * handles composition creation states for CompositionPostActivity, and any other mode handles
 * download results for ShareActivity. A created composition is stored and closes the activity,
 * while a failed one is shown as an error toast. A download result records the saved URI and may
 * show a "saved" toast.
 */
package com.norvenia.photolab.activities;

import androidx.lifecycle.Observer;

import com.norvenia.photolab.events.RewardedEvent;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.services.download.DownloadResult;
import com.norvenia.photolab.services.download.Downloader;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.toast.ToastType;

import org.greenrobot.eventbus.EventBus;

public final class ToolbarStateObserver implements Observer {

    public final int mode;

    public final ToolbarActivity activity;

    public ToolbarStateObserver(ToolbarActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (mode) {
            case 0:
                CompositionPostActivity compositionPostActivity = (CompositionPostActivity) activity;
                StatedData statedData = (StatedData) obj;
                compositionPostActivity.getClass();
                // Null values and values still in the PROCESS state are ignored, so only finished
                // states are handled.
                if (statedData != null && statedData.state != StatedData.State.PROCESS) {
                    CompositionModel compositionModel = (CompositionModel) statedData.data;
                    if (compositionModel != null) {
                        compositionPostActivity.mCreatedComposition = compositionModel;
                        // On success, any sticky RewardedEvent is removed and the progress dialog
                        // is dismissed before the activity finishes.
                        EventBus.getDefault().removeStickyEvent(RewardedEvent.class);
                        ProgressDialogFragment.dismissExisting(compositionPostActivity.getSupportFragmentManager());
                        compositionPostActivity.finish();
                    } else {
                        // The error toast appears only if a progress dialog was actually
                        // dismissed, so an error arriving with no dialog open stays silent. A null
                        // error makes the message end in "null".
                        if (ProgressDialogFragment.dismissExisting(compositionPostActivity.getSupportFragmentManager())) {
                            Throwable th = statedData.error;
                            String message;
                            if (th != null) {
                                message = th.getMessage();
                            } else {
                                message = null;
                            }
                            Utils.showToastText(compositionPostActivity, "Composition create error: " + message, ToastType.ERROR);
                        }
                    }
                }
                break;
            default:
                ShareActivity shareActivity = (ShareActivity) activity;
                DownloadResult downloadResult = (DownloadResult) obj;
                shareActivity.getClass();
                if (downloadResult != null) {
                    // The URI is stored even for a silent result, because the silent flag only
                    // suppresses the toast.
                    shareActivity.mDownloadedUri = downloadResult.uri;
                    if (!downloadResult.silent) {
                        // toastShownAt is set for every non-silent result, even when the activity
                        // is not resumed and the toast is not shown now.
                        shareActivity.toastShownAt = System.currentTimeMillis();
                        // The toast is created once and reused for later results.
                        if (shareActivity.toast == null) {
                            shareActivity.toast = Downloader.Companion.createSavedToast(shareActivity, shareActivity.mProcessingResult.kind, null);
                        }
                        if (shareActivity.resumed) {
                            shareActivity.toast.show();
                        }
                    }
                }
                break;
        }
    }
}
