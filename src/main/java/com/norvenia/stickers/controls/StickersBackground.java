/*
 * Renders a blurred backdrop from a provider's cropped image stickers into a cached square bitmap,
 * then stretches that bitmap over the drawable's bounds. A draw rebuilds the bitmap only when the
 * provider reports a change for the current blur radius or the bitmap is missing or recycled. A
 * rebuild picks which stickers to show, draws them through a matrix that maps the unit square onto
 * the bitmap with the provider's ratio folded in, and blurs the result. The two providers differ
 * in where stickers come from: a live CollageView, or a fixed list whose bitmaps are reused.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;

import com.norvenia.stickers.models.Adjustable;
import com.norvenia.stickers.models.Clip;
import com.norvenia.stickers.models.ClipParams;
import com.norvenia.stickers.models.RectClip;
import com.norvenia.stickers.utils.BlurHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class StickersBackground extends BitmapDrawable implements Adjustable {
    /**
     * Side length in pixels of the square render bitmap, also reported as both intrinsic
     * dimensions.
     */
    public final int size;
    public final ClipParams clipParams;
    /**
     * Blur radius relative to a 200-pixel bitmap; scaled by size/200 before blurring and passed to
     * the provider as its change key.
     */
    public float blurRadius = 12F;
    /**
     * Cached render, reused across draws and reallocated only when null or recycled.
     */
    public Bitmap renderedBitmap;
    public final Rect destRect = new Rect();
    public StickersProvider provider;
    /**
     * Unit-square clip attached to a sticker that is shown alone, so that sticker fills the whole
     * background.
     */
    public final RectClip clip = new RectClip(new RectF(0.0f, 0.0f, 1.0f, 1.0f));

    public StickersBackground(StickersProvider provider, int size) {
        this.size = size;
        this.clipParams = new ClipParams(0.f, 0.f, 0.0f, 0.5f, 0.f, false, false, false, false, false);
        this.provider = provider;
    }

    @Override
    public final void draw(Canvas canvas) {
        // Rebuild path: runs only with a provider and when it reports a change or the cache is
        // unusable; otherwise the cached bitmap is simply drawn.
        if (provider != null && (provider.needsUpdate(blurRadius) || renderedBitmap == null || renderedBitmap.isRecycled())) {
            List<StickerDrawable> stickers = provider.getStickers(blurRadius);
            // A single sticker gets the full-frame clip; with several, each keeps its own clip
            // unless the grid test below reduces them to one.
            if (stickers.size() == 1) {
                stickers.get(0).attachClip(clip);
            } else {
                List<Clip> clips = new ArrayList<>();
                for (StickerDrawable sticker : stickers) {
                    clips.add(sticker.clip);
                }
                if (clips.size() > 0) {
                    // Sample a 10x10 grid; if some cells are uncovered, keep only the sticker covering the most cells
                    int size = 10;
                    // hits counts covered cells per clip; best holds, per cell, the index of the
                    // only clip covering it, or -1 when none or several do.
                    int[] hits = new int[clips.size()];
                    int[] best = new int[size * size];
                    boolean empty = false;
                    for (int i = 0; i < size * size; i++) {
                        int y = (int) Math.floor(i / size);
                        int x = i % size;
                        best[i] = -1;
                        boolean hit = false;
                        for (int j = 0; j < clips.size(); j++) {
                            // Sample points run from 0 to 1 inclusive in steps of 1/9 and are
                            // tested with a 0.01 tolerance; a second hit in the same cell sets
                            // best back to -1.
                            if (clips.get(j).contains(x / (size - 1.0F), y / (size - 1.0F), 0.01f)) {
                                best[i] = hit ? -1 : j;
                                hits[j]++;
                                hit = true;
                            }
                        }
                        if (!hit) {
                            empty = true;
                        }
                    }
                    // Only when some cell is uncovered does the sticker covering the most cells
                    // win. On a tie, best is scanned in row-major order and the first cell owned
                    // solely by the candidate or by the current pick decides; while nothing is
                    // picked, cells with no sole owner also count against the candidate.
                    if (empty) {
                        int max = 0;
                        int stickerIndex = -1;
                        for (int i = 0; i < hits.length; i++) {
                            int h = hits[i];
                            boolean alone = false;
                            if (h > max) {
                                alone = true;
                            } else if (h == max) {
                                for (int j = 0; j < best.length; j++) {
                                    if ((best[j] == stickerIndex || best[j] == i)) {
                                        if (best[j] == i) {
                                            alone = true;
                                        }
                                        break;
                                    }
                                }
                            }
                            if (alone) {
                                max = h;
                                stickerIndex = i;
                            }
                        }
                        if (stickerIndex != -1) {
                            StickerDrawable sticker = stickers.get(stickerIndex);
                            // The provider's list is cleared and refilled in place, so only the
                            // winner is drawn, now with the full-frame clip.
                            stickers.clear();
                            stickers.add(sticker);
                            sticker.attachClip(clip);
                        }
                        Arrays.toString(hits);
                    }
                }
            }
            if (renderedBitmap == null || renderedBitmap.isRecycled()) {
                renderedBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            }
            // Clears the reused bitmap to an opaque fill so nothing from the previous render
            // remains.
            renderedBitmap.eraseColor(0xff1e1f24);
            // The canvas is scaled vertically by the provider ratio while the matrix maps the unit
            // square to width × height/ratio, so the two cancel and the unit square still fills
            // the bitmap. Example: size 400 and provider ratio 2 give ratio 0.5, a matrix onto 400
            // × 200, and a canvas y-scale of 2 back to 400 × 400.
            float ratio = 1.f / provider.getRatio();
            Canvas bitmapCanvas = new Canvas(renderedBitmap);
            bitmapCanvas.scale(1.f, 1.f / ratio);
            float width = bitmapCanvas.getWidth() * 1.f;
            float height = bitmapCanvas.getHeight() * ratio;
            Matrix matrix = new Matrix();
            matrix.postScale(width, height);
            Matrix inverse = new Matrix();
            // Each sticker receives both the unit-to-canvas matrix and its inverse.
            matrix.invert(inverse);

            if (stickers.size() > 0) {
                for (StickerDrawable sticker : stickers) {
                    // Every drawn sticker gets this drawable's clipParams before it draws.
                    sticker.clip.setClipParams(clipParams);
                    sticker.drawSticker(bitmapCanvas, matrix, inverse);
                }
            }
            // The radius scales with the bitmap and is floored at 2: blurRadius 12 on a 400-pixel
            // bitmap gives 24, on 100 pixels 6, and 0 still gives 2.
            BlurHelper.blur(renderedBitmap, Math.max(2, (int) (blurRadius * size / 200F)));
        }
        if (renderedBitmap == null) return;
        Paint paint = getPaint();
        Rect rect = getBounds();
        // FILL stretches the square bitmap over the whole bounds without keeping its aspect.
        Gravity.apply(Gravity.FILL, renderedBitmap.getWidth(), renderedBitmap.getHeight(), rect, destRect);
        canvas.drawBitmap(renderedBitmap, null, destRect, paint);
    }

    @Override
    public final int getIntrinsicWidth() {
        return size;
    }

    @Override
    public final int getIntrinsicHeight() {
        return size;
    }

    public interface StickersProvider {
        boolean needsUpdate(float value);

        ArrayList<StickerDrawable> getStickers(float value);

        float getRatio();
    }

    public abstract static class CollageStickersProvider implements StickersProvider {
        /**
         * Starts at -1, so the first needsUpdate call reports a change unless the value passed is
         * also -1.
         */
        public float lastValue = -1f;

        public abstract CollageView getView();

        @Override
        public final float getRatio() {
            CollageView view = getView();
            float ratio = view != null ? view.getRatio() : -1;
            // Falls back to 1 when there is no view or its ratio is not positive.
            return ratio > 0 ? ratio : 1f;
        }

        @Override
        public final ArrayList<StickerDrawable> getStickers(float value) {
            // Records the value for needsUpdate to compare against. Eligible stickers are cropped
            // images with a clip and an image Uri; each is rebuilt from its saved state with the
            // view's image loader, and needsUpdate uses the same filter.
            lastValue = value;
            ArrayList<StickerDrawable> stickers = new ArrayList<>();
            CollageView view = getView();
            if (view != null) {
                Iterator<StickerDrawable> iterator = view.getStickersIterator();
                while (iterator.hasNext()) {
                    StickerDrawable it = iterator.next();
                    if (it instanceof CroppedImageStickerDrawable && it.hasClip() && ((CroppedImageStickerDrawable) it).imageUri != null) {
                        Bundle state = it.saveState();
                        StickerDrawable sticker = StickerDrawable.create(view.getContext(), state, view.imageLoader);
                        stickers.add((CroppedImageStickerDrawable) sticker);
                    }
                }
            }
            return stickers;
        }

        @Override
        public final boolean needsUpdate(float value) {
            // Reports a change when the blur value differs from the last render, or when any
            // eligible sticker has a dirty flag set under the Integer.MAX_VALUE mask.
            if (lastValue != value) {
                return true;
            }
            CollageView view = getView();
            if (view != null) {
                Iterator<StickerDrawable> iterator = view.getStickersIterator();
                while (iterator.hasNext()) {
                    StickerDrawable it = iterator.next();
                    if (it instanceof CroppedImageStickerDrawable && it.hasClip() && ((CroppedImageStickerDrawable) it).imageUri != null && it.hasDirtyFlag(Integer.MAX_VALUE)) {
                        return true;
                    }
                }
            }
            return false;
        }

    }

    public static class ListStickersProvider implements StickersProvider {
        public final Context context;
        public final List<StickerDrawable> stickers;
        public final float ratio;

        public ListStickersProvider(Context context, ArrayList<StickerDrawable> stickers, float ratio) {
            this.context = context;
            this.stickers = stickers;
            this.ratio = ratio;
        }

        /**
         * Always false, so these stickers are rendered only when the cached bitmap is missing or
         * recycled.
         */
        @Override
        public final boolean needsUpdate(float value) {
            return false;
        }

        @Override
        public final float getRatio() {
            return ratio;
        }

        @Override
        public final ArrayList<StickerDrawable> getStickers(float value) {
            ArrayList<StickerDrawable> stickers = new ArrayList<>();
            for (StickerDrawable it : this.stickers) {
                if (it instanceof CroppedImageStickerDrawable && it.hasClip() && ((CroppedImageStickerDrawable) it).imageUri != null) {
                    // Each copy is rebuilt from saved state with a BitmapImageLoader holding the
                    // original's bitmap, so its image is delivered inside the load call.
                    Bitmap bitmap = ((CroppedImageStickerDrawable) it).bitmap;
                    Bundle state = it.saveState();
                    BitmapImageLoader loader = new BitmapImageLoader(bitmap);
                    StickerDrawable sticker = StickerDrawable.create(context, state, loader);
                    stickers.add(sticker);
                }
            }
            return stickers;
        }
    }

    @Override
    public final void setValue(float value) {
        // Float.MIN_VALUE restores the default 12; other values, zero included, are taken as
        // given. With CollageStickersProvider a new radius triggers a rebuild through needsUpdate;
        // ListStickersProvider ignores it.
        blurRadius = value == Float.MIN_VALUE ? 12F : value;
    }
}
