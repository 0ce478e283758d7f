// Stand-in for androidx.media3.transformer.Composition (media3-transformer, not served by any registry).
package androidx.media3.transformer;

/** What an export reads: here a single edited item. */
public final class Composition {
    public final EditedMediaItem editedMediaItem;

    Composition(EditedMediaItem editedMediaItem) {
        this.editedMediaItem = editedMediaItem;
    }
}
