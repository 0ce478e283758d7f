// Stand-in for app.ads.sdk.core.express.dynamic.model.AnimationSettings (an ad SDK's dynamic-ad model;
// no source in the tree and no registry serves it).
package app.ads.sdk.core.express.dynamic.model;

/** One animation of a dynamic ad view, as the app.ads.dynamic.animation effects read it. */
public class AnimationSettings {
    /** Effect name: scale, translate, ripple, marquee, waggle, shine, swing, fade, rubIn, rotate, cutIn, stretch. */
    public String type;
    /** Length in seconds. */
    public double duration;
    public int repeatCount;
    /** "reverse" plays translate and fade backwards. */
    public String direction;
    /** left, right, top or bottom edge a reveal grows from. */
    public String revealDirection;
    /** Fade alphas, in percent. */
    public float startAlpha;
    public float endAlpha;
    public float offset;
    /** Swing amplitude in degrees. */
    public float swingAngle;
    public float translateXDp;
    public float translateYDp;
    public int marqueeTag;
    public int shineTag;
    public String rippleTag;
}
