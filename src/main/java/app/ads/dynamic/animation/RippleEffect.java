package app.ads.dynamic.animation;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import app.ads.sdk.core.express.dynamic.ViewTags;
import app.ads.sdk.core.express.dynamic.model.AnimationSettings;

import java.util.ArrayList;

public class RippleEffect extends AnimationEffect
{

    @Override
    @SuppressLint("ObjectAnimatorBinding")
    public final ArrayList createAnimators()
    {
        // The view needs a setRippleValue(float) setter, found by name. Clipping is then turned
        // off three levels up, so the view must be nested at least three ViewGroups deep or the
        // casts throw.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "rippleValue", new float[] {
            0.0F, 1.0F
        }).setDuration((int)(settings.duration * 1000));
        ((ViewGroup)view.getParent()).setClipChildren(false);
        ((ViewGroup)view.getParent().getParent()).setClipChildren(false);
        ((ViewGroup)view.getParent().getParent().getParent()).setClipChildren(false);
        view.setTag(ViewTags.rippleTagKey, settings.rippleTag);
        ArrayList animators = new ArrayList();
        configure(anim);
        animators.add(anim);
        return animators;
    }

    protected RippleEffect(View view, AnimationSettings settings)
    {
        super(view, settings);
    }
}
