package app.ads.dynamic.animation;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.view.View;

import app.ads.sdk.core.express.dynamic.ViewTags;
import app.ads.sdk.core.express.dynamic.model.AnimationSettings;
import app.ads.sdk.core.express.util.LayoutDirection;

import java.util.ArrayList;

public class ShineEffect extends AnimationEffect
{

    @Override
    @SuppressLint("ObjectAnimatorBinding")
    public final ArrayList createAnimators()
    {
        // The tag is set before the animator is built. The view needs a setShineValue(float)
        // setter, found by name.
        view.setTag(ViewTags.shineTagKey, Integer.valueOf(settings.shineTag));
        int startX = 0;
        int endX = 1;
        // run the shine the other way in right-to-left layouts
        if (view != null && LayoutDirection.isRtl(view.getContext())) {
            // The int ends are widened to float for ofFloat, so RTL runs 1.0 down to 0.0.
            startX = 1;
            endX = 0;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "shineValue", startX, endX)
                .setDuration((int) (settings.duration * 1000));
        ArrayList animators = new ArrayList();
        configure(animator);
        animators.add(animator);
        return animators;
    }

    protected ShineEffect(View view, AnimationSettings settings)
    {
        super(view, settings);
    }
}
