/*
 * Shows an error dialog that can't be dismissed by cancelling and offers two buttons. The retry
 * button goes through DialogClickHandler with this fragment and the value 1. The cancel button
 * optionally starts a background request to the endpoint_cancel_url from the arguments and then
 * finishes the host activity.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.photolab.utils.web.WebComboBuilderUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import unnamed.DialogClickHandler;

public class WebErrorAlertDialog extends BaseDialogFragment {

    public static final String TAG = UtilsCommon.getTag("WebErrorAlertDialog");

    public interface Callback {
        void onRetry();
    }

    /**
     * Not saved in arguments; the retained instance keeps it across configuration changes.
     */
    public Callback callback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes, so callback survives rotation.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .setMessage(R.string.error_could_not_load_photo)
                .setPositiveButton(R.string.mixes_error_retry, new DialogClickHandler(this, 1))
                .setNegativeButton(R.string.combo_max_steps_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (UtilsCommon.isFragmentDetached(WebErrorAlertDialog.this)) {
                            return;
                        }
                        Activity activity = getActivity();
                        Bundle args = getArguments();
                        if (args != null) {
                            String url = args.getString("endpoint_cancel_url");
                            // A missing or empty URL skips the request, and the activity still
                            // finishes.
                            if (!TextUtils.isEmpty(url)) {
                                // The request runs on its own thread, off the main thread; the
                                // activity finishes without waiting for it.
                                Thread cancel = new Thread(WebComboBuilderUtils.createCancelRunnable(activity, url), "VM-WebErrorAlrt");
                                cancel.start();
                            }
                        }
                        activity.finish();
                    }
                })
                .setCancelable(false)
                .create();
        // Together with setCancelable(false), the user must choose a button to close the dialog.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
