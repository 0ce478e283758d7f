package com.norvenia.photolab.fragments;

import android.view.View;

class CropNRotateFragment$8 implements View.OnClickListener {

    public final CropNRotateFragment fragment;

    public CropNRotateFragment$8(CropNRotateFragment fragment) {
        this.fragment = fragment;
    }
    public void onClick(View view) {
        // Flip_vertical does nothing until an image is loaded. Clearing the aspect check sends
        // uncheck events, which are ignored.
        if (fragment.cropView.getDrawable() == null) {
            return;
        }

        fragment.aspectRadioGroup.clearCheck();
        fragment.cropView.flipVertical();
        fragment.setCropChanged(true);
    }
}
