// Stand-in for androidx.media3.effect.TextureOverlay (media3-effect, not served by any registry).
// Its members carry the names the in-tree subclass (RenderFramesOverlay) overrides.
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.Size;

/** An overlay drawn from a GL texture over each video frame. */
public abstract class TextureOverlay {
    /** Called with the video's size before the first frame. */
    public void configure(Size videoSize) {
    }

    /** Placement of the overlay. */
    public OverlaySettings b() {
        return new OverlaySettings.Builder().build();
    }

    /** GL texture id holding the overlay for the frame at presentationTimeUs. */
    public abstract int c(long presentationTimeUs) throws VideoFrameProcessingException;

    /** Size of the overlay texture. */
    public abstract Size d();
}
