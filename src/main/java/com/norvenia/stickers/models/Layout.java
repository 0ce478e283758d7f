package com.norvenia.stickers.models;

/**
 * The canvas of a collage: its pixel size, no side longer than the max size it was made for
 * (the aspect is kept), and how its photo cells are clipped.
 */
public class Layout {

    /**
     * A square post, the size pattern and colour tiles are made for.
     */
    public static final Layout FACEBOOK = new Layout(1080, 1080, Integer.MAX_VALUE);

    private final Size size;
    private ClipParams clipParams = new ClipParams();

    public Layout(int width, int height, int maxSize) {
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        int longest = Math.max(w, h);
        if (maxSize > 0 && longest > maxSize) {
            float scale = maxSize / (float) longest;
            w = Math.max(1, Math.round(w * scale));
            h = Math.max(1, Math.round(h * scale));
        }
        this.size = new Size(w, h);
    }

    public Size getSize() {
        return size;
    }

    public ClipParams getClipParams() {
        return clipParams;
    }

    public void setClipParams(ClipParams clipParams) {
        this.clipParams = clipParams;
    }
}
