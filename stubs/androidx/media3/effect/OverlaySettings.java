// Stand-in for androidx.media3.effect.OverlaySettings (media3-effect, not served by any registry).
package androidx.media3.effect;

/** How an overlay is placed on the video frame: here its x and y scale. */
public final class OverlaySettings {
    public final float scaleX;
    public final float scaleY;

    OverlaySettings(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public static final class Builder {
        private float scaleX = 1f;
        private float scaleY = 1f;

        public Builder setScale(float x, float y) {
            this.scaleX = x;
            this.scaleY = y;
            return this;
        }

        public OverlaySettings build() {
            return new OverlaySettings(scaleX, scaleY);
        }
    }
}
