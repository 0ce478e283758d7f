/*
 * Builds the confirmation alert shown before an animated (video) effect is applied. The
 * "is_constructor" argument picks which message the alert shows, and the back key goes through
 * OnAnalyticsBackKeyListener. The positive button runs the caller-supplied positiveListener, and
 * cancel only closes the dialog.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.stickers.utils.UtilsCommon;

public class PostprocessingAnimatedDialogFragment extends BaseDialogFragment {
    public static final String TAG = UtilsCommon.getTag("PostprocessingAnimatedDialogFragment");

    /**
     * Must be set before onCreateDialog runs, because the builder reads it only then. It is a
     * plain field and is not saved, so a recreated fragment passes null and the positive button
     * only closes the dialog.
     */
    public DialogInterface.OnClickListener positiveListener;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments, the fragment dismisses itself and returns the base dialog.
        if (getArguments() == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        final boolean isConstructor = getArguments().getBoolean("is_constructor");
        return new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                .setMessage(isConstructor ? R.string.constructor_video_apply_alert : R.string.postprocessing_video_apply_alert)
                .setPositiveButton(R.string.postprocessing_ask_animated_apply, positiveListener)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
