/*
 * Builds a two-button alert about a sticker group that is not loaded yet and hands the choice to a
 * listener supplied from outside. showDialog packs the flag and the optional uri into the
 * arguments, attaches the listener and adds the fragment. onCreateDialog reads the flag back to
 * pick the message and the positive label.
 */
package com.norvenia.stickers.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Asks whether to buy (paid group) or download (free group) the sticker group that is not loaded
 * yet. The answer goes to positiveClickListener, which the activity sets again after a
 * recreation, with the dialog's arguments: "buy" and, when a sticker was tapped, its "uri".
 */
public class AskDialogFrag extends AppCompatDialogFragment {
    public static final String TAG = "AskDialogFrag";

    public interface PositiveClickListener {
        void onPositiveClick(Bundle args);

        void onNegativeClick();
    }

    public PositiveClickListener positiveClickListener;

    /**
     * Returns without showing anything while the activity is finishing or destroyed. The listener
     * is kept in a plain field, not in the arguments, so a recreated fragment starts without one.
     */
    public static void showDialog(FragmentActivity activity, boolean buy, Uri uri, PositiveClickListener listener) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) {
            return;
        }
        final Bundle args = new Bundle();
        args.putBoolean("buy", buy);
        if (uri != null) {
            args.putParcelable("uri", uri);
        }
        final AskDialogFrag fragment = new AskDialogFrag();
        fragment.setArguments(args);
        fragment.positiveClickListener = listener;
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state. In that case the dialog may not come back after a recreation.
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, TAG)
                .commitAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Missing arguments are treated as the download case.
        final boolean buy = args != null && args.getBoolean("buy");
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.stickers_title)
                .setMessage(buy ? R.string.stckr_ask_buy_group : R.string.stckr_ask_download_group)
                .setPositiveButton(buy ? R.string.stickers_buy : R.string.stickers_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons check for null because the field stays unset after a
                        // recreation until the activity supplies a listener again. With none set,
                        // a tap only closes the dialog.
                        if (positiveClickListener != null) {
                            positiveClickListener.onPositiveClick(getArguments());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (positiveClickListener != null) {
                            positiveClickListener.onNegativeClick();
                        }
                    }
                })
                .create();
    }
}
