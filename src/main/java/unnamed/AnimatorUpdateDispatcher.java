/*
 * Routes ValueAnimator frame updates to one of two targets chosen by kind. Kind 0 calls a() on a
 * ViewPropertyAnimatorUpdateListener without passing the animator. Any other kind hands an
 * ExpandCollapseAnimationHelper, a Rect and the animator to that helper's static a.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Rect;

import androidx.core.view.ViewPropertyAnimatorUpdateListener;

import com.google.android.material.internal.ExpandCollapseAnimationHelper;

public final class AnimatorUpdateDispatcher implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object target;
    /**
     * Read only by the non-zero kinds, which cast it to Rect.
     */
    public final Object extra;

    public AnimatorUpdateDispatcher(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.kind) {
            case 0:
                ((ViewPropertyAnimatorUpdateListener) this.target).a();
                break;
            default:
                ExpandCollapseAnimationHelper.a((ExpandCollapseAnimationHelper) this.target, (Rect) this.extra, valueAnimator);
                break;
        }
    }
}
