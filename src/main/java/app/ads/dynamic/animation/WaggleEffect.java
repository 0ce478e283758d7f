package app.ads.dynamic.animation;

import android.animation.ObjectAnimator;
import android.view.View;

import app.ads.sdk.core.express.ContextProvider;
import app.ads.sdk.core.express.dynamic.model.AnimationSettings;
import app.ads.sdk.core.express.util.DimensionUtils;

import java.util.ArrayList;

public class WaggleEffect extends AnimationEffect
{

    @Override
    public final ArrayList createAnimators()
    {
        // Shakes right, then left, by 20 dp and returns to 0 within one duration. At density 2.0,
        // the keyframes are 0, 40, 0, -40, 0 px.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationX", new float[] {
            0.0F, DimensionUtils.dpToPx(ContextProvider.getContext(), 20F), 0.0F, 
            -DimensionUtils.dpToPx(ContextProvider.getContext(), 20F), 0.0F
        }).setDuration((int)(settings.duration * 1000));
        ArrayList animators = new ArrayList();
        configure(anim);
        animators.add(anim);
        return animators;
    }

    protected WaggleEffect(View view, AnimationSettings settings)
    {
        super(view, settings);
    }
}
