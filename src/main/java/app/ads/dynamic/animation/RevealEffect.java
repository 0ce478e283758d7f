package app.ads.dynamic.animation;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;

import app.ads.sdk.core.express.dynamic.model.AnimationSettings;
import com.bytedance.sdk.component.adexpress.dynamic.dynamicview.DynamicBaseWidget;

import java.util.ArrayList;

/**
 * Fades the view in while a wrapper's width or height grows from zero to the view's layout size.
 */
public class RevealEffect extends AnimationEffect {
    public float viewHeight;
    public float viewWidth;

    /**
     * Holds the animated view and a link back to the enclosing effect, which RevealListener reads
     * when the animation ends.
     */
    public class ViewWrapper {

        public final View view;
        public final RevealEffect outer = RevealEffect.this;

        public ViewWrapper(View view1) {

            view = view1;

        }

        public void setWidth(int width) {
            view.getLayoutParams().width = width;
            view.requestLayout();
        }

        public void setHeight(int height) {
            view.getLayoutParams().height = height;
            view.requestLayout();
        }
    }


    @Override
    public final ArrayList createAnimators() {
        // An ImageView inside a DynamicBaseWidget is replaced by its parent, so the whole widget
        // is revealed. The field is overwritten, so later reads see the parent.
        if (view instanceof ImageView && view.getParent() instanceof DynamicBaseWidget)
            view = (View) view.getParent();
        view.setAlpha(0.0F);
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(view, "alpha", new float[]{
                0.0F, 1.0F
        }).setDuration((int) (settings.duration * 1000));
        wrapper = new ViewWrapper(view);
        // Sizes come from the layout params, so they must be explicit pixel values. They are
        // captured before any animator changes them.
        viewHeight = view.getLayoutParams().height;
        viewWidth = view.getLayoutParams().width;
        ObjectAnimator anim2;
        // "left" and "right" grow the width. Every other direction, including null, grows the
        // height.
        if ("left".equals(settings.revealDirection) || "right".equals(settings.revealDirection))
            anim2 = ObjectAnimator.ofInt(wrapper, "width", new int[]{
                    0, (int) viewWidth
            }).setDuration((int) (settings.duration * 1000));
        else
            anim2 = ObjectAnimator.ofInt(wrapper, "height", new int[]{
                    0, (int) viewHeight
            }).setDuration((int) (settings.duration * 1000));
        // The end listener goes on the alpha animator at index 0 and receives the captured layout
        // height.
        ArrayList animators = new ArrayList();
        configure(anim1);
        animators.add(anim1);
        configure(anim2);
        animators.add(anim2);
        ((ObjectAnimator) animators.get(0)).addListener(new RevealListener(this, (int) viewHeight));
        return animators;
    }

    protected RevealEffect(View view, AnimationSettings settings) {
        super(view, settings);
    }

    public ViewWrapper wrapper;
}
