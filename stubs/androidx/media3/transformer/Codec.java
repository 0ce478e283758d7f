// Stand-in for androidx.media3.transformer.Codec (media3-transformer, not served by any registry).
package androidx.media3.transformer;

/** A media codec used by an export. */
public interface Codec {
    /** Creates the decoders an asset loader reads with. */
    interface DecoderFactory {
    }
}
