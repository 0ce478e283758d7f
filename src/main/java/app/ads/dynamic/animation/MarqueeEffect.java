package app.ads.dynamic.animation;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.view.View;

import app.ads.sdk.core.express.dynamic.ViewTags;
import app.ads.sdk.core.express.dynamic.model.AnimationSettings;

import java.util.ArrayList;

public class MarqueeEffect extends AnimationEffect
{

    @Override
    @SuppressLint("ObjectAnimatorBinding")
    public final ArrayList createAnimators()
    {
        // The view must provide a setMarqueeValue(float) setter, which ObjectAnimator finds by
        // name. The value runs 0 to 1, so a duration of 1.5 gives 1500 ms.
        view.setTag(ViewTags.marqueeTagKey, Integer.valueOf(settings.marqueeTag));
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "marqueeValue", new float[] {
            0.0F, 1.0F
        }).setDuration((int)(settings.duration * 1000));
        ArrayList animators = new ArrayList();
        configure(anim);
        animators.add(anim);
        return animators;
    }

    protected MarqueeEffect(View view, AnimationSettings settings)
    {
        super(view, settings);
    }
}
