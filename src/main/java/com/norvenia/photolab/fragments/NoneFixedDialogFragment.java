/*
 * Builds an OK/Cancel confirmation dialog whose OK button runs the listener held in
 * positiveListener and whose Cancel only closes it.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.stickers.utils.UtilsCommon;

public class NoneFixedDialogFragment extends BaseDialogFragment {

    public static final String TAG = UtilsCommon.createTag("NoneFixedDialogFragment");

    /**
     * Must be set before onCreateDialog runs, since the builder reads it there. When it is null,
     * OK just closes the dialog.
     */
    public DialogInterface.OnClickListener positiveListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // No argument values are read, but a missing Bundle still makes the dialog dismiss itself,
        // so callers must set one, even an empty one.
        if (args == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        return new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                .setTitle(R.string.post_process_sharing_sure)
                .setMessage(R.string.post_process_sharing_none)
                .setPositiveButton(R.string.ok, positiveListener)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
