// Stand-in for androidx.media3.transformer.TransformationRequest (media3-transformer, not served by any registry).
package androidx.media3.transformer;

/** Output format an export asks for; only passed to fallback callbacks, which never run here. */
public final class TransformationRequest {
    TransformationRequest() {
    }
}
