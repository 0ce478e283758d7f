package app.ads.dynamic.animation;

import android.animation.ObjectAnimator;
import android.view.View;

import app.ads.sdk.core.express.ContextProvider;
import app.ads.sdk.core.express.dynamic.model.AnimationSettings;
import app.ads.sdk.core.express.util.DimensionUtils;
import app.ads.sdk.core.express.util.LayoutDirection;

import java.util.ArrayList;

public class TranslateEffect extends AnimationEffect
{
    @Override
    public final ArrayList createAnimators()
    {
        // Offsets are given in dp and converted with the app-wide context, not the view's context.
        float dynamicImageWidth = DimensionUtils.dpToPx(ContextProvider.getContext(), settings.translateXDp);
        float dynamicImageHeight = DimensionUtils.dpToPx(ContextProvider.getContext(), settings.translateYDp);
        // By default the view starts at the offset and moves back to its resting position of 0.
        float fromX = dynamicImageWidth;
        float fromY = dynamicImageHeight;
        float toX = 0.0f;
        float toY = 0.0f;
        if ("reverse".equals(settings.direction)) {
            // reverse moves away from the resting position instead of into it
            fromX = 0.0f;
            fromY = 0.0f;
            toX = dynamicImageWidth;
            toY = dynamicImageHeight;
        }

        // Only X is mirrored for right-to-left layouts. For example, an offset of 30 px becomes
        // -30 px, and Y is unchanged.
        if (LayoutDirection.isRtl(view.getContext())) {
            fromX = -fromX;
            toX = -toX;
        }

        // Applied before the animators start, so the first frame already sits at the start offset.
        view.setTranslationX(fromX);
        view.setTranslationY(fromY);
        ObjectAnimator animX = ObjectAnimator.ofFloat(view, "translationX", fromX, toX)
                .setDuration((int) (settings.duration * 1000));
        ObjectAnimator animY = ObjectAnimator.ofFloat(view, "translationY", fromY, toY)
                .setDuration((int) (settings.duration * 1000));
        ArrayList animators = new ArrayList();
        configure(animX);
        animators.add(animX);
        configure(animY);
        animators.add(animY);
        return animators;
    }

    protected TranslateEffect(View view, AnimationSettings settings)
    {
        super(view, settings);
    }
}
