/*
 * Confirmation dialog for unfollowing a user, showing their name in bold and a round profile
 * picture. show puts the name and picture URI into the arguments, attaches the caller's listener
 * and adds the fragment. onCreateDialog builds a Material alert from those arguments. Pressing the
 * unfollow button forwards the click to the listener, and the dialog dismisses itself whenever the
 * fragment pauses.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.CircleTransform;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import unnamed.CameraPreviewHelper;

public class UnFollowDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = UtilsCommon.getTag("UnFollowDialogFragment");

    /**
     * Lives only in this instance and not in the arguments, so after recreation from saved state
     * it is null and the unfollow press does nothing.
     */
    public DialogInterface.OnClickListener positiveListener;

    @NonNull
    @Override
    public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = getContext();
        // The cancel button has a null listener, so it only dismisses the dialog.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                .setPositiveButton(R.string.profile_unfollow_button, this)
                .setNegativeButton(R.string.cancel, null);

        View view = LayoutInflater.from(context)
                .inflate(R.layout.fragment_dialog_unfollow, null, false);

        Bundle params = getArguments();
        // Without arguments, the dialog is created without the custom view.
        if (params == null) {
            return builder.create();
        }

        String longPrintName = params.getString("username");
        String profilePicture = params.getString("userpic");

        TextView description = (TextView) view.findViewById(android.R.id.text1);
        // The name is HTML-escaped before being joined with bold tags, so markup in a name shows
        // as text; a null name passes null to joinThree.
        String html = context.getString(R.string.profile_unfollow_ask, CameraPreviewHelper.joinThree("<b>", longPrintName == null ? null : TextUtils.htmlEncode(longPrintName),  "</b>"));
        description.setText(CompatibilityHelper.fromHtml(html));

        ImageView profileView = (ImageView) view.findViewById(R.id.profile_picture);

        // Loads the picture URI cached on disk, centre-cropped and then made circular, with the
        // default userpic shown as the placeholder.
        Glide.with(this).asBitmap()
                .load(Utils.parseUriOrNull(profilePicture))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(new CenterCrop(), new CircleTransform())
                .placeholder(R.drawable.userpic_default)
                .into(profileView);

        builder.setView(view);

        // The oval outline keeps the view's shadow and clipping round to match the circular image.
        profileView.setOutlineProvider(GlideUtils.OvalOutlineOnLoadSetter.OVAL_OUTLINE_PROVIDER);

        return builder.create();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (positiveListener != null) {
            positiveListener.onClick(dialog, which);
        }
    }

    @Override
    public final void onPause() {
        dismissAllowingStateLoss();
        super.onPause();
    }

    /**
     * Reads the user's long print name and profile picture into the arguments, then adds the
     * fragment by tag; committing with state loss lets this run even after the activity saved its
     * state.
     */
    public static void show(FragmentActivity activity,
                            CompositionAPI.User user,
                            DialogInterface.OnClickListener listener) {
        UnFollowDialogFragment dialogFragment = new UnFollowDialogFragment();

        Bundle params = new Bundle();
        params.putString("username", user.getLongPrintName());
        params.putString("userpic", user.profilePicture);
        dialogFragment.setArguments(params);
        dialogFragment.positiveListener = listener;

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(dialogFragment, TAG);
        ft.commitAllowingStateLoss();
    }
}
