package app.ads.dynamic.animation;

import android.animation.ObjectAnimator;
import android.view.View;

import app.ads.sdk.core.express.dynamic.model.AnimationSettings;

import java.util.ArrayList;

public class SlideInEffect extends AnimationEffect
{

    @Override
    public final ArrayList createAnimators()
    {
        // Expects an explicit pixel width in the layout params. The view starts one full width to
        // the right and slides back to 0 while fading in.
        int viewWidth = view.getLayoutParams().width;
        // Set before the animator starts, so the view does not appear at its resting position
        // first.
        view.setTranslationX(viewWidth);
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(view, "translationX", new float[] {
                viewWidth, 0.0F
        }).setDuration((int)(settings.duration * 1000));
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(view, "alpha", new float[] {
                0.0F, 1.0F
        }).setDuration((int)(settings.duration * 1000));
        ArrayList animators = new ArrayList();
        configure(anim1);
        animators.add(anim1);
        configure(anim2);
        animators.add(anim2);
        return animators;
    }

    protected SlideInEffect(View view, AnimationSettings settings)
    {
        super(view, settings);
    }
}
