/*
 * Turns the result of a bodiless abuse-report request into user feedback. A successful HTTP status
 * shows a message toast, any other status shows an error toast, and a transport failure goes to
 * the error handler. Each path first fetches the chooser activity through the menu listener and
 * does nothing once isDestroyed reports it gone.
 */
package com.norvenia.photolab.activities;

import android.content.Context;

import com.informe.barbify.R;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class AbuseReportCallback implements Callback<Void> {
    public final NewPhotoChooserMenuItemClickListener menuListener;
    public final Context context;

    public AbuseReportCallback(NewPhotoChooserMenuItemClickListener listener, Context context) {
        this.menuListener = listener;
        this.context = context;
    }

    @Override
    public final void onResponse(Call<Void> call, Response<Void> response) {
        // The activity is read when the callback runs, so the check sees its current lifecycle;
        // getClass() throws on a null reference before that check.
        NewPhotoChooserActivity activity = this.menuListener.activity;
        activity.getClass();
        if (!UtilsCommon.isDestroyed(activity)) {
            // isSuccessful covers 2xx codes only; a 4xx or 5xx response still arrives here, not in
            // onFailure.
            if (response.isSuccessful()) {
                Utils.showToast(this.context, R.string.mixes_report_sent, ToastType.MESSAGE);
            } else {
                Utils.showToast(this.context, R.string.mixes_error_sending_report, ToastType.ERROR);
            }
        }
    }

    @Override
    public final void onFailure(Call<Void> call, Throwable t) {
        NewPhotoChooserActivity activity = this.menuListener.activity;
        activity.getClass();
        if (!UtilsCommon.isDestroyed(activity)) {
            ErrorHandler.showError(this.context, t);
        }
    }
}
