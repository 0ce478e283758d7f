// Stand-in for androidx.media3.transformer.DefaultDecoderFactory (media3-transformer, not served by any registry).
package androidx.media3.transformer;

import android.content.Context;

/** The platform's decoders; the stand-in creates none, as nothing decodes here. */
public final class DefaultDecoderFactory implements Codec.DecoderFactory {
    public DefaultDecoderFactory(Context context) {
    }
}
