// Stand-in for androidx.media3.transformer.EditedMediaItem (media3-transformer, not served by any registry).
package androidx.media3.transformer;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;

/** A media item with the edits to apply when exporting it. */
public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final int frameRate;
    public final long durationUs;
    public final Effects effects;

    EditedMediaItem(MediaItem mediaItem, int frameRate, long durationUs, Effects effects) {
        this.mediaItem = mediaItem;
        this.frameRate = frameRate;
        this.durationUs = durationUs;
        this.effects = effects;
    }

    public static final class Builder {
        private final MediaItem mediaItem;
        private int frameRate = C.RATE_UNSET_INT;
        private long durationUs = C.TIME_UNSET;
        private Effects effects = Effects.EMPTY;

        public Builder(MediaItem mediaItem) {
            this.mediaItem = mediaItem;
        }

        /**
         * This stub stores any value, while media3 rejects a frame rate of zero or less with
         * IllegalArgumentException. setDurationUs skips the same positive-value check here.
         */
        public Builder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setDurationUs(long durationUs) {
            this.durationUs = durationUs;
            return this;
        }

        public Builder setEffects(Effects effects) {
            this.effects = effects;
            return this;
        }

        public EditedMediaItem build() {
            return new EditedMediaItem(mediaItem, frameRate, durationUs, effects);
        }
    }
}
