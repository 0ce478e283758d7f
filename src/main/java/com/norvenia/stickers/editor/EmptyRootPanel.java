/*
 * A root panel with no title, no back-stack entry and no snapshot, whose view only gets an
 * elevation-tinted Material background.
 */
package com.norvenia.stickers.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * A root panel with an empty layout, which only draws its elevated background.
 */
public class EmptyRootPanel extends RootPanel {

    @Override
    public int getLayoutId() {
        return R.layout.stckr_edit_panel_empty;
    }

    @Override
    public int getTitleResId() {
        return R.string.empty_string;
    }

    /**
     * Returning the transaction unchanged keeps this panel off the back stack.
     */
    @Override
    public FragmentTransaction addToTransaction(FragmentTransaction transaction) {
        return transaction;
    }

    @Override
    @Nullable
    public Bundle captureState() {
        // With a null snapshot, savedChanges stays null and onBackPressed restores nothing.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // The 3 dp elevation is converted to pixels and used to tint the fill with the theme's
        // elevation overlay.
        view.setBackground(MaterialShapeDrawable.createWithElevationOverlay(requireContext(), UtilsCommon.dpToPx(3)));

        return view;
    }
}
