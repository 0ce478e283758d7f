package app.ads.dynamic.animation;

import android.animation.ObjectAnimator;
import android.view.View;

import app.ads.sdk.core.express.dynamic.model.AnimationSettings;

import java.util.ArrayList;

public class FadeEffect extends AnimationEffect
{
    @Override
    public final ArrayList createAnimators()
    {
        // Alpha settings are percentages; startAlpha 30 and endAlpha 100 give 0.3 to 1.0.
        float from = settings.startAlpha / 100.0F;
        float to = settings.endAlpha / 100.0F;
        // The ends are swapped only for "reverse" with an offset of zero or less. A positive
        // offset keeps the start-to-end order.
        if ("reverse".equals(settings.direction) && settings.offset <= 0) {
            float t = from;
            from = to;
            to = t;
        }

        // Set before the animator starts, so the view already shows the start alpha.
        view.setAlpha(from);
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(view, "alpha", from, to)
                .setDuration((int) (settings.duration * 1000));
        ArrayList animators = new ArrayList();
        configure(anim1);
        animators.add(anim1);
        return animators;
    }

    protected FadeEffect(View view, AnimationSettings settings)
    {
        super(view, settings);
    }
}
