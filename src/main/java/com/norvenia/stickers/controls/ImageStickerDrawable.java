/*
 * Shows an image sticker whose picture is fetched asynchronously by URI and drawn with optional 3D
 * camera tilt, frame, drop shadow, inner shadow and edge blur. Either constructor ends in
 * loadResources, whose loader callbacks fill drawable or bitmap, imageBounds, the aspect ratio and
 * imageMatrix. drawContent then takes one of three paths: a drawable stretched from a maxSize
 * square, a direct path for CroppedImageStickerDrawable with clip effects, or a cached
 * pre-rendered bitmap that is rebuilt only when dirty flags demand it. In freeRotate mode, moveBy
 * turns drags into rotateX/rotateY, and the animators and saveState read and write the same tilt
 * fields.
 */
package com.norvenia.stickers.controls;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.norvenia.stickers.frames.Frame;
import com.norvenia.stickers.frames.FrameDrawable;
import com.norvenia.stickers.frames.FrameDrawableFactory;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.BlurHelper;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.SimpleAnimatorListener;
import com.norvenia.stickers.utils.UtilsCommon;

public class ImageStickerDrawable extends StickerDrawable {

    public static final String TAG = UtilsCommon.getTag("ImageStickerDrawable");

    public final static StickerKind KIND = StickerKind.Image;
    /**
     * Shared by every snap animator this class creates.
     */
    public static final DecelerateInterpolator INTERPOLATOR = new DecelerateInterpolator();

    /**
     * Source of the image; saveState stores it under "image_uri" and the Bundle constructor
     * requires it there.
     */
    public final Uri imageUri;

    /**
     * When both drawable and bitmap are set, drawContent uses drawable and ignores bitmap.
     */
    public Bitmap bitmap;
    public Bitmap blurBitmap;
    /**
     * Set on each newly loaded bitmap so the 30x30 blur cache in drawContent is redrawn from the
     * new pixels.
     */
    public boolean blurDirty;
    public Drawable drawable;

    /**
     * When null, loadResources only configures strokePaint and requests nothing.
     */
    public IAsyncImageLoader imageLoader;
    /**
     * Left and top stay 0; the load callbacks set right and bottom to the source's pixel size, so
     * width and height equal that size.
     */
    public final RectF imageBounds = new RectF(0, 0, 0, 0);
    public final Matrix imageMatrix = new Matrix();
    /**
     * Scratch matrix that divides the sticker rect by parentScale before sizing the cache bitmap.
     */
    public final Matrix normalizeMatrix = new Matrix();

    /**
     * Half-size ALPHA_8 mask shared by the inner-shadow and blur passes; reallocated only when its
     * size no longer matches.
     */
    public Bitmap shadowBitmap;

    /**
     * Starts at -1 here and at 255 from a Bundle; drawContent draws any value outside 1..255 as
     * 255, so -1 and 0 both render opaque.
     */
    public int alpha = -1;

    /**
     * Created on first use in applyCameraRotation.
     */
    public Camera camera;
    public final Matrix cameraMatrix = new Matrix();
    /**
     * Tilt angles in degrees; moveBy and the animators fold every write back into 0..360.
     */
    public float rotateX;
    public float rotateY;
    public float rotateZ;

    /**
     * When true, drags tilt the image instead of moving it, the normal focus border is skipped and
     * a stroke plus perspective icon are drawn instead.
     */
    public boolean freeRotate = false;
    public final Paint strokePaint = new Paint(Paint.DITHER_FLAG);

    /**
     * Ignored by drawContent whenever a clip is set.
     */
    public FrameDrawable frameDrawable;

    /**
     * Starts loading the image right away through loadResources.
     */
    public ImageStickerDrawable(Context context, Uri imageUri, IAsyncImageLoader imageLoader) {
        super(context);
        this.imageUri = imageUri;
        this.imageLoader = imageLoader;
        loadResources();
    }

    /**
     * Restores a sticker from saveState output; a missing or non-Uri "image_uri" throws
     * IllegalStateException, and a "frame" entry that is not a Frame throws
     * IllegalArgumentException.
     */
    public ImageStickerDrawable(Context context, Bundle state, IAsyncImageLoader imageLoader) {
        super(context, state);

        Object uri = state.get("image_uri");
        if (uri instanceof Uri) {
            this.imageUri = (Uri) uri;
        } else {
            throw new IllegalStateException("");
        }

        alpha = state.getInt("image_alpha", 255);

        rotateX = state.getFloat("camera_rotate_x", 0);
        rotateY = state.getFloat("camera_rotate_y", 0);
        rotateZ = state.getFloat("camera_rotate_z", 0);

        this.imageLoader = imageLoader;

        if (state.containsKey("frame")) {
            Object obj = state.get("frame");
            if (obj instanceof Frame) {
                this.frameDrawable = FrameDrawableFactory.create(context, (Frame) obj);
                // Flag 8 is one of the bits in the mask 14 that drawContent checks, so the cached
                // render is rebuilt with the frame.
                markDirty(8);
            } else {
                throw new IllegalArgumentException("Undefined data format!");
            }
        }

        loadResources();
    }

    @Override
    public StickerKind getKind() {
        return KIND;
    }

    /**
     * Cleared by every load callback; nothing in this class sets it to true.
     */
    public boolean loading = false;

    /**
     * Configures strokePaint on every call, then asks imageLoader for imageUri unless there is no
     * loader or a WatermarkStickerDrawable reports isNoWatermark.
     */
    private void loadResources() {

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(frameColor);
        strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, Resources.getSystem().getDisplayMetrics()));

        if (imageLoader == null) return;

        if(this instanceof WatermarkStickerDrawable && ((WatermarkStickerDrawable) this).isNoWatermark()) {
            return;
        }

        imageLoader.load(imageUri, this, new IAsyncImageLoader.OnLoaded() {
            @Override
            public boolean onBitmapLoading(Uri uri, Bitmap bitmap) {
                loading = false;
                return false;
            }

            @Override
            public void onDrawableLoaded(Drawable drawable, Uri uri) {
                loading = false;
                ImageStickerDrawable.this.drawable = drawable;

                // A Drawable reports -1 when it has no intrinsic size; the sticker then gets a
                // square aspect and imageBounds is left as it was.
                if (drawable.getIntrinsicWidth() == -1 || drawable.getIntrinsicHeight() == -1) {
                    setAspectRatio(1f);
                } else {
                    imageBounds.right = drawable.getIntrinsicWidth();
                    imageBounds.bottom = drawable.getIntrinsicHeight();

                    setAspectRatio(imageBounds.width() / imageBounds.height());

                    // imageMatrix is refitted only when a bitmap was already loaded.
                    if (ImageStickerDrawable.this.bitmap != null) {
                        imageMatrix.setRectToRect(imageBounds, ImageStickerDrawable.this.rect, Matrix.ScaleToFit.FILL);
                    }
                }
                reclip();
            }

            @Override
            public void onBitmapLoaded(Uri uri, Bitmap bitmap) {
                loading = false;
                // A recycled bitmap cannot be drawn, so it fails fast with the URI in the message.
                if (bitmap.isRecycled()) {
                    throw new IllegalStateException(TAG + " Bitmap (" + imageUri.toString() + ") is recycled!");
                }
                ImageStickerDrawable.this.bitmap = bitmap;
                blurDirty = true;

                imageBounds.right = bitmap.getWidth();
                imageBounds.bottom = bitmap.getHeight();

                // An 800x600 bitmap gives an aspect ratio of 800/600 ≈ 1.333.
                setAspectRatio(imageBounds.width() / imageBounds.height());

                if (ImageStickerDrawable.this.bitmap != null) {
                    imageMatrix.setRectToRect(imageBounds, ImageStickerDrawable.this.rect, Matrix.ScaleToFit.FILL);
                }
                reclip();
            }

            // Clears both sources so drawContent draws nothing for this sticker.
            @Override
            public void onLoadFailed() {
                loading = false;
                drawable = null;
                bitmap = null;
            }
        });
    }

    /**
     * Shifts by at most one turn, so only inputs in -540..540 land in -180..180; callers pass
     * angle % 360, which is always in range. Example: 270 gives -90 and -200 gives 160.
     */
    public static float normalizeAngle(float angle) {
        if (angle > 180f)
            angle -= 360f;
        else if (angle < -180f) angle += 360f;
        return angle;
    }

    /**
     * Returns 0 to mean no snap; angles near 90 or 270 are pushed out to the nearer edge of a
     * 50-degree band. Example: 80 gives 65, 100 gives 115, exactly 90 gives 115, and 260 gives
     * 245.
     */
    public static float snapAngle(float angle) {
        if (angle > 65f && angle < 115f) {
            return angle < 90f ? 65f : 115f;
        }
        if (angle > 245f && angle < 295f) {
            return angle < 270f ? 245f : 295f;
        }
        return 0;
    }

    /**
     * Free rotation
     */

    public float lastTouchTime = 0f;
    /**
     * Accumulated tilt delta of the current gesture; dragBounds holds the range of anchor values
     * seen, and lastTouchTime detects a new gesture by the event's down time.
     */
    public float anchorX = 0f;
    public float anchorY = 0f;
    public final RectF dragBounds = new RectF();

    /**
     * In freeRotate mode the drag is consumed as tilt and the sticker's position is not changed;
     * otherwise the superclass moves it.
     */
    @Override
    public boolean moveBy(float dx, float dy, MotionEvent event, Matrix parentMatrix) {

        if (freeRotate) {

            // With rotation 0, cdx = dy and cdy = -dx, so vertical drags feed rotateX and
            // horizontal drags feed rotateY, measured along the sticker's own axes.
            double rot = -Math.toRadians(rotation);

            float cdx = (float) (dx * Math.sin(rot)) + (float) (dy * Math.cos(rot));
            float cdy = (float) (dy * Math.sin(rot)) - (float) (dx * Math.cos(rot));

            // Dragging across the full rect size gives 180 degrees. Example: a height of 360 and
            // dy = 36 give rdx = -18; a width of 360 and dx = 36 give rdy = 18.
            float sx = (-180f) / getRectCopy().width();
            float sy = (-180f) / getRectCopy().height();

            float rdx = 0, rdy = 0;

            rdx += cdx * sy;
            rdy += cdy * sx;

            {
                final RectF pos = dragBounds;

                // The first event of a new gesture only sets the anchor and resets the range;
                // later events are clamped against the range.
                if (event != null && lastTouchTime != event.getDownTime()) {
                    lastTouchTime = event.getDownTime();
                    anchorX = rdx;
                    anchorY = rdy;
                    pos.setEmpty();
                } else {
                    // keep the accumulated drag within 180 degrees of the range seen so far
                    rdx -= Math.min(anchorX + rdx + 180 - pos.right, Math.max(anchorX + rdx - 180 - pos.left, 0));
                    // Example for X: if the range's left is -10 and anchorX + rdx would be 200,
                    // the second term is 30, so rdx shrinks until the anchor is 170.
                    rdy -= Math.min(anchorY + rdy + 180 - pos.bottom, Math.max(anchorY + rdy - 180 - pos.top, 0));

                    anchorX += rdx;
                    anchorY += rdy;
                }

                pos.union(anchorX, anchorY);
            }

            rotateX += rdx;
            rotateY += rdy;
            rotateZ += 0;

            // Java % keeps the sign, so adding 360 and taking % again maps -30 to 330 and 400 to
            // 40.
            rotateX %= 360;
            rotateX += 360;
            rotateX %= 360;

            rotateY %= 360;
            rotateY += 360;
            rotateY %= 360;

            rotateZ %= 360;
            rotateZ += 360;
            rotateZ %= 360;

            return true;
        } else {
            return super.moveBy(dx, dy, event, parentMatrix);
        }
    }

    /**
     * Passing the current loader does nothing; any other loader, including null, replaces it and
     * reruns loadResources.
     */
    @Override
    public void setImageLoader(IAsyncImageLoader imageLoader) {
        if(this.imageLoader == imageLoader) {
            return;
        }
        this.imageLoader = imageLoader;
        loadResources();
    }

    /**
     * Multiples of 360 count as no tilt.
     */
    public final boolean hasCameraRotation() {
        return rotateX % 360 != 0 || rotateY % 360 != 0 || rotateZ % 360 != 0;
    }

    /**
     * Returns the inherited needsLayout; when true, drawContent keeps an existing cached bitmap
     * even if dirty flags are set.
     */
    public boolean isRotationAllowed() {
        return needsLayout;
    }

    /**
     * factor scales all three angles, so 1 applies the full tilt and smaller values damp it. The
     * camera rotates about the origin, so preTranslate and postTranslate move the pivot to (px,
     * py). camera.save and camera.restore stop rotations from piling up across calls.
     */
    public final void applyCameraRotation(Canvas canvas, float px, float py, float factor) {
        if (hasCameraRotation()) {
            if (camera == null) camera = new Camera();

            camera.save();
            camera.setLocation(0f, 0f, hasClip() ? -0.1f : -0.01f);
            camera.rotateX(normalizeAngle(rotateX % 360) * factor);
            camera.rotateY(normalizeAngle(rotateY % 360) * factor);
            camera.rotateZ(normalizeAngle(rotateZ % 360) * factor);

            Matrix matrix = cameraMatrix;
            camera.getMatrix(matrix);
            matrix.preTranslate(-px, -py);
            matrix.postTranslate(px, py);

            canvas.concat(matrix);
            camera.restore();
        }
    }

    /**
     * drawContent treats a non-null result as left/top/right/bottom fractions of the bitmap size;
     * null means the whole bitmap is drawn.
     */
    public RectF getCropRect() {
        return null;
    }

    /**
     * Builds an unstarted 400 ms animator that moves the rect to the given one and tilts toward
     * the targets. Angles run in -180..180 form, so a rotateX of 350 animating to 10 goes from -10
     * to 10 rather than back through 180.
     */
    public final ValueAnimator createRectAnimator(RectF rect, float targetRotateX, float targetRotateY) {

        final float startLeft = this.rect.left;
        final float startTop = this.rect.top;
        final float startRight = this.rect.right;
        final float startBottom = this.rect.bottom;

        final float finalLeft = rect.left;
        final float finalTop= rect.top;
        final float finalRight =  rect.right;
        final float finalBottom = rect.bottom;

        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("l", startLeft, finalLeft),
                PropertyValuesHolder.ofFloat("t", startTop, finalTop),
                PropertyValuesHolder.ofFloat("r", startRight, finalRight),
                PropertyValuesHolder.ofFloat("b", startBottom, finalBottom),
                PropertyValuesHolder.ofFloat("rotateX", normalizeAngle(rotateX % 360), normalizeAngle(targetRotateX)),
                PropertyValuesHolder.ofFloat("rotateY", normalizeAngle(rotateY % 360), normalizeAngle(targetRotateY))
        );

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setRect(
                        (Float) animation.getAnimatedValue("l"),
                        (Float) animation.getAnimatedValue("t"),
                        (Float) animation.getAnimatedValue("r"),
                        (Float) animation.getAnimatedValue("b")
                );

                rotateX = (Float) animation.getAnimatedValue("rotateX");
                rotateX %= 360;
                rotateX += 360;
                rotateX %= 360;

                rotateY = (Float) animation.getAnimatedValue("rotateY");
                rotateY %= 360;
                rotateY += 360;
                rotateY %= 360;
            }
        });

        // Cancelling calls onAnimationEnd, so a cancelled animation still leaves the final rect
        // and angles in place.
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setRect(finalLeft, finalTop, finalRight, finalBottom);

                rotateX = targetRotateX;
                rotateX %= 360;
                rotateX += 360;
                rotateX %= 360;

                rotateY = targetRotateY;
                rotateY %= 360;
                rotateY += 360;
                rotateY %= 360;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }
        });

        animator.setDuration(400);

        return animator;
    }

    /**
     * Keeps imageMatrix matched to the refitted rect whenever a bitmap is present.
     */
    @Override
    public final void relayout() {
        fitToAspect(false);

        if (bitmap != null) {
            imageMatrix.setRectToRect(imageBounds, rect, Matrix.ScaleToFit.FILL);
        }
    }

    /**
     * Pre-rendered bitmap with crop, frame and drop shadow baked in, sized by the area or frame
     * rules in drawContent.
     */
    public Bitmap cachedBitmap;
    /**
     * A copy of the inherited paint taken at construction; later changes to paint's alpha do not
     * reach it.
     */
    public final Paint bitmapPaint = new Paint(paint);
    public final Paint shadowLayerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF padding = new RectF();
    public final RectF destRect = new RectF();
    public final Rect cropRect = new Rect();
    public final float[] point = {0f, 0f};

    /**
     * Draws whichever source is present. A drawable is drawn directly; a
     * CroppedImageStickerDrawable bitmap is drawn with clip effects and returns early; any other
     * bitmap goes through cachedBitmap.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void drawContent(Canvas canvas, Matrix parentInverseMatrix, Matrix parentMatrix, PointF parentScale) {

        if (drawable != null) {

            if (hasCameraRotation()) {
                applyCameraRotation(canvas, marginRect.centerX(), marginRect.centerY(), 1f);
            }

            // The drawable is always laid out as a maxSize square and stretched onto rect, so its
            // own aspect ratio is not kept here.
            int dim = DisplayDimension.maxSize;
            destRect.set(0, 0, dim, dim);
            imageMatrix.setRectToRect(destRect, rect, Matrix.ScaleToFit.FILL);

            canvas.save();
            canvas.concat(imageMatrix);

            drawable.setBounds(0, 0, dim, dim);
            drawable.setAlpha(alpha > 0 && alpha < 256 ? alpha : 255);
            drawable.draw(canvas);

            canvas.restore();

        } else if (bitmap != null) {

            // Direct path: the bitmap is mapped onto marginRect in its own pixel coordinates, so
            // the shadow and blur masks below are built in bitmap space.
            boolean croppedImageDrawable = this instanceof CroppedImageStickerDrawable;

            if(croppedImageDrawable)
            {
                    if (hasCameraRotation()) {
                        applyCameraRotation(canvas, marginRect.centerX(), marginRect.centerY(), 1f);
                    }

                    destRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

                    imageMatrix.setRectToRect(destRect, marginRect, Matrix.ScaleToFit.FILL);

                    canvas.save();
                    canvas.concat(imageMatrix);


                    // Inner shadow: a blurred stroke along the clip outline is drawn into the
                    // half-size mask, and SRC_OUT with black makes the mask opaque everywhere
                    // except under that stroke. The image is painted through this mask by its
                    // shader, so it fades near the outline, and the plain drawBitmap in the else
                    // branch is skipped.
                    if(hasClip() && clip.getClipParams().getInShadow() > 0)
                {
                        float size = clip.getClipParams().getInShadow();
                        int width = (int) (bitmap.getWidth()/2f);
                        int height = (int) (bitmap.getHeight()/2f);

                        RectF destRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

                        // sx and sy are about 2; a 1001-pixel-wide bitmap gives a width of 500 and
                        // an sx of 2.002.
                        float sx  = bitmap.getWidth()/((float)width);
                        float sy  = bitmap.getHeight()/((float)height);

                        Paint paint = new Paint(this.paint);

                        BitmapShader sharderSrc = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        Matrix matrix = new Matrix();
                        matrix.setScale(1f/sx,1f/sy);
                        sharderSrc.setLocalMatrix(matrix);

                        paint.setShader(sharderSrc);

                        boolean newBitmap = shadowBitmap == null || shadowBitmap.isRecycled() || shadowBitmap.getWidth() != width || shadowBitmap.getHeight() != height;

                        if (newBitmap) {
                            shadowBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
                        }

                        shadowBitmap.eraseColor(0x00000000);

                        // Converts the clip value from view units to bitmap pixels. Example: a
                        // value of 30 with a 1000-pixel bitmap in a 500-unit marginRect gives 60,
                        // a shadowWidth of 4 and a stroke of 8.
                        size *= bitmap.getWidth() / marginRect.width();
                        float shadowWidth = size / 15f;

                        Paint p = new Paint(this.paint);
                        p.setColor(0xFF000000);
                        p.setStyle(Paint.Style.STROKE);
                        p.setStrokeWidth(shadowWidth * 2);

                        BlurMaskFilter blur = new BlurMaskFilter(shadowWidth, BlurMaskFilter.Blur.NORMAL);
                        p.setMaskFilter(blur);

                        Canvas shadowCanvas = new Canvas(shadowBitmap);

                        shadowCanvas.scale(1f / sx, 1f / sy);

                        applyCameraRotation(shadowCanvas, destRect.centerX(), destRect.centerY(), 1f);

                        shadowCanvas.rotate(-rotation, destRect.centerX(), destRect.centerY());

                        Matrix matrix2 = new Matrix();
                        matrix2.setRectToRect(marginRect, destRect, Matrix.ScaleToFit.FILL);

                        clip.drawClip(shadowCanvas, p , null, matrix2);
                        shadowCanvas.drawColor(0xFF000000, PorterDuff.Mode.SRC_OUT);

                    canvas.drawBitmap(shadowBitmap, null, destRect, paint);
                }
                    else
                {
                    canvas.drawBitmap(bitmap, 0, 0, this.paint);
                }

                    // Edge blur: the image is shrunk to a 30x30 bitmap and blurred only when that
                    // bitmap is new or blurDirty is set. A stroke along the clip outline is then
                    // painted with the blurred image, which is scaled up by width/30, about 16.7
                    // for a 1000-pixel bitmap.
                    if(hasClip() && clip.getClipParams().getBlurSize() > 0)
                {
                        int width = (int) (bitmap.getWidth()/2f);
                        int height = (int) (bitmap.getHeight()/2f);

                        RectF destRect = new RectF(0,0, bitmap.getWidth(), bitmap.getHeight());

                        final int blurSize = 30;
                        float sx = bitmap.getWidth()/((float)width);
                        float sy = bitmap.getHeight()/((float)height);

                        boolean newBitmap = blurBitmap == null || blurBitmap.isRecycled() || blurBitmap.getWidth() != blurSize || blurBitmap.getHeight() != blurSize;
                        boolean needUpdate = newBitmap || blurDirty;

                        boolean createBitmap = newBitmap;

                        if (createBitmap) {
                            blurBitmap = Bitmap.createBitmap(blurSize, blurSize, Bitmap.Config.ARGB_8888);
                        }

                    if(needUpdate)
                    {
                            blurDirty = false;

                            Canvas canvas2 = new Canvas(blurBitmap);
                            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

                            Matrix matrix = new Matrix();
                            matrix.setRectToRect(destRect, new RectF(0, 0, blurSize, blurSize), Matrix.ScaleToFit.FILL);

                            canvas2.drawBitmap(bitmap, matrix, paint);

                            BlurHelper.blur(blurBitmap, 4);
                        }

                        Paint paint = new Paint(this.paint);

                        BitmapShader sharderSrc = new BitmapShader(blurBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        Matrix matrix2 = new Matrix();
                        matrix2.setScale(width / (float) blurSize, height / (float) blurSize);
                        sharderSrc.setLocalMatrix(matrix2);

                        paint.setShader(sharderSrc);

                        // Reuses the same mask bitmap as the inner shadow; erasing it here is safe
                        // because that pass has already drawn.
                        boolean newBitmap2 = shadowBitmap == null || shadowBitmap.isRecycled() || shadowBitmap.getWidth() != width || shadowBitmap.getHeight() != height;

                        if (newBitmap2) {
                            shadowBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
                        }
                        shadowBitmap.eraseColor(0x00000000);

                        float size = clip.getClipParams().getBlurSize();
                        size *= bitmap.getWidth() / marginRect.width();
                        float shadowWidth = size / 15f;

                        Paint p = new Paint(this.paint);
                        p.setColor(0xFF000000);
                        p.setStyle(Paint.Style.STROKE);
                        p.setStrokeWidth(shadowWidth * 2);

                        Canvas shadowCanvas = new Canvas(shadowBitmap);

                        shadowCanvas.scale(1f / sx, 1f / sy);

                        applyCameraRotation(shadowCanvas, destRect.centerX(), destRect.centerY(), 1f);

                        shadowCanvas.rotate(-rotation, destRect.centerX(), destRect.centerY());

                        Matrix matrix3 = new Matrix();
                        matrix3.setRectToRect(marginRect, destRect, Matrix.ScaleToFit.FILL);

                        clip.drawClip(shadowCanvas, p, null, matrix3);

                        canvas.drawBitmap(shadowBitmap, null, destRect, paint);
                    }


                canvas.restore();

                // Resets the dirty flags even though this path keeps no cache.
                dirtyFlags = 0;
                return;
            }



            // The cache is reused when it is still valid and either isRotationAllowed is true or
            // no bit of the mask 14 (2, 4 or 8) is set; otherwise it is recycled and rebuilt.
            if ((isRotationAllowed() || !hasDirtyFlag(14)) && cachedBitmap != null && !cachedBitmap.isRecycled())
            { }
            else {
                if (cachedBitmap != null) {
                    cachedBitmap.recycle();
                    cachedBitmap = null;
                }

                int shadow_radius = (int) (StickerDrawable.shadowRadius + StickerDrawable.shadowDelta);

                this.destRect.set(rect);

                // Dividing by parentScale makes the render size independent of the parent's zoom.
                normalizeMatrix.reset();
                float px = 1f / parentScale.x;
                float py = 1f / parentScale.y;
                normalizeMatrix.preScale(px, py);
                normalizeMatrix.mapRect(this.destRect);

                // The initial size sets rotRectWidth/Height; both branches below then replace
                // drwWidth and drwHeight.
                float scale = Math.max(px, py) / (float) DisplayDimension.maxSize;

                float drwWidth = destRect.width() / scale;
                float drwHeight = destRect.height() / scale;

                Bitmap resizedBitmap;
                int areaSize = maxArea;

                int rotRectWidth = (int) Math.ceil(drwWidth);
                int rotRectHeight = (int) Math.ceil(drwHeight);

                FrameDrawable frame = null;

                if (!hasClip()) {
                    frame = frameDrawable;
                }

                // With a frame, the target is compared with the frame's inner area and the smaller
                // ratio becomes scale, so the render can grow toward the frame's native inner
                // size.
                if (frame != null) {
                    float ix = ((rotRectWidth) / Math.max(frame.getIntrinsicWidth() - frame.getPadding().left - frame.getPadding().right, rotRectWidth));
                    float iy = ((rotRectHeight) / Math.max(frame.getIntrinsicHeight() - frame.getPadding().top - frame.getPadding().bottom, rotRectHeight));
                    scale = Math.min(ix, iy);
                    drwWidth = (rotRectWidth) / scale;
                    drwHeight = (rotRectHeight) / scale;
                } else {
                    // Without a frame, the pixel count is capped at maxArea with the aspect kept.
                    // Example: if the rect held four times maxArea, areaSqrt would be 0.5 and each
                    // side would halve.
                    double areaSqrt = Math.sqrt(Math.min(1f, areaSize / (float) (rotRectWidth * rotRectHeight)));
                    drwWidth = (float) (rotRectWidth * areaSqrt);
                    drwHeight = (float) (rotRectHeight * areaSqrt);
                }

                padding.set(0, 0, 0, 0);

                if (frame != null) {
                    padding.set(frame.getPadding());
                }

                // Shadow padding adds shadow_radius on every side, on top of any frame padding, so
                // the blur is not cut off at the bitmap edge.
                if (croppedImageDrawable ? croppedImageDrawShadow : imageDrawShadow) {
                    padding.set(padding.left + shadow_radius, padding.top + shadow_radius, padding.right + shadow_radius, padding.bottom + shadow_radius);
                }

                resizedBitmap = Bitmap.createBitmap((int) drwWidth + (int)(padding.left + padding.right), (int) drwHeight + (int) (padding.top + padding.bottom), Bitmap.Config.ARGB_8888);

                Canvas resizedBitmapCanvas = new Canvas(resizedBitmap);

                Rect cropRect = getCropRect() != null
                        ? ImageStickerDrawable.this.cropRect
                        : null;

                if (cropRect != null) {
                    cropRect.set(
                            (int) (bitmap.getWidth() * getCropRect().left),
                            (int) (bitmap.getHeight() * getCropRect().top),
                            (int) (bitmap.getWidth() * getCropRect().right),
                            (int) (bitmap.getHeight() * getCropRect().bottom)
                    );
                }

                destRect.set(
                        (int) padding.left,
                        (int) padding.top,
                        resizedBitmap.getWidth() - (int) padding.right,
                        resizedBitmap.getHeight() - (int) padding.bottom
                );

                // Odd sizes are rounded up to even by growing the right or bottom edge by 1; for
                // example, 301 becomes 302.
                if (destRect.width() % 2 == 1) {
                    destRect.right += 1;
                }
                if (destRect.height() % 2 == 1) {
                    destRect.bottom += 1;
                }

                resizedBitmapCanvas.drawBitmap(bitmap, cropRect, destRect, bitmapPaint);

                // A frame with a non-identity tempMatrix is not baked in here; the block at the
                // end of this method draws it live instead.
                if (frame != null && (frame.tempMatrix == null || frame.tempMatrix.isIdentity())) {
                    frame.drawInBounds(resizedBitmapCanvas, destRect);
                }

                if (croppedImageDrawable ? croppedImageDrawShadow : imageDrawShadow) {

                    Bitmap transBmp = Bitmap.createBitmap(resizedBitmap.getWidth(), resizedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas transBmpCanvas = new Canvas(transBmp);

                    final int shadowColor = StickerDrawable.shadowColor;

                    // The offset is (delta, delta) rotated by -rotation: at rotation 0 it is
                    // (delta, delta), and at 90 it is (delta, -delta).
                    double rad = Math.toRadians(rotation);
                    double delta = StickerDrawable.shadowDelta;
                    float dx = (float) (delta * Math.sin(rad) + delta * Math.cos(rad));
                    float dy = (float) (delta * Math.cos(rad) - delta * Math.sin(rad));

                    shadowLayerPaint.setShadowLayer(StickerDrawable.shadowRadius, dx, dy, shadowColor);
                    // Only the silhouette's alpha casts the shadow; the full image is then drawn
                    // over it, and both temporary bitmaps are recycled once copied.
                    Bitmap alphaBitmap = resizedBitmap.extractAlpha();
                    transBmpCanvas.drawBitmap(alphaBitmap, 0, 0, shadowLayerPaint);
                    alphaBitmap.recycle();

                    transBmpCanvas.drawBitmap(resizedBitmap, 0, 0, bitmapPaint);

                    cachedBitmap = transBmp;
                    resizedBitmap.recycle();

                } else {
                    cachedBitmap = resizedBitmap;
                }

                dirtyFlags = 0;
            }

            // padding is a field, so a reused cache is cut with the same padding it was built
            // with.
            destRect.set(padding.left, padding.top, cachedBitmap.getWidth() - padding.right, cachedBitmap.getHeight() - padding.bottom);

            // Maps only the content area onto rect, so shadow and frame padding spill outside the
            // sticker's rect.
            imageMatrix.setRectToRect(destRect, rect, Matrix.ScaleToFit.FILL);

            canvas.save();

            if(hasCameraRotation())
            {
                applyCameraRotation(canvas, marginRect.centerX(), marginRect.centerY(), 1f);
            }
            canvas.concat(imageMatrix);
            // Alpha goes on the shared paint, so the cached bitmap never needs rebuilding when
            // alpha changes.
            paint.setAlpha(alpha > 0 && alpha < 256 ? alpha : 255);
            canvas.drawBitmap(cachedBitmap, 0, 0, this.paint);

            // The stroke outlines the whole cache, padding included, and takes the place of the
            // focus border that is suppressed in freeRotate mode.
            if(isActive() && freeRotate) {
                destRect.set(0, 0, cachedBitmap.getWidth(), cachedBitmap.getHeight());
                canvas.drawRect(destRect, strokePaint);
            }

            canvas.restore();

            if(isActive() && freeRotate && StickerDrawable.perspectiveDrawable != null) {
                // scaleFactor is at most 1 and keeps the icon's drawn size (intrinsic size ×
                // parentScale × scaleFactor) within the sticker rect.
                float scaleFactor = Math.min(1, Math.min(getRectCopy().width()/parentScale.x/ StickerDrawable.perspectiveDrawable.getIntrinsicWidth(), getRectCopy().height()/parentScale.y/ StickerDrawable.perspectiveDrawable.getIntrinsicHeight()));
                canvas.save();
                canvas.scale(parentScale.x *scaleFactor, parentScale.y *scaleFactor, getRectCopy().centerX(), getRectCopy().centerY());
                cropRect.set(0, 0, StickerDrawable.perspectiveDrawable.getIntrinsicWidth(), StickerDrawable.perspectiveDrawable.getIntrinsicHeight());
                // cropRect is reused here as scratch bounds centered on (0, 0).
                cropRect.offset(-cropRect.width()/2, -cropRect.height()/2);
                StickerDrawable.perspectiveDrawable.setBounds(cropRect);
                StickerDrawable.perspectiveDrawable.draw(canvas);
                canvas.restore();
            }

            // Frames with a non-identity tempMatrix are drawn live on top of the image, with the
            // current rect and rotation passed in first.
            if(frameDrawable != null && !hasClip() && frameDrawable.tempMatrix != null && !frameDrawable.tempMatrix.isIdentity() && frameDrawable != null && !hasClip())
            {
                frameDrawable.setRectNotify(getRectCopy());
                frameDrawable.setRotation(rotation);

                float value = 1f;

                if(hasCameraRotation() && frameDrawable.tempMatrix != null)
                {
                    float[] point = this.point;
                    point[0] = 0;
                    point[1] = 0;
                    frameDrawable.tempMatrix.mapPoints(point);
                    // Damps the tilt as tempMatrix pushes the origin sideways: a mapped x of 0
                    // keeps the full tilt, and 0.5 gives 0.5^8 ≈ 0.004.
                    value = (float) Math.pow(1 - Math.abs(point[0]), 8);
                }

                if(hasCameraRotation())
                {
                    applyCameraRotation(canvas, marginRect.centerX(), marginRect.centerY(), value);
                }

                int count = 0;

                if(frameDrawable.tempMatrix != null)
                {
                    // save and restoreToCount are paired, so tempMatrix does not leak into later
                    // drawing.
                    count = canvas.save();
                    canvas.concat(frameDrawable.tempMatrix);
                }

                frameDrawable.drawScaled(canvas, parentInverseMatrix, parentMatrix, parentScale);

                if(frameDrawable.tempMatrix != null)
                    canvas.restoreToCount(count);

            }
        }
    }

    /**
     * Suppressed in freeRotate mode, where drawContent draws its own stroke and perspective icon
     * instead.
     */
    @Override
    public final void drawFocusBorder(Canvas canvas, Matrix parentInverseMatrix, Matrix parentMatrix, boolean hasController, boolean hasContentPage) {
        if(freeRotate) {
            return;
        }
        super.drawFocusBorder(canvas, parentInverseMatrix, parentMatrix, hasController, hasContentPage);
    }

    /**
     * If neither axis is inside a snap band, the superclass animator is used. Otherwise the
     * snapping axes move to their band edge over 500 ms and the other axis keeps its angle.
     * Example: rotateX 80 and rotateY 10 animate to 65 and 10.
     */
    @Override
    public final ValueAnimator createSnapAnimator() {
        final float angle_x = rotateX % 360;
        final float angle_y = rotateY % 360;

        float snappedAngleX = snapAngle(angle_x);
        float snappedAngleY = snapAngle(angle_y);

        if (snappedAngleX == 0 && snappedAngleY == 0) {
            return super.createSnapAnimator();
        } else {

            final float finalAngleX = snappedAngleX == 0f ? angle_x : snappedAngleX;
            final float finalAngleY = snappedAngleY == 0f ? angle_y : snappedAngleY;

            ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofFloat("x", angle_x, finalAngleX),
                    PropertyValuesHolder.ofFloat("y", angle_y, finalAngleY)
            );
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    rotateX = (Float) animation.getAnimatedValue("x");
                    rotateX %= 360;
                    rotateX += 360;
                    rotateX %= 360;
                    rotateY = (Float) animation.getAnimatedValue("y");
                    rotateY %= 360;
                    rotateY += 360;
                    rotateY %= 360;
                }
            });
            // Cancelling jumps straight to the final angles; on normal completion the last update
            // has already set them.
            animator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    rotateX = finalAngleX % 360;
                    rotateX += 360;
                    rotateX %= 360;
                    rotateY = finalAngleY % 360;
                    rotateY += 360;
                    rotateY %= 360;
                }
            });
            animator.setInterpolator(INTERPOLATOR);
            animator.setDuration(500);
            return animator;
        }
    }

    @Override
    public final float getMinWidthRatio() {
        return 0.06f;
    }

    @Override
    public final float getMaxWidthRatio() {
        // With a clip the maximum grows with the aspect ratio, and -1 has its own limit of 15.
        // Example: an aspect of 2 gives max(5, 10) = 10, and 0.5 gives 5; without a clip it is
        // 0.95.
        return hasClip() ? (aspectRatio == -1 ? 15f : Math.max(5f, 5f * aspectRatio)) : 0.95f;
    }

    @Override
    public final float getMinHeightRatio() {
        // Very wide images may get shorter; an aspect of 20 gives 0.5 / 20 = 0.025 instead of
        // 0.06.
        return aspectRatio > 10 ? 0.5f / aspectRatio : 0.06f;
    }

    @Override
    public final float getMaxHeightRatio() {
        return hasClip() ? (aspectRatio == -1 ? 15f : Math.max(5f, 5f / aspectRatio)) : 0.95f;
    }

    /**
     * Writes the same keys the Bundle constructor reads; the pixels are not saved and are reloaded
     * from imageUri, and the frame is written only when one exists.
     */
    @Override
    public Bundle saveState() {
        Bundle super_state = super.saveState();
        super_state.putParcelable("image_uri", imageUri);
        super_state.putInt("image_alpha", alpha);

        super_state.putFloat("camera_rotate_x", rotateX);
        super_state.putFloat("camera_rotate_y", rotateY);
        super_state.putFloat("camera_rotate_z", rotateZ);

        FrameDrawable frame = this.frameDrawable;
        if (frame != null) {
            super_state.putParcelable("frame", frame.frame);
        }

        return super_state;
    }
}
