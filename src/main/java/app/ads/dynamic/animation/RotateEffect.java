package app.ads.dynamic.animation;

import android.animation.ObjectAnimator;
import android.view.View;

import app.ads.sdk.core.express.dynamic.model.AnimationSettings;

import java.util.ArrayList;

public class RotateEffect extends AnimationEffect
{

    @Override
    public final ArrayList createAnimators()
    {
        // Makes one full turn from 0 to 360 degrees. Duration is in seconds and truncated: 0.7505
        // becomes 750 ms.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "rotation", new float[] {
                0.0F, 360F
        }).setDuration((int)(settings.duration * 1000));
        ArrayList animators = new ArrayList();
        configure(anim);
        animators.add(anim);
        return animators;
    }

    protected RotateEffect(View view, AnimationSettings settings)
    {
        super(view, settings);
    }
}
