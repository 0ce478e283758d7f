// Stand-in for androidx.media3.transformer.ExportResult (media3-transformer, not served by any registry).
package androidx.media3.transformer;

/** Statistics of an export; the stand-in export produces none. */
public final class ExportResult {
    ExportResult() {
    }
}
