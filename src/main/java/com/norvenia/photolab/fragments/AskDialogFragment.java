/*
 * Shows a two-button confirmation dialog whose texts come from a Type constant, and runs a caller
 * callback when the positive button is pressed. The static show method stores the callback in a
 * field and the Type in the argument Bundle, then adds the fragment. Later, onCreateDialog reads
 * the Type back and builds a Material alert from its resource ids.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

public class AskDialogFragment extends BaseDialogFragment {

    public static final String TAG = UtilsCommon.getTag("AskDialogFragment");

    /**
     * Called for the positive button only. It lives in this field rather than in the arguments, so
     * show sets it before the fragment is added.
     */
    public DialogInterface.OnClickListener okListener;

    public static void show(FragmentActivity activity, Type type, DialogInterface.OnClickListener onOk) {
        if(UtilsCommon.isActivityDestroyed(activity)) return;

        final AskDialogFragment dialog = new AskDialogFragment();
        dialog.okListener = onOk;

        Bundle args = new Bundle();
        args.putParcelable(Type.EXTRA, type);
        dialog.setArguments(args);

        // The activity must be an AppCompatActivity; for any other FragmentActivity the cast
        // throws ClassCastException.
        Utils.showDialogFragment(((AppCompatActivity) activity).getSupportFragmentManager(), dialog, TAG);
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Bundle args = getArguments();
        final Type type = args != null ? (Type) args.getParcelable(Type.EXTRA) : null;

        // Without a Type there is nothing to show, so the fragment dismisses itself and still
        // returns the base dialog, because this method may not return null.
        if (type == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        // A null okResId or cancelResId falls back to the generic ok/cancel strings, and the
        // negative button has no listener, so it only closes the dialog. For example, BLOCK_USER
        // shows its own title and block label but the default cancel text.
        MaterialAlertDialogBuilder alertDialogBuilder =
                new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                        .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                        .setMessage(type.messageResId)
                        .setPositiveButton(type.okResId != null ? type.okResId : R.string.ok, okListener)
                        .setNegativeButton(type.cancelResId != null ? type.cancelResId : R.string.cancel, null);

        if (type.titleResId != null) {
            alertDialogBuilder.setTitle(type.titleResId);
        }

        return alertDialogBuilder.create();
    }

    @Override
    public final void onPause() {
        // Closes the dialog on every pause, so it is not shown again when the user returns.
        dismissAllowingStateLoss();
        super.onPause();
    }

    public enum Type implements Parcelable {
        COMBO(R.string.mixes_delete_ask),
        DESCRIPTION(R.string.comments_delete_title),
        CONSTRUCTOR_STEP(R.string.constructor_remove_effect_alert),
        CONSTRUCTOR_VARIANT(R.string.constructor_remove_photo_alert),
        BLOCK_USER(R.string.block_user_alert, R.string.block_user_alert_title, R.string.block_user_block, null),
        BLOCK_COMBO(R.string.block_combo_alert, R.string.block_combo_alert_title, R.string.block_combo_block, null),
        SD_VIDEO_LEAVE(R.string.sd_video_exit_dialog_message, R.string.sd_video_exit_dialog_title, R.string.sd_video_exit_dialog_yes, R.string.sd_video_exit_dialog_no);

        public final static String EXTRA = Type.class.getName();

        final int messageResId;
        final Integer titleResId;
        final Integer okResId;
        final Integer cancelResId;

        Type(int message) {
            // Message-only constants get no title and the default button labels.
            this(message, null, null, null);
        }

        Type(int message, Integer title, Integer ok, Integer cancel) {
            this.messageResId = message;
            this.titleResId = title;
            this.okResId = ok;
            this.cancelResId = cancel;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, so reordering or inserting constants changes which Type
            // an existing parcel restores. For example, SD_VIDEO_LEAVE is written as 6, and both
            // readers index values() with that number.
            dest.writeInt(this.ordinal());
        }

        public static final Parcelable.ClassLoaderCreator<Type> CREATOR = new Parcelable.ClassLoaderCreator<Type>() {
            @Override
            public Type createFromParcel(Parcel source, ClassLoader loader) {
                return Type.values()[source.readInt()];
            }

            @Override
            public Type createFromParcel(Parcel source) {
                return Type.values()[source.readInt()];
            }

            @Override
            public Type[] newArray(int size) {
                return new Type[size];
            }
        };
    }

}
