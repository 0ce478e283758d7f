package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Account deletion from the about screen. A signed-out user is sent to log in first; a signed-in
 * user is asked to confirm, and the confirmed request asks the server to delete the account
 * ("DELETE me"). After the server agrees, the user is logged out and told the account is gone.
 */
public class DeleteUserDialogFragment extends BaseDialogFragment {

    public static final String TAG = UtilsCommon.getTag("DeleteUserDialogFragment");

    public static final String EXTRA_TYPE = "type";

    /**
     * Which dialog is shown: the question before deleting, or the notice afterwards.
     */
    public enum Type {
        CONFIRM, DELETED
    }

    /**
     * Opens the login screen for the deletion; the result is true when the user logged in.
     */
    public static class LoginContract extends ActivityResultContract<Void, Boolean> {

        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, Void input) {
            return CompositionLoginActivity.createIntent(context, CompositionLoginActivity.From.DeleteMe, -1L, false);
        }

        @Override
        public Boolean parseResult(int resultCode, @Nullable Intent intent) {
            return resultCode == Activity.RESULT_OK;
        }
    }

    /**
     * The second argument is a Type to show, or the login launcher of the about screen, or null
     * to ask for confirmation. With the launcher, a signed-out user goes to log in first, and the
     * confirmation follows the login.
     */
    public static void show(FragmentActivity activity, @Nullable Object typeOrLoginLauncher) {
        if (UtilsCommon.isDead(activity)) {
            return;
        }
        Type type = typeOrLoginLauncher instanceof Type ? (Type) typeOrLoginLauncher : Type.CONFIRM;
        if (typeOrLoginLauncher instanceof ActivityResultLauncher && !UserToken.hasToken(activity)) {
            //noinspection unchecked
            ((ActivityResultLauncher<Void>) typeOrLoginLauncher).launch(null);
            return;
        }
        DeleteUserDialogFragment fragment = new DeleteUserDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TYPE, type.name());
        fragment.setArguments(args);
        Utils.showDialogFragment(activity.getSupportFragmentManager(), fragment, TAG);
    }

    public Type getType() {
        Bundle args = getArguments();
        String name = args != null ? args.getString(EXTRA_TYPE) : null;
        return Type.DELETED.name().equals(name) ? Type.DELETED : Type.CONFIRM;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext(), R.style.Theme_Photo_Styled_Dialog)
                .setTitle(R.string.delete_user);
        if (getType() == Type.DELETED) {
            builder.setMessage(R.string.delete_user_deleted)
                    .setPositiveButton(R.string.ok, null);
        } else {
            builder.setMessage(R.string.delete_user_confirm)
                    .setPositiveButton(R.string.delete_user_button, null)
                    .setNegativeButton(R.string.cancel, null);
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getType() != Type.CONFIRM || !(getDialog() instanceof AlertDialog)) {
            return;
        }
        final AlertDialog dialog = (AlertDialog) getDialog();
        // The dialog stays open while the request runs; the response callback closes it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(DeleteUserDialogFragment.this)) {
                    return;
                }
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                setCancelable(false);
                RestClient.getClient(requireContext()).deleteMe()
                        .enqueue(new DeleteUserResponseCallback(DeleteUserDialogFragment.this));
            }
        });
    }
}
