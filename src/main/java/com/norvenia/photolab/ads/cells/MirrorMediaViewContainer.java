/*
 * Sizes a MediaView child to the aspect ratio given by setImageSize and paints a supplied bitmap
 * behind it to fill the area around the media. updateLayout runs on every size change and whenever
 * the bitmap or image size changes. It recomputes three shared matrices and the child's layout
 * params, and onDraw paints the bitmap only once updateLayout has set ready. When the bitmap's
 * ratio is within 0.2 of the image ratio, a centred copy is drawn between two flipped copies;
 * otherwise one scaled-to-cover copy is drawn.
 */
package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.MediaView;
import com.norvenia.stickers.utils.UtilsCommon;

public class MirrorMediaViewContainer extends FrameLayout {

    private static final String TAG = UtilsCommon.getTag("MirrorMediaViewContainer");

    public MediaView mediaView;

    public Bitmap bitmap;
    public boolean ready;

    public double viewAspect;
    public double imageAspect;

    public int imageWidth;
    public int imageHeight;

    /**
     * Lower bound in pixels (121dp) for the child's computed side, so a very wide or very tall
     * image still gets a child at least this big.
     */
    public final int minSize;

    /**
     * These three matrices map bitmap pixels onto the canvas for the three draws in onDraw. They
     * and the two rects below are overwritten on each updateLayout call rather than reallocated.
     */
    public final Matrix mirrorBottom = new Matrix();
    public final Matrix matrixCenter = new Matrix();
    public final Matrix mirrorTop = new Matrix();
    public final RectF srcRect = new RectF();
    public final RectF dstRect = new RectF();

    public MirrorMediaViewContainer(Context context) {
        super(context);
        minSize = UtilsCommon.dpToPx(121);
        initView();
    }

    public MirrorMediaViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        minSize = UtilsCommon.dpToPx(121);
        initView();
    }

    public MirrorMediaViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        minSize = UtilsCommon.dpToPx(121);
        initView();
    }

    public final void initView() {
        // A ViewGroup skips onDraw by default, so without this the bitmap would never be painted.
        setWillNotDraw(false);
        mediaView = new MediaView(getContext());
        // Every constructor calls initView, so mediaView is non-null by the time updateLayout
        // casts its layout params.
        addView(mediaView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // ready stays false until updateLayout has filled the matrices for the current bitmap, so
        // a new bitmap is never drawn with stale matrices. Painting before super.onDraw, and so
        // before children are dispatched, keeps the MediaView on top of the bitmap.
        if (bitmap != null && !bitmap.isRecycled() && ready) {
            canvas.drawBitmap(bitmap, matrixCenter, null);
            canvas.drawBitmap(bitmap, mirrorBottom, null);
            canvas.drawBitmap(bitmap, mirrorTop, null);
        }
        super.onDraw(canvas);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        // Real sizes are first known here, so the matrices and child params are rebuilt on every
        // resize.
        updateLayout();
    }

    public final void updateLayout() {
        FrameLayout.LayoutParams params = (LayoutParams) mediaView.getLayoutParams();
        // Both view and image sizes must be positive. An unlaid view or setImageSizeUndefined
        // (0x0) falls to the final else, which hides the bitmap and lets the child match the
        // parent.
        if (getHeight() > 0 && getWidth() > 0 && imageWidth > 0 && imageHeight > 0) {
            viewAspect = (double) getMeasuredWidth() / getMeasuredHeight();
            imageAspect = (double) imageWidth / imageHeight;

            // A ratio gap above 0.2 selects the cover branch. With a null bitmap no matrices are
            // set here, but the child sizing below still runs.
            if (bitmap == null || Math.abs((float) bitmap.getWidth() / bitmap.getHeight() - imageAspect) > .2) {
                if (bitmap != null) {
                    float dx = 0;
                    float dy = 0;
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    int widthCanvas = getWidth();
                    int heightCanvas = getHeight();
                    float scale;
                    // Cross-multiplied ratio test avoids division. For a 200x100 bitmap on
                    // 300x300: 60000 > 30000, so scale = 3, the scaled width is 600 and dx = -150,
                    // cropping 150 px on each side.
                    if (bitmapWidth * heightCanvas > widthCanvas * bitmapHeight) {
                        scale = (float) heightCanvas / bitmapHeight;
                        dx = (widthCanvas - bitmapWidth * scale) * .5f;
                    } else {
                        scale = (float) widthCanvas / bitmapWidth;
                        dy = (heightCanvas - bitmapHeight * scale) * .5f;
                    }
                    mirrorBottom.setScale(scale, scale);
                    mirrorBottom.postTranslate(Math.round(dx), Math.round(dy));
                    // All three matrices are equal, so onDraw paints the same covering image three
                    // times.
                    mirrorTop.set(mirrorBottom);
                    matrixCenter.set(mirrorBottom);
                    ready = true;
                }
            } else if (imageAspect > viewAspect) {
                float top;
                float bottom;
                if (bitmap != null) {
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    int widthCanvas = getWidth();
                    int heightCanvas = getHeight();
                    // need is one pixel above and excess one pixel below the content height, so
                    // neighbouring copies overlap. Example: width 1080, imageAspect 2, height 1000
                    // gives content 540, needHeight 541 and excessHeight 539.
                    int needHeight = (int) Math.ceil((float) (widthCanvas / imageAspect)) + 1;
                    int excessHeight = (int) Math.floor((float) (widthCanvas / imageAspect)) - 1;
                    srcRect.set(0, 0, bitmapWidth, bitmapHeight);
                    dstRect.set(0, 0, widthCanvas, needHeight);

                    // In the example, dy = (1000-539)/2 - 539 = -308.5, so the upper copy spans
                    // -308.5..232.5 and bottom = 232.5.
                    float dy = (heightCanvas - excessHeight) / 2f - excessHeight;
                    dstRect.offset(0, dy);
                    bottom = dstRect.bottom;
                    mirrorBottom.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
                    // preScale flips the source vertically about its own middle before the rect
                    // mapping, so this copy appears upside down.
                    mirrorBottom.preScale(1, -1, 0, bitmap.getHeight() / 2f);

                    dstRect.set(0, 0, widthCanvas, needHeight);
                    // In the example, dy = 230.5 + 539 = 769.5, so the lower copy spans
                    // 769.5..1310.5 and top = 769.5.
                    dy = (heightCanvas - excessHeight) / 2f + excessHeight;
                    dstRect.offset(0, dy);
                    top = dstRect.top;
                    mirrorTop.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
                    mirrorTop.preScale(1, -1, 0, bitmap.getHeight() / 2f);


                    // The unflipped centre band sits between the two mirrored copies: 232.5..769.5
                    // in the example, a 537 px band.
                    dstRect.set(0, bottom, widthCanvas, top);
                    matrixCenter.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);

                    ready = true;
                }

            } else {
                float left;
                float right;
                if (bitmap != null) {
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    int widthCanvas = getWidth();
                    int heightCanvas = getHeight();
                    int needWidth = (int) Math.ceil((float) (heightCanvas * imageAspect)) + 1;
                    int excessWidth = (int) Math.floor((float) (heightCanvas * imageAspect)) - 1;
                    srcRect.set(0, 0, bitmapWidth, bitmapHeight);
                    dstRect.set(0, 0, needWidth, heightCanvas);

                    float dx = (widthCanvas - excessWidth) / 2f - excessWidth;
                    dstRect.offset(dx, 0);
                    right = dstRect.right;
                    mirrorBottom.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
                    // Flips the source horizontally about its vertical centre line.
                    mirrorBottom.preScale(-1, 1, bitmap.getWidth() / 2f, 0);

                    dstRect.set(0, 0, needWidth, heightCanvas);
                    dx = (widthCanvas - excessWidth) / 2f + excessWidth;
                    dstRect.offset(dx, 0);
                    left = dstRect.left;
                    mirrorTop.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
                    mirrorTop.preScale(-1, 1, bitmap.getWidth() / 2f, 0);

                    // Spans from the right edge of the left copy to the left edge of the right
                    // copy.
                    dstRect.set(right, 0, left, heightCanvas);
                    matrixCenter.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
                    ready = true;
                }

            }
            // The child matches the view on one side and follows the image ratio on the other. For
            // example, width 1080 and ratio 2 give height 540, never less than minSize.
            if (imageAspect > viewAspect) {
                params.width = getMeasuredWidth();
                params.height = Math.max(minSize, (int) Math.ceil(params.width / imageAspect));
            } else {
                params.height = getMeasuredHeight();
                params.width = Math.max(minSize, (int) Math.ceil(params.height * imageAspect));
            }
            mediaView.setLayoutParams(params);
            // Measuring at once with EXACTLY specs makes the child's measured size match the new
            // params before the next layout pass.
            mediaView.measure(
                    View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
            );
            mediaView.setLayoutParams(params);
        } else {
            ready = false;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mediaView.setLayoutParams(params);
        }
    }

    public void setBitmapBlur(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Clearing ready keeps onDraw from painting the new bitmap with old matrices. It stays
        // false if updateLayout cannot run its main branch yet.
        ready = false;
        updateLayout();
        invalidate();
    }

    public void setImageSize(int width, int height) {
        // Setting the same size again skips both the recompute and the redraw.
        if (imageWidth != width || imageHeight != height) {
            imageWidth = width;
            imageHeight = height;
            updateLayout();
            invalidate();
        }
    }

    public void setImageSizeUndefined() {
        // A 0x0 size forces updateLayout into its fallback branch.
        setImageSize(0, 0);
    }
}
