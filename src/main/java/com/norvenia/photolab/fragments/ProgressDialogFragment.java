/*
 * Shows a modal progress dialog inside a fragment registered under TAG, and later removes it by
 * the same tag. The static show method creates an instance with a "please wait" message and a
 * cancellable flag set to true, and returns it so the caller can assign cancelListener.
 * onCreateDialog reads those arguments to fill in the text and to build the BackKeyListener. It
 * also makes the dialog itself non-cancelable, so back-key handling is left entirely to that
 * listener. onStart applies a slow fade animation, and onCancel forwards any cancellation to the
 * optional listener.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.stickers.utils.UtilsCommon;

public class ProgressDialogFragment extends BaseDialogFragment {

    public static final String TAG = UtilsCommon.createTag("ProgressDialogFragment");

    private static final String EXTRA_MESSAGE = Intent.EXTRA_TEXT;
    private static final String EXTRA_CANCELLABLE = "EXTRA_CANCELLABLE";

    /**
     * Returns true only when the fragment found under TAG is a ProgressDialogFragment. The
     * state-loss variant lets this run even after the host has saved its state.
     */
    public static boolean dismissExisting(FragmentManager fm) {
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (fragment instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) fragment).dismissAllowingStateLoss();
            return true;
        }
        return false;
    }

    /**
     * Returns null for an invalid context. The add is only scheduled by the commit, so the dialog
     * does not exist yet when the instance is returned.
     */
    public static ProgressDialogFragment show(Context context, FragmentManager fm) {
        if (UtilsCommon.isContextInvalid(context)) {
            return null;
        }

        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_MESSAGE, context.getString(R.string.share_wait));
        arguments.putBoolean(EXTRA_CANCELLABLE, true);

        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(arguments);

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(fragment, TAG);
        ft.commitAllowingStateLoss();
        return fragment;
    }

    public interface OnCancelListener {

        void onCancelled();
    }

    /**
     * This public field is not stored in the arguments, so an instance recreated by the system has
     * no listener and onCancel then does nothing.
     */
    public OnCancelListener cancelListener;

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The field is copied to a local so that the null check and the call use the same
        // reference.
        OnCancelListener cancelListener = this.cancelListener;
        if (cancelListener != null) {
            cancelListener.onCancelled();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.wait_progressbar, null, false);

        CompatibilityHelper.tintProgressBar((ProgressBar) view.findViewById(android.R.id.progress));

        AlertDialog dialog = new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog_SlowShow)
                .setView(view)
                .create();

        Bundle arguments = getArguments();
        // Missing arguments count as cancellable; when arguments exist but lack the flag,
        // getBoolean reads false.
        final boolean cancellable = arguments == null || arguments.getBoolean(EXTRA_CANCELLABLE);

        if (arguments != null) {
            final String message = arguments.getString(EXTRA_MESSAGE);
            // A null or empty message leaves the text that the layout already defines.
            if (message != null && message.length() > 0) {
                ((TextView) view.findViewById(android.R.id.text1)).setText(message);
            }
        }

        // consumeKey returns the inverse of cancellable, so for example show() passes true and the
        // back key is not consumed.
        dialog.setOnKeyListener(new BackKeyListener(this, cancellable));

        // Both calls are set to false, so outside touches and the dialog's own cancel handling do
        // not close it; only the back-key listener decides.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // This is done in onStart, after the dialog has been created and its window can be
                // fetched.
                window.setWindowAnimations(R.style.fade_slow_in_animation);
            }
        }
    }

    static final class BackKeyListener extends BaseDialogFragment.OnAnalyticsBackKeyListener {
        public final boolean cancellable;

        public BackKeyListener(Fragment fragment, boolean cancellable) {
            super(fragment);
            this.cancellable = cancellable;
        }

        // The back key is consumed while the dialog is not cancellable
        @Override
        public final boolean consumeKey() {
            return !cancellable;
        }
    }
}
