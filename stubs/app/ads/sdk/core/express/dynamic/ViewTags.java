// Stand-in for app.ads.sdk.core.express.dynamic.ViewTags (an ad SDK's dynamic-ad helpers; no source in
// the tree and no registry serves it).
package app.ads.sdk.core.express.dynamic;

/** Keys of View.setTag(int, Object) under which the effects store their settings. */
public final class ViewTags {
    // Keys must look like application resource ids (package byte 0x7f); type byte 0x7f is unused by aapt.
    public static final int shineTagKey = 0x7f7f0001;
    public static final int marqueeTagKey = 0x7f7f0002;
    public static final int rippleTagKey = 0x7f7f0003;

    private ViewTags() {
    }
}
