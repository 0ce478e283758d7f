/*
 * Click handler for the rotate button: when the crop view has an image, it clears the aspect
 * selection, rotates the image and marks the active photo's crop as changed.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

class CropNRotateRotateListener implements View.OnClickListener {

    public final CropNRotateFragment fragment;

    public CropNRotateRotateListener(CropNRotateFragment fragment) {
        this.fragment = fragment;
    }
    public void onClick(View view) {
        if (fragment.cropView.getDrawable() == null) {
            return;
        }

        // With no aspect checked, the rotated image keeps whatever ratio the view holds.
        fragment.aspectRadioGroup.clearCheck();
        fragment.cropView.rotate();
        fragment.setCropChanged(true);
    }
}
