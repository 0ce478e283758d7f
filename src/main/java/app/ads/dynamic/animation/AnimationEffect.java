package app.ads.dynamic.animation;

import android.animation.ObjectAnimator;
import android.view.View;

import app.ads.sdk.core.express.dynamic.model.AnimationSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * One animation of a dynamic ad view. The subclass builds its animators from the settings when the
 * effect is created; AnimationGroup starts them and resets them.
 */
public abstract class AnimationEffect {
    /** The animated view; an effect may swap it for its parent while building its animators. */
    public View view;
    public final AnimationSettings settings;
    /** Built once by createAnimators; null means there is nothing to start. */
    public List<ObjectAnimator> animators;

    protected AnimationEffect(View view, AnimationSettings settings) {
        this.view = view;
        this.settings = settings;
        animators = createAnimators();
    }

    /** Builds this effect's animators, each passed through configure. */
    public abstract ArrayList<ObjectAnimator> createAnimators();

    /**
     * Applies what all effects share: a positive offset delays the start, in seconds like the
     * duration. The delay is kept when EffectListener starts the animator again for a repeat.
     */
    protected void configure(ObjectAnimator animator) {
        if (settings.offset > 0) {
            animator.setStartDelay((long) (settings.offset * 1000));
        }
    }

    /** Cancels the running animators; the view keeps the values it has reached. */
    public void reset() {
        if (animators == null) {
            return;
        }
        for (ObjectAnimator animator : animators) {
            animator.cancel();
        }
    }
}
