/*
 * Routes three unrelated callbacks to the object given to the constructor, casting it differently
 * for each one. Padding and zoom changes expect a ResultDrawFragment, and the activity result
 * expects a ShareDrawTransitionActivity. A given instance can therefore only serve the callbacks
 * that match its target's type; any other callback throws ClassCastException.
 */
package com.norvenia.photolab.draw;

import androidx.activity.result.ActivityResultCallback;

import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Map;

public final class FragmentCallbackAdapter implements StickersImageView.OnImagePaddingChangeListener, StickersImageView.OnZoomChangeListener, ActivityResultCallback {
    public final Object target;

    @Override
    public final void onPaddingChanged() {
        ResultDrawFragment resultDrawFragment = (ResultDrawFragment) this.target;
        // The crop rect is applied to the collage view only while the current painter uses the
        // alternate matrix; otherwise null is passed.
        resultDrawFragment.collageView.setCropRectF(resultDrawFragment.mCurrentPainter.useAltMatrix ? resultDrawFragment.cropRect : null);
    }

    @Override
    public final void onActivityResult(Object map) {
        ShareDrawTransitionActivity shareDrawTransitionActivity = (ShareDrawTransitionActivity) this.target;
        Map map2 = (Map) map;
        if (UtilsCommon.isActivityDead(shareDrawTransitionActivity)) {
            return;
        }
        // Share loading is switched off only when the result map shows storage access granted, and
        // only if the activity is still alive.
        if (PermissionHelper.Companion.isStorageGranted(map2)) {
            shareDrawTransitionActivity.setShareLoading(false, false);
        }
    }

    public FragmentCallbackAdapter(Object obj) {
        this.target = obj;
    }

    @Override
    public final void onZoomChanged() {
        ResultDrawFragment resultDrawFragment = (ResultDrawFragment) this.target;
        if (UtilsCommon.isFragmentDead(resultDrawFragment)) {
            return;
        }
        // The painter's stroke width and the radius preview both take the same zoom-scaled radius,
        // so they stay in step.
        float scaledRadius = resultDrawFragment.getScaledRadius();
        resultDrawFragment.mCurrentPainter.strokeWidth = scaledRadius;
        resultDrawFragment.updateRadiusPreview(scaledRadius);
    }
}
