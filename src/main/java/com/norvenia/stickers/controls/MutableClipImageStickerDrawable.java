/*
 * Draws an image sticker whose visible area is a path clip that slides along one axis, chosen by
 * translateAngle, as the user drags. moveBy clamps the shift to rangeFrom..rangeTo. Once setLimits
 * has stored a callback, moveBy also holds the shift to a tighter window, and crossing it locks
 * touch and opens a comparison dialog. drawSticker clips with the shifted path plus an extra unit
 * square on the sliding side, draws the image through drawContent, then draws an optional overlay
 * moved by the same amount. The image and overlay load asynchronously, and saveState and the
 * Bundle constructor carry the URIs, range and shift across recreation.
 */
package com.norvenia.stickers.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;

import com.norvenia.photolab.activities.NeuroPortraitLayoutActivity;
import com.norvenia.photolab.fragments.MultiCallback2;
import com.norvenia.photolab.fragments.NeuroPortraitLayoutViewFragment;
import com.norvenia.photolab.fragments.NeuroProDialogFragment;
import com.norvenia.photolab.models.neuroport.NeuroLayout;
import com.norvenia.photolab.models.neuroport.NeuroLayoutResources;
import com.norvenia.stickers.models.PathClip;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.UtilsCommon;

public class MutableClipImageStickerDrawable extends StickerDrawable {

    public static final String logTag = UtilsCommon.getTag("MutableClipImageStickerDrawable");
    public static final StickerKind kind = StickerKind.MutableClipImage;

    public final Uri imageUri;
    public final Uri overlayUri;
    /**
     * Values 90 and 270 slide the clip vertically and any other value horizontally; only 0, 90,
     * 180 and 270 add the extra clip square.
     */
    public final int translateAngle;
    /**
     * Bounds for the clip shift, in the sticker's unit coordinates, enforced by moveBy.
     */
    public final float rangeFrom;
    public final float rangeTo;
    /**
     * Current clip shift; moveBy changes only the axis chosen by translateAngle.
     */
    public float clipTranslateX;
    public float clipTranslateY;

    public final RectF imageBounds = new RectF(0, 0, 0, 0);
    /**
     * Scratch matrix shared by the clip transform, drawContent and the overlay shader; each step
     * overwrites it before use.
     */
    public final Matrix imageMatrix = new Matrix();
    public final RectF imageSourceRect = new RectF();
    /**
     * Rebuilt on every draw from the clip's original path.
     */
    public final Path clipPath = new Path();

    public Drawable imageDrawable;
    public Bitmap imageBitmap;

    public IAsyncImageLoader imageLoader;

    public Paint overlayPaint;
    public Bitmap overlayBitmap;

    /**
     * Tighter shift window filled by setLimits; both values stay 0 until a valid progress is
     * given.
     */
    public float minTranslate;
    public float maxTranslate;
    public LimitCallback limitCallback;

    public MutableClipImageStickerDrawable(Context context, Uri image, Uri overlay, int translateAngle,
                                           float rangeFrom, float rangeTo, IAsyncImageLoader loader) {
        super(context);
        this.imageUri = image;
        this.overlayUri = overlay;
        this.imageLoader = loader;
        this.translateAngle = translateAngle;
        this.rangeFrom = rangeFrom;
        this.rangeTo = rangeTo;
        loadResources();
    }

    @Override
    public final StickerKind getKind() {
        return kind;
    }

    public final void loadResources() {
        if (imageLoader == null) return;
        // Each successful image load sets the aspect ratio from the image size and calls reclip,
        // so the clip follows the new shape.
        imageLoader.load(imageUri, this, new IAsyncImageLoader.OnLoaded() {
            @Override
            public void onDrawableLoaded(Drawable drawable, Uri notNullUri) {
                imageDrawable = drawable;
                // -1 means no intrinsic size, so the sticker falls back to a square aspect ratio.
                if (imageDrawable.getIntrinsicWidth() != -1 && imageDrawable.getIntrinsicHeight() != -1) {
                    imageBounds.right = imageDrawable.getIntrinsicWidth();
                    imageBounds.bottom = imageDrawable.getIntrinsicHeight();
                    // For example, a 1200x800 image gives an aspect ratio of 1.5.
                    setAspectRatio(imageBounds.right / imageBounds.bottom);

                    if (imageBitmap != null)
                        imageMatrix.setRectToRect(imageBounds, rect, Matrix.ScaleToFit.FILL);
                } else {
                    setAspectRatio(1);
                }
                reclip();
            }

            @Override
            public void onBitmapLoaded(Uri uri, Bitmap bitmap) {
                // A recycled bitmap cannot be drawn, so loading fails fast with the URI in the
                // message.
                if (bitmap.isRecycled())
                    throw new IllegalStateException(logTag + " Bitmap (" + imageUri.toString() + ") is recycled!");
                imageBitmap = bitmap;
                imageBounds.right = bitmap.getWidth();
                imageBounds.bottom = bitmap.getHeight();
                setAspectRatio(imageBounds.right / imageBounds.bottom);
                if (imageBitmap != null)
                    imageMatrix.setRectToRect(imageBounds, rect, Matrix.ScaleToFit.FILL);
                reclip();
            }

            @Override
            public boolean onBitmapLoading(Uri uri, Bitmap tmp) {
                return false;
            }

            @Override
            public void onLoadFailed() {
                // Clears both image forms, so drawContent draws nothing.
                imageDrawable = null;
                imageBitmap = null;
            }
        });

        imageLoader.load(overlayUri, this, new IAsyncImageLoader.OnLoaded() {
            @Override
            public void onDrawableLoaded(Drawable drawable, Uri uri) {
            }

            @Override
            public void onBitmapLoaded(Uri uri, Bitmap bitmap) {
                overlayBitmap = bitmap;
                if (overlayBitmap != null) {
                    // Copies the sticker's base paint and adds a clamped overlay shader;
                    // drawSticker sets the shader's local matrix on each draw.
                    overlayPaint = new Paint(paint);
                    overlayPaint.setShader(new BitmapShader(overlayBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                }
            }

            @Override
            public boolean onBitmapLoading(Uri uri, Bitmap tmp_bitmap) {
                return false;
            }

            @Override
            public void onLoadFailed() {
                overlayBitmap = null;
            }
        });
    }

    @Override
    public final boolean moveBy(float dx, float dy, MotionEvent event, Matrix matrix) {
        // With range -0.5..0, a shift of -0.2 moved by 0.3 gives 0.1, which is clamped to 0.
        if (translateAngle == 90 || translateAngle == 270) {
            clipTranslateY = Math.max(rangeFrom, Math.min(rangeTo, clipTranslateY + dy));
        } else {
            clipTranslateX = Math.max(rangeFrom, Math.min(rangeTo, clipTranslateX + dx));
        }

        // The tighter window applies only after setLimits has stored a callback.
        if (limitCallback != null) {
            boolean hitLimit = false;

            if (translateAngle == 90 || translateAngle == 270) {
                if (clipTranslateY < minTranslate) {
                    // Pulls the shift 0.01 back inside the limit: a min of -0.3 gives -0.29 and a
                    // max of 0.3 gives 0.29, while a limit of 0 is set exactly since signum(0) is
                    // 0.
                    clipTranslateY = minTranslate - Math.signum(minTranslate) * 0.01f;
                    hitLimit = true;
                } else if (clipTranslateY > maxTranslate) {
                    clipTranslateY = maxTranslate - Math.signum(maxTranslate) * 0.01f;
                    hitLimit = true;
                }
            } else {
                if (clipTranslateX < minTranslate) {
                    clipTranslateX = minTranslate - Math.signum(minTranslate) * 0.01f;
                    hitLimit = true;
                } else if (clipTranslateX > maxTranslate) {
                    clipTranslateX = maxTranslate - Math.signum(maxTranslate) * 0.01f;
                    hitLimit = true;
                }
            }

            if (hitLimit) {
                // the clip was dragged past the allowed range: offer the pro version
                MultiCallback2 callback = (MultiCallback2) limitCallback;
                NeuroPortraitLayoutViewFragment fragment = (NeuroPortraitLayoutViewFragment) callback.getObject();
                NeuroPortraitLayoutActivity activity = (NeuroPortraitLayoutActivity) callback.getParent();
                NeuroLayoutResources resources = (NeuroLayoutResources) callback.getExtra();
                // If the fragment is alive, touch is locked and a comparison opens: preview
                // against result for draggable layouts, original against preview otherwise.
                if (!UtilsCommon.isDead(fragment)) {
                    fragment.collageView.touchLocked = true;
                    NeuroLayout layout = resources.layout;
                    if (layout.isDraggable()) {
                        NeuroProDialogFragment.showComparison(activity, layout.previewUrl, layout.resultUrl, true);
                    } else {
                        NeuroProDialogFragment.showComparison(activity, layout.originalUrl, layout.previewUrl, false);
                    }
                }
            }
        }

        // Always reports the move as handled, even when it was clamped.
        return true;
    }

    @Override
    public final void drawSticker(Canvas canvas, Matrix matrix, Matrix originalCanvasToPhoto) {
        PointF out_matrix_scale = updateContentSize(matrix, originalCanvasToPhoto);
        updateMarginRect();

        int saveCount = canvas.save();
        if (hasClip()) {
            // The shift is pre-applied, so the clip path moves in sticker unit coordinates before
            // the sticker matrix maps it.
            imageMatrix.set(matrix);
            imageMatrix.preTranslate(clipTranslateX, clipTranslateY);

            clipPath.set(((PathClip) clip).getOriginalPath());
            // Adds a unit square on the sliding side, e.g. angle 0 adds x 1..2, which spans x
            // 0.5..1.5 after a shift of -0.5; other angles add nothing.
            switch (translateAngle) {
                case 0:
                    clipPath.addRect(1, 0, 2, 1, Path.Direction.CW);
                    break;
                case 90:
                    clipPath.addRect(0, -1, 1, 0, Path.Direction.CW);
                    break;
                case 180:
                    clipPath.addRect(-1, 0, 0, 1, Path.Direction.CW);
                    break;
                case 270:
                    clipPath.addRect(0, 1, 1, 2, Path.Direction.CW);
                    break;
            }
            // Mapped to canvas coordinates here because the clip is applied before
            // canvas.concat(matrix).
            clipPath.transform(imageMatrix);
            canvas.clipPath(clipPath, Region.Op.INTERSECT);
        }

        canvas.concat(matrix);

        drawContent(canvas, matrix, originalCanvasToPhoto, out_matrix_scale);
        // Restoring drops the clip, so the overlay is drawn unclipped.
        canvas.restoreToCount(saveCount);
        if (overlayBitmap != null && overlayPaint != null) {
            canvas.save();
            canvas.concat(matrix);

            Shader shader = overlayPaint.getShader();
            // Maps the whole overlay bitmap onto the unit square and shifts it with the clip while
            // the drawn rectangle stays at 0..1; CLAMP repeats edge pixels where the shifted
            // bitmap leaves a gap.
            imageMatrix.setRectToRect(new RectF(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight()),
                    new RectF(0, 0, 1, 1), Matrix.ScaleToFit.FILL);
            imageMatrix.postTranslate(clipTranslateX, clipTranslateY);
            shader.setLocalMatrix(imageMatrix);
            canvas.drawRect(0, 0, 1, 1, overlayPaint);

            canvas.restore();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final void drawContent(Canvas canvas, Matrix matrix, Matrix originalCanvasToPhoto, PointF matrixScale) {
        // A loaded drawable takes priority over a bitmap; with neither, nothing is drawn.
        Drawable imageDrawable = this.imageDrawable;
        RectF rect = this.rect;
        Matrix imageMatrix = this.imageMatrix;
        RectF scratchRect2 = this.imageSourceRect;

        if (imageDrawable != null) {
            // The drawable is laid out as a contentSize square and stretched onto rect with FILL.
            scratchRect2.set(0, 0, DisplayDimension.contentSize, DisplayDimension.contentSize);
            imageMatrix.setRectToRect(scratchRect2, rect, Matrix.ScaleToFit.FILL);
            canvas.save();
            canvas.concat(imageMatrix);

            imageDrawable.setBounds(0, 0, DisplayDimension.contentSize, DisplayDimension.contentSize);
            imageDrawable.draw(canvas);
            canvas.restore();
        } else if (imageBitmap != null) {
            scratchRect2.set(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
            // The bitmap is drawn at its pixel size and stretched onto rect with FILL.
            imageMatrix.setRectToRect(scratchRect2, rect, Matrix.ScaleToFit.FILL);
            canvas.save();
            canvas.concat(imageMatrix);
            canvas.drawBitmap(imageBitmap, 0, 0, paint);
            canvas.restore();
        }
    }

    /**
     * Left empty, so this sticker draws no focus border or controls.
     */
    @Override
    public final void drawFocusBorder(Canvas canvas, Matrix matrix, Matrix originalCanvasToPhoto,
                                      boolean scale, boolean controls) {

    }

    @Override
    public final void relayout() {
        // After refitting to the aspect ratio, the image matrix is remapped to the new rect when a
        // bitmap is loaded.
        fitToAspect(false);
        if (imageBitmap != null) {
            imageMatrix.setRectToRect(imageBounds, rect, Matrix.ScaleToFit.FILL);
        }
    }

    @Override
    public final void setImageLoader(IAsyncImageLoader imageLoader) {
        // Passing the same loader does nothing; a different one reloads both the image and the
        // overlay.
        if (this.imageLoader == imageLoader) {
            return;
        }
        this.imageLoader = imageLoader;
        loadResources();
    }

    @Override
    public final float getMaxWidthRatio() {
        return 1;
    }

    @Override
    public final float getMinWidthRatio() {
        return 0.02f;
    }

    @Override
    public final float getMinHeightRatio() {
        // Very wide stickers get a minimum height of 0.5/aspectRatio, e.g. 0.025 at an aspect
        // ratio of 20; otherwise the minimum is 0.02.
        if (aspectRatio > 10)
            return 0.5f / aspectRatio;
        else
            return 0.02f;
    }

    @Override
    public final float getMaxHeightRatio() {
        return 1;
    }

    public final void setLimits(float progress, LimitCallback callback) {
        // The callback is stored even when progress is outside (0, 1]; the limits then keep their
        // earlier values.
        limitCallback = callback;
        if (limitCallback == null || progress <= 0 || progress > 1) return;

        // Only one side is limited, scaled by progress: angles 0 and 270 get a minimum, 90 and 180
        // a maximum, and other angles neither. For example, angle 0 with rangeFrom -1 and progress
        // 0.4 gives a minimum of -0.4 and no maximum.
        minTranslate = (translateAngle == 0 || translateAngle == 270) ? rangeFrom * progress : -Float.MAX_VALUE;
        maxTranslate = (translateAngle == 180 || translateAngle == 90) ? rangeTo * progress : Float.MAX_VALUE;
    }

    @Override
    public final Bundle saveState() {
        // These keys must match those read by the Bundle constructor.
        Bundle state = super.saveState();
        state.putParcelable("image_uri", imageUri);
        state.putParcelable("overlay_uri", overlayUri);
        state.putInt("translate_angle", translateAngle);
        state.putFloat("range_from", rangeFrom);
        state.putFloat("range_to", rangeTo);
        state.putFloat("clip_translate_x", clipTranslateX);
        state.putFloat("clip_translate_y", clipTranslateY);
        return state;
    }

    /**
     * A missing or non-Uri image entry, or a non-Uri overlay entry, throws IllegalStateException.
     */
    public MutableClipImageStickerDrawable(Context context, Bundle state, IAsyncImageLoader loader) {
        super(context, state);
        Object uri = state.get("image_uri");
        if (uri instanceof Uri) imageUri = (Uri) uri;
        else throw new IllegalStateException("");

        // A null overlay entry is accepted and leaves overlayUri null.
        uri = state.get("overlay_uri");
        if (uri == null || uri instanceof Uri) overlayUri = (Uri) uri;
        else throw new IllegalStateException("");

        // Missing entries read as 0 from the Bundle getters.
        translateAngle = state.getInt("translate_angle");
        rangeFrom = state.getFloat("range_from");
        rangeTo = state.getFloat("range_to");
        clipTranslateX = state.getFloat("clip_translate_x");
        clipTranslateY = state.getFloat("clip_translate_y");

        imageLoader = loader;
        // Reloads the image and overlay; the load callbacks then set the aspect ratio and reclip.
        loadResources();
    }

    /**
     * Declares no methods; moveBy casts it to MultiCallback2 to reach the fragment, activity and
     * layout.
     */
    public interface LimitCallback {
    }
}
