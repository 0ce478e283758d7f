package app.ads.dynamic.animation;

/**
 * The shared factory instance; AnimationGroup creates it, with double-checked locking on this
 * class, before it builds the effects.
 */
public class AnimationFactory {
    public static volatile AnimationFactory instance;
}
