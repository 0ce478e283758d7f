/*
 * Click handler for the flip-horizontal button: when the crop view has an image, it clears any
 * checked aspect button, flips the image horizontally and marks the active photo's crop as
 * changed.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

class CropNRotateFlipHorizontalListener implements View.OnClickListener {

    public final CropNRotateFragment fragment;

    public CropNRotateFlipHorizontalListener(CropNRotateFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        if (fragment.cropView.getDrawable() == null) {
            return;
        }

        // Clearing the aspect group first means no preset ratio stays checked once the image is
        // flipped.
        fragment.aspectRadioGroup.clearCheck();
        fragment.cropView.flipHorizontal();
        fragment.setCropChanged(true);
    }
}
