package app.ads.dynamic.animation;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import app.ads.sdk.core.express.dynamic.model.AnimationSettings;
import com.bytedance.sdk.component.adexpress.dynamic.dynamicview.e;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds one effect per settings entry for a single view and starts them all together.
 */
public class AnimationGroup
        implements e {
    public final ArrayList effects;

    @Override
    public final void b() {
        // Each reset is guarded on its own, so one failing effect does not stop the others from
        // resetting.
        for (Iterator iterator = effects.iterator(); iterator.hasNext(); ) {
            AnimationEffect effect = (AnimationEffect) iterator.next();
            try {
                effect.reset();
            } catch (Exception exception) {

            }
        }
    }

    public AnimationGroup(View view, List<AnimationSettings> animations) {
        effects = new ArrayList();
        Iterator iterator = animations.iterator();
        // Null entries and unrecognised types produce no effect and are skipped without error.
        do {
            if (!iterator.hasNext())
                break;
            AnimationSettings settings = (AnimationSettings) iterator.next();
            // make sure the shared factory instance exists
            if (AnimationFactory.instance == null) {
                synchronized (AnimationFactory.class) {
                    // Checked again inside the lock, so two threads that both saw null create only
                    // one instance.
                    if (AnimationFactory.instance == null) {
                        AnimationFactory.instance = new AnimationFactory();
                    }
                }
            }
            AnimationEffect effect = null;
            if (settings != null) {
                // Clipping is turned off on the parent and grandparent, so effects that move or
                // grow the view past its bounds stay visible. Missing ancestors are skipped.
                if (view.getParent() != null)
                    ((ViewGroup) view.getParent()).setClipChildren(false);
                if (view.getParent() != null && view.getParent().getParent() != null)
                    ((ViewGroup) view.getParent().getParent()).setClipChildren(false);
                // Type strings are matched exactly and are case-sensitive. "rubIn" maps to
                // RevealEffect and "cutIn" to SlideInEffect.
                if ("scale".equals(settings.type))
                    effect = new ScaleEffect(view, settings);
                else
                if ("translate".equals(settings.type))
                    effect = new TranslateEffect(view, settings);
                else
                if ("ripple".equals(settings.type))
                    effect = new RippleEffect(view, settings);
                else
                if ("marquee".equals(settings.type))
                    effect = new MarqueeEffect(view, settings);
                else
                if ("waggle".equals(settings.type))
                    effect = new WaggleEffect(view, settings);
                else
                if ("shine".equals(settings.type))
                    effect = new ShineEffect(view, settings);
                else
                if ("swing".equals(settings.type))
                    effect = new SwingEffect(view, settings);
                else
                if ("fade".equals(settings.type))
                    effect = new FadeEffect(view, settings);
                else
                if ("rubIn".equals(settings.type))
                    effect = new RevealEffect(view, settings);
                else
                if ("rotate".equals(settings.type))
                    effect = new RotateEffect(view, settings);
                else
                if ("cutIn".equals(settings.type))
                    effect = new SlideInEffect(view, settings);
                else
                if ("stretch".equals(settings.type))
                    effect = new StretchEffect(view, settings);
            }
            if (effect != null)
                effects.add(effect);
        } while (true);
    }

    public final void start() {
        for (Iterator iter = effects.iterator(); iter.hasNext(); ) {

            AnimationEffect effect = (AnimationEffect) iter.next();
            // A failure inside one effect is swallowed, so later effects still start. Animators of
            // that effect that started before the failure keep running.
            try {
                List<ObjectAnimator> effectAnimators = effect.animators;
                // A null animators list means the effect has nothing to start.
                if (effectAnimators == null) {
                    continue;
                }
                for (Iterator iter2 = effectAnimators.iterator(); iter2.hasNext(); ) {
                    ObjectAnimator animator = (ObjectAnimator) iter2.next();
                    animator.start();
                    // The listener is attached after start() and only when repeatCount is
                    // positive.
                    if (effect.settings.repeatCount > 0) {
                        animator.addListener(new EffectListener(effect, animator));
                    }
                }
            } catch (Exception e) {

            }
        }
    }

}
