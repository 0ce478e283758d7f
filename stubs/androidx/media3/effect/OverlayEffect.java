// Stand-in for androidx.media3.effect.OverlayEffect (media3-effect, not served by any registry).
package androidx.media3.effect;

import androidx.media3.common.Effect;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A video effect that draws its overlays over each frame. Only holds them: the stand-in
 * Transformer has no frame pipeline that would draw them.
 */
public final class OverlayEffect implements Effect {
    public final ImmutableList<TextureOverlay> overlays;

    public OverlayEffect(List<TextureOverlay> overlays) {
        this.overlays = ImmutableList.copyOf(overlays);
    }
}
