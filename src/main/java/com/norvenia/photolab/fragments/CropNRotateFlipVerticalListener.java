/*
 * Click handler for the flip-vertical button: when an image is loaded, it clears the aspect
 * selection, flips the crop view vertically and records the active photo's crop as changed.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

class CropNRotateFlipVerticalListener implements View.OnClickListener {

    public final CropNRotateFragment fragment;

    public CropNRotateFlipVerticalListener(CropNRotateFragment fragment) {
        this.fragment = fragment;
    }
    public void onClick(View view) {
        if (fragment.cropView.getDrawable() == null) {
            return;
        }

        fragment.aspectRadioGroup.clearCheck();
        fragment.cropView.flipVertical();
        fragment.setCropChanged(true);
    }
}
