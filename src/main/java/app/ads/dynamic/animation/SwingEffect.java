package app.ads.dynamic.animation;

import android.animation.ObjectAnimator;
import android.view.View;

import app.ads.sdk.core.express.dynamic.model.AnimationSettings;

import java.util.ArrayList;

public class SwingEffect extends AnimationEffect
{

    @Override
    public final ArrayList createAnimators()
    {
        // Swings out to swingAngle and back twice in one duration. With swingAngle 15, the
        // rotation goes 0, 15, 0, 15, 0.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(view, "rotation", new float[] {
            0.0F, settings.swingAngle, 0.0F, settings.swingAngle, 0.0F
        }).setDuration((int)(settings.duration * 1000));
        ArrayList animators = new ArrayList();
        configure(anim1);
        animators.add(anim1);
        return animators;
    }

    protected SwingEffect(View view, AnimationSettings settings)
    {
        super(view, settings);
    }


}
