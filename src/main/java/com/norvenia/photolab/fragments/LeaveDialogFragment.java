package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Asks before a back press throws work away: typed text in the comment and post editors, or the
 * combo being built in the constructor. Leaving finishes the screen; staying keeps it.
 */
public class LeaveDialogFragment extends BaseDialogFragment {

    public static final String TAG = UtilsCommon.getTag("LeaveDialogFragment");

    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_BY_USER = "by_user";

    /**
     * @param text true for unsent text, false for an unfinished combo
     * @param byUser whether the user pressed back, as the back listeners report it
     */
    public static void show(FragmentActivity activity, boolean text, boolean byUser) {
        if (activity == null || UtilsCommon.isDead(activity)) {
            return;
        }
        LeaveDialogFragment fragment = new LeaveDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_TEXT, text);
        args.putBoolean(EXTRA_BY_USER, byUser);
        fragment.setArguments(args);
        Utils.showDialogFragment(activity.getSupportFragmentManager(), fragment, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        boolean text = args != null && args.getBoolean(EXTRA_TEXT);
        return new MaterialAlertDialogBuilder(requireContext(), R.style.Theme_Photo_Styled_Dialog)
                .setMessage(text ? R.string.leave_dialog_text : R.string.leave_dialog_constructor)
                .setPositiveButton(R.string.leave_dialog_stay, null)
                .setNegativeButton(R.string.leave_dialog_leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (UtilsCommon.isDead(LeaveDialogFragment.this)) {
                            return;
                        }
                        requireActivity().finish();
                    }
                })
                .create();
    }
}
