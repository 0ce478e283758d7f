/*
 * Observes LiveData for two hosts, chosen by the type given at construction. With type 0 the host
 * is a DeepLinksActivity, and each StatedData from the deep-link job either starts its intents and
 * closes the activity, or shows a web error dialog. Any other type passes the value to
 * SdVideoShareActivity as a DownloadResult. Both casts assume the caller paired the type with the
 * matching activity and data.
 */
package com.norvenia.photolab.activities.deeplink;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Observer;

import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.fragments.WebErrorAlertDialog;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.sdvideo.SdVideoShareActivity;
import com.norvenia.photolab.services.download.DownloadResult;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

public final class DeepLinkResultObserver implements Observer {
    public final int type;
    public final BaseActivity activity;

    public DeepLinkResultObserver(BaseActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        switch (type) {
            case 0:
                final DeepLinksActivity linksActivity = (DeepLinksActivity) activity;
                final StatedData data = (StatedData) o;

                // The observer ignores updates while the activity is closing, when it has no
                // stored result, on null data, and while the job is still in PROCESS.
                if (UtilsCommon.isFinishingOrDestroyed(linksActivity) ||
                        linksActivity.mResult == null || data == null ||
                        data.state == StatedData.State.PROCESS) {
                    return;
                }
                switch (data.state) {
                    case OK:
                        // On OK the payload must be an Intent array, which is started before the
                        // activity finishes.
                        DeepLinkJob.startIntents(linksActivity, (Intent[]) data.data);
                        linksActivity.finish();
                        break;
                    case ERROR:
                        final Throwable error = data.error;
                        // Only a DeepLinkWebError shows a dialog. Any other error leaves the
                        // activity open with nothing shown.
                        if (error instanceof DeepLinkWebError) {
                            String cancelUrl = ((DeepLinkWebError) error).getData().url;
                            if (!UtilsCommon.isFinishingOrDestroyed(linksActivity)) {
                                WebErrorAlertDialog dialog = new WebErrorAlertDialog();
                                Bundle args = new Bundle();
                                // The dialog gets the cancel URL from the error data.
                                args.putString("endpoint_cancel_url", cancelUrl);
                                dialog.setArguments(args);
                                // Setting the callback makes Retry call the activity's openResult
                                // again, which relaunches the job.
                                dialog.callback = linksActivity.mWebErrorCallback;
                                Utils.showDialogFragment(linksActivity.getSupportFragmentManager(), dialog,
                                        WebErrorAlertDialog.TAG);
                            }
                        }
                        break;
                }
                return;

            default:
                SdVideoShareActivity.onDownloadResult((SdVideoShareActivity) activity, (DownloadResult) o);
                return;
        }
    }
}
