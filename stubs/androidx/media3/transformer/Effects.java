// Stand-in for androidx.media3.transformer.Effects (media3-transformer, not served by any registry).
package androidx.media3.transformer;

import androidx.media3.common.Effect;
import androidx.media3.common.audio.AudioProcessor;

import com.google.common.collect.ImmutableList;

import java.util.List;

/** The audio processors and video effects to apply to an item. */
public final class Effects {
    public static final Effects EMPTY = new Effects(ImmutableList.of(), ImmutableList.of());

    public final ImmutableList<AudioProcessor> audioProcessors;
    public final ImmutableList<Effect> videoEffects;

    public Effects(List<AudioProcessor> audioProcessors, List<Effect> videoEffects) {
        this.audioProcessors = ImmutableList.copyOf(audioProcessors);
        this.videoEffects = ImmutableList.copyOf(videoEffects);
    }
}
