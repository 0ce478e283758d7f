package app.ads.dynamic.animation;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.ads.sdk.core.express.dynamic.model.AnimationSettings;
import com.bytedance.sdk.component.adexpress.dynamic.dynamicview.DynamicImageView;

import java.util.ArrayList;

public class StretchEffect extends AnimationEffect
{

    @Override
    public final ArrayList createAnimators()
    {
        // An ImageView inside a DynamicImageView is replaced by its parent. Clipping is turned on
        // for that parent and its own parent, keeping the stretch within the widget's bounds.
        if (view instanceof ImageView && view.getParent() instanceof DynamicImageView) {
            view = (View) view.getParent();
            ((ViewGroup)view).setClipChildren(true);
            ((ViewGroup)view.getParent()).setClipChildren(true);
        }
        // Whichever view is now held, possibly the parent, needs a setStretchValue(float) setter.
        // The value runs 0 to 1.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "stretchValue", new float[] {
                0.0F, 1.0F
        }).setDuration((int)(settings.duration * 1000));
        ArrayList animators = new ArrayList();
        configure(anim);
        animators.add(anim);
        return animators;
    }

    protected StretchEffect(View view, AnimationSettings settings)
    {
        super(view, settings);
    }
}
