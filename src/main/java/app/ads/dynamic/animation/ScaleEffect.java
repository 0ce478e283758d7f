package app.ads.dynamic.animation;

import android.animation.ObjectAnimator;
import android.view.View;

import app.ads.sdk.core.express.dynamic.model.AnimationSettings;

import java.util.ArrayList;

public class ScaleEffect extends AnimationEffect
{
    @Override
    public final ArrayList createAnimators()
    {
        // Pulses the view: it grows by a tenth and returns to its own size within one duration,
        // keyframes 1.0, 1.1, 1.0 on both axes.
        ObjectAnimator animX = ObjectAnimator.ofFloat(view, "scaleX", new float[] {
            1.0F, 1.1F, 1.0F
        }).setDuration((int)(settings.duration * 1000));
        ObjectAnimator animY = ObjectAnimator.ofFloat(view, "scaleY", new float[] {
            1.0F, 1.1F, 1.0F
        }).setDuration((int)(settings.duration * 1000));
        ArrayList animators = new ArrayList();
        configure(animX);
        animators.add(animX);
        configure(animY);
        animators.add(animY);
        return animators;
    }

    protected ScaleEffect(View view, AnimationSettings settings)
    {
        super(view, settings);
    }
}
