package com.norvenia.photolab.fragments;

import android.content.DialogInterface;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.stickers.utils.UtilsCommon;

import retrofit2.Callback;

/**
 * Confirmation dialog handler for unfollow. Only the positive button sends the request, using the
 * shared result callback.
 */
class ProfileHeaderFragment$3$1$2 implements DialogInterface.OnClickListener {

    public final CompositionAPI client;
    public final Callback callback;
    public final ProfileHeaderFragment$3$1 clickListener;

    public ProfileHeaderFragment$3$1$2(final ProfileHeaderFragment$3$1 clickListener, final CompositionAPI client, final Callback callback) {
        this.clickListener = clickListener;
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        // The dialog can outlive the fragment, so a late answer does nothing.
        if (UtilsCommon.isDead(this.clickListener.callback.fragment)) {
            return;
        }

        if (n == DialogInterface.BUTTON_POSITIVE) {
            this.client.unfollow(this.clickListener.user.uid).enqueue(this.callback);
        }
    }
}
