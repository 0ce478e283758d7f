/*
 * Base class for an on-canvas sticker whose box, rotation, clip and state live in a unit space
 * that a view matrix maps to pixels. drawSticker prepares the content size, margin, clip and
 * rotated canvas, then calls the subclass's drawContent. Hit tests, moveBy, scaleTo and
 * rotateAround handle touches, and fitToAspect refits every rect change to the aspect ratio and
 * size limits. attachClip, computeFitRect and computeClipRect place the sticker in a clip, and
 * animators handle clip changes and angle snapping. Shared resources load once into statics, one
 * global counter stamps action times for compareTo, and state round-trips through saveState, the
 * Bundle constructor and create.
 */
package com.norvenia.stickers.controls;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.CycleInterpolator;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.color.MaterialColors;
import com.norvenia.stickers.R;
import com.norvenia.stickers.models.Clip;
import com.norvenia.stickers.models.MultiRectClip;
import com.norvenia.stickers.models.RectClip;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.StickerState;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.Line;
import com.norvenia.stickers.utils.SimpleAnimatorListener;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("WeakerAccess")
public abstract class StickerDrawable extends Drawable implements Comparable {

    static {
        UtilsCommon.getTag("StickerDrawable");
    }

    /**
     * Guards the one-time load of the shared statics below. A shadowRadius of -1 marks them as not
     * loaded yet.
     */
    public static final Object initLock = new Object();
    /**
     * Pixel size of a corner control. The hit tests divide it by viewMatrix.mapRadius(1f) to turn
     * it into rect units.
     */
    public static volatile float editIconSize = -1;
    public static volatile float shadowDelta, shadowRadius = -1;
    public static volatile int shadowColor, frameColor = -1, scaleControlColor = -1, deleteControlColor = -1;
    public static volatile boolean textDrawShadow, imageDrawShadow, croppedImageDrawShadow;
    public static volatile Drawable editTextBackDrawable = null, frameBackDrawable = null,
            frameScaleDrawable = null, frameDeleteDrawable = null, perspectiveDrawable = null;

    /**
     * Every bit is set, so hasDirtyFlag reports true for any flag. setRectValues marks 7 (bits 1,
     * 2 and 4), fitToAspect reports bit 2 and updateContentSize adds 16.
     */
    static final int DIRTY_ALL = Integer.MAX_VALUE;
    static final int DIRTY_RECT = 1;
    static final int DIRTY_ROTATE = 4;

    /**
     * Passed as is to FocusBorder.drawFocusBorder, so it can draw the pressed control differently.
     */
    public enum ActiveCornerState {DISABLED, NORMAL, DELETE_PRESSED, SCALE_PRESSED, LAYER_PRESSED, EDIT_PRESSED}

    public final Paint paint = new Paint(
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.LINEAR_TEXT_FLAG
                    | Paint.SUBPIXEL_TEXT_FLAG
    );
    /**
     * Degrees, kept in [0, 360) by setRotation.
     */
    public float rotation = 0f;

    public final Context context;
    /**
     * The sticker's box in the unit space. Without a clip, moveBy and fitToAspect keep its center
     * within 0..1.
     */
    public final RectF rect = new RectF();
    /**
     * Size of the unit square mapped through the snapshot matrix, set by updateContentSize. It
     * stays null until the first draw, and while it is null fitToAspect cannot honour a positive
     * aspectRatio.
     */
    public PointF contentSize;
    /**
     * A value of zero or less means free resizing. A positive value is multiplied by contentSize.x
     * / contentSize.y to give the target width/height of rect. For example, 1 with content 2:1
     * makes the rect twice as wide as tall.
     */
    public float aspectRatio = -1f;
    /**
     * lastClip keeps the latest non-null clip even after clip is cleared. computeClipRect uses it
     * to carry the position from the previous clip into a new one.
     */
    public Clip clip;
    public Clip lastClip;
    public FocusBorder focusBorder;
    public StickerState state = StickerState.Visible;
    /**
     * priority and actionTime together decide the order in compareTo.
     */
    public int priority = 0;
    public long actionTime = 0L;
    public boolean hasFocusBorder = true;
    public boolean rotatable = true;
    public boolean scalable = true;
    public boolean movable = true;
    /**
     * Starts fully dirty. Within this class bits are only added, by markDirty and setClip.
     */
    public int dirtyFlags = DIRTY_ALL;
    /**
     * Bit 1 blocks moveBy and forces a centered scale, bit 2 blocks rotateAround, and bit 4 blocks
     * scaleTo. Bit 8, and bits 4 and 2 together, switch controls off in the focus border.
     */
    public int fixedMask = 0;
    public boolean inEditMode = false;
    /**
     * Holds the clamped target center from the last moveBy.
     */
    public final PointF pointCenter = new PointF();

    public ActiveCornerState activeCorner = ActiveCornerState.NORMAL;

    /**
     * Shared by all instances under timeLock, so no two stamped action times are ever equal and
     * later stamps are always larger.
     */
    public static volatile long lastActionTimeStamp = -1L;
    public static final Object timeLock = new Object();

    /**
     * transformMatrix is a scratch matrix reused by drawing, margin, hit-test, rotation and fit
     * code. Its contents do not survive from one of these calls to the next.
     */
    public final Matrix tempMatrix = new Matrix(), transformMatrix = new Matrix();
    public final RectF tempRect = new RectF();

    public int maxArea = 250000;
    /**
     * savedRect holds a snapshot taken on entering the Transformed state and is cleared by
     * computeClipRect. marginRect is the output of updateMarginRect, read by drawSticker.
     */
    public final RectF savedRect = new RectF(), marginRect = new RectF();
    /**
     * Receives each offset that moveBy actually applies after clamping.
     */
    public MoveToListener moveToListener;

    /**
     * computeFitRect returns this rect (or tempRect), so a caller must copy the values before the
     * next call.
     */
    public final RectF scratchRect = new RectF();
    /**
     * Scratch rect of the view for this sticker: the scale corner's hit zone, or the end rect of
     * an auto-scale animation.
     */
    public final RectF editIcon = new RectF();
    /**
     * Set by the view on every draw: true while a touch is in progress, when rotation is allowed.
     */
    public boolean needsLayout;

    /**
     * Starts with a fixed default box and free aspect ratio. setAspectRatio(-1f) changes nothing
     * because -1 is already the field's value. loadResources then stamps the first action time.
     */
    public StickerDrawable(Context context) {
        new CycleInterpolator(0.5f);
        this.context = context;

        RectF r = new RectF(0.15f, -0.099999994f, 0.85f, 0.6f);

        // The rect is set quietly, so no dirty bits are added beyond the initial DIRTY_ALL.
        setRectQuiet(r);
        setAspectRatio(-1f);
        setStickerState(StickerState.Visible);

        loadResources();
    }

    /**
     * Restores what saveState wrote. Every key other than the clip and the placement flag is
     * required, and a missing or wrongly typed value throws IllegalArgumentException carrying the
     * key name.
     */
    public StickerDrawable(Context context, Bundle bundle) {
        new CycleInterpolator(0.5f);
        this.context = context;

        needPlaceInClip = bundle.getBoolean(KEY_NEED_PLACE_IN_CLIP, false);

        Object mClip = bundle.get(KEY_CLIP_DATA);
        if (mClip instanceof Clip) {
            Clip clip = (Clip) mClip;
            // The clip is attached before the rect is restored because fitToAspect only pulls the
            // rect back toward the 0..1 range when there is no clip.
            setClip(clip);
        }

        Object _rectangle = bundle.get(KEY_RECTANGLE);
        if (_rectangle instanceof RectF) {
            RectF value = (RectF) _rectangle;
            setRectQuiet(value);
        } else {
            throw new IllegalArgumentException(KEY_RECTANGLE);
        }

        Object _aspectRatio = bundle.get(KEY_ASPECT_RATIO);
        if (_aspectRatio instanceof Float) {
            setAspectRatio((Float) _aspectRatio);
        } else {
            throw new IllegalArgumentException(KEY_ASPECT_RATIO);
        }

        Object _rotation = bundle.get(KEY_ROTATION);
        if (_rotation instanceof Float) {
            setRotation((Float) _rotation);
        } else {
            throw new IllegalArgumentException(KEY_ROTATION);
        }

        Object _state = bundle.get(KEY_STATE);
        if (_state instanceof StickerState) {
            setStickerState((StickerState) _state);
        } else {
            throw new IllegalArgumentException(KEY_STATE);
        }

        Object _priority = bundle.get(KEY_PRIORITY);
        if (_priority instanceof Integer) {
            priority = (Integer) _priority;
        } else {
            throw new IllegalArgumentException(KEY_PRIORITY);
        }

        // The saved stamp passes through the same global counter. For example, with the counter at
        // 500 a saved 400 becomes 501, while a saved 600 becomes 600 and moves the counter to 600.
        Object _last_action_time = bundle.get(KEY_LAST_ACTION_TIME);
        if (_last_action_time instanceof Long) {
            long lastActionTimeCheck = (Long) _last_action_time;
            synchronized (timeLock) {
                if (lastActionTimeCheck <= lastActionTimeStamp) {
                    lastActionTimeStamp++;
                    actionTime = lastActionTimeStamp;
                } else {
                    actionTime = lastActionTimeStamp = lastActionTimeCheck;
                }
            }
        } else {
            throw new IllegalArgumentException(KEY_LAST_ACTION_TIME);
        }

        Object _has_focus_border = bundle.get(KEY_HAS_FOCUS_BORDER);
        if (_has_focus_border instanceof Boolean) {
            hasFocusBorder = (Boolean) _has_focus_border;
        } else {
            throw new IllegalArgumentException(KEY_HAS_FOCUS_BORDER);
        }

        Object _fixedMask = bundle.get(KEY_FIXED_MASK);
        if (_fixedMask instanceof Integer) {
            fixedMask = (Integer) _fixedMask;
        } else {
            throw new IllegalArgumentException(KEY_FIXED_MASK);
        }

        loadResources();
    }

    /**
     * The first instance reads the dimensions, colors, flags and control drawables into the
     * statics, checking the sentinel again under the lock so only one thread loads them. The
     * tinted drawables are then shared by every sticker's focus border.
     */
    private void loadResources() {
        Resources r = context.getResources();

        if (shadowRadius < 0)
            synchronized (initLock) {
                if (shadowRadius < 0) {
                    editIconSize = r.getDimensionPixelSize(R.dimen.stckr_stickers_right_bottom_edit_icon_size);
                    shadowDelta = r.getDimensionPixelSize(R.dimen.stckr_stickers_shadow_delta);
                    shadowRadius = r.getDimensionPixelSize(R.dimen.stckr_stickers_shadow_radius);
                    shadowColor = r.getColor(R.color.stckr_stickers_shadow_color);
                    textDrawShadow = r.getBoolean(R.bool.stckr_stickers_text_draw_shadow);
                    imageDrawShadow = r.getBoolean(R.bool.stckr_stickers_image_draw_shadow);
                    croppedImageDrawShadow = r.getBoolean(R.bool.stckr_stickers_cropped_image_draw_shadow);

                    frameColor = r.getColor(R.color.stckr_edit_element_frame);
                    scaleControlColor = r.getColor(R.color.stckr_edit_element_scale_control);
                    deleteControlColor = r.getColor(R.color.stckr_edit_element_delete_control);

                    editTextBackDrawable = r.getDrawable(R.drawable.skckr_edit_element_edit_text_back_control);
                    frameBackDrawable = r.getDrawable(R.drawable.stckr_edit_element_frame_back_control);
                    frameScaleDrawable = r.getDrawable(R.drawable.stckr_edit_element_frame_scale_control);
                    frameDeleteDrawable = r.getDrawable(R.drawable.stckr_edit_element_frame_delete_control);

                    perspectiveDrawable = r.getDrawable(R.drawable.stckr_edit_perspective);

                    int tintScaleColor = MaterialColors.getColor(context, R.attr.stckr_edit_element_scale_icon_control, Color.GRAY);
                    int tintDeleteColor = r.getColor(R.color.stckr_edit_element_delete_icon_control);
                    DrawableCompat.setTint(editTextBackDrawable, tintScaleColor);
                    DrawableCompat.setTint(frameBackDrawable, tintScaleColor);

                    DrawableCompat.setTint(frameScaleDrawable, tintScaleColor);
                    DrawableCompat.setTint(frameDeleteDrawable, tintDeleteColor);

                    DrawableCompat.setTint(perspectiveDrawable, frameColor);
                }
            }

        // Stamps a time only when none was set, which keeps a restored stamp.
        if (actionTime <= 0L) updateActionTime();
    }

    /**
     * Writes the kind so create can pick the subclass, plus copies of the rect and clip so the
     * bundle does not share the live objects. needPlaceInClip is saved only together with a clip,
     * and the constructor defaults it to false.
     */
    public Bundle saveState() {
        Bundle data = new Bundle();

        data.putParcelable(StickerKind.EXTRA, getKind());
        data.putParcelable(KEY_RECTANGLE, new RectF(rect));
        data.putFloat(KEY_ASPECT_RATIO, aspectRatio);
        data.putFloat(KEY_ROTATION, rotation);
        data.putParcelable(KEY_STATE, state);
        data.putInt(KEY_PRIORITY, priority);
        data.putLong(KEY_LAST_ACTION_TIME, actionTime);
        data.putBoolean(KEY_HAS_FOCUS_BORDER, hasFocusBorder);

        if (hasClip()) {
            data.putParcelable(KEY_CLIP_DATA, this.clip.clone());
            data.putBoolean(KEY_NEED_PLACE_IN_CLIP, needPlaceInClip);
        }

        data.putInt(KEY_FIXED_MASK, fixedMask);
        return data;
    }

    /**
     * Factory that rebuilds a sticker from saveState output. A missing kind throws
     * IllegalArgumentException and an unknown kind throws IllegalStateException.
     */
    public static StickerDrawable create(Context context, Bundle data, IAsyncImageLoader pictureManager) {
        Object _type = data.get(StickerKind.EXTRA);
        if (!(_type instanceof StickerKind))
            throw new IllegalArgumentException("Undefined data format!");

        StickerKind kind = data.getParcelable(StickerKind.EXTRA);
        switch (kind) {
            case Text:
                return new TextStickerDrawable(context, data);
            case Image:
                return new ImageStickerDrawable(context, data, pictureManager);
            case CropZone:
                return new CropZoneStickerDrawable(context, data);
            case CroppedImage:
                return new CroppedImageStickerDrawable(context, data, pictureManager);
            case Watermark:
                return new WatermarkStickerDrawable(context, data, pictureManager);
            case MutableClipImage:
                return new MutableClipImageStickerDrawable(context, data, pictureManager);
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Empty here, so subclasses that load images can take the loader after creation.
     */
    public void setImageLoader(IAsyncImageLoader loader) {
    }

    public abstract StickerKind getKind();

    public final RectF getRectCopy() {
        return new RectF(rect);
    }

    public final boolean hasClip() {
        return clip != null;
    }

    public final boolean isClipEditable() {
        return hasClip() && clip.isEditable();
    }

    /**
     * Passing null detaches the clip but keeps lastClip. Any call marks everything dirty.
     */
    public final void setClip(Clip clip) {
        if (clip != null) lastClip = clip;

        this.clip = clip;
        dirtyFlags = DIRTY_ALL;
    }

    /**
     * Only a real change triggers relayout, which refits the rect and marks the changed bits
     * dirty.
     */
    public final void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            relayout();
        }
    }

    /**
     * True for every state except Visible and NonFocusable.
     */
    public final boolean isActive() {
        return state != StickerState.Visible && state != StickerState.NonFocusable;
    }

    public final boolean isFixed(int mask) {
        return (fixedMask & mask) != 0;
    }

    public final boolean isInteractive() {
        return movable && state != StickerState.NonFocusable;
    }

    /**
     * Higher priority sorts first, then the newer action time. For example, two stickers with
     * equal priority and stamps 10 and 20 sort as the 20 one first. It returns 0 only when both
     * values tie, and casting a non-sticker throws ClassCastException.
     */
    @Override
    public final int compareTo(Object other) {
        final StickerDrawable disa = this;
        final StickerDrawable disb = (StickerDrawable) other;
        if (disa.priority < disb.priority) return 1;
        if (disa.priority > disb.priority) return -1;

        if (disa.actionTime < disb.actionTime) return 1;
        else if (disa.actionTime > disb.actionTime) return -1;
        return 0;
    }

    public abstract void drawContent(Canvas canvas, Matrix viewMatrix, Matrix matrixSnapshot, PointF contentSize);

    public void drawSticker(Canvas canvas, Matrix viewMatrix, Matrix matrixSnapshot) {
        // This must run first, because it can refit the rect and re-place it in the clip before
        // the margin and clip are used.
        final PointF contentSize = updateContentSize(viewMatrix, matrixSnapshot);
        updateMarginRect();
        final int saveCount = canvas.save();
        // The clip is applied with the bare view matrix, before any rotation, so it does not turn
        // with the sticker.
        if (hasClip()) clip.doClip(canvas, viewMatrix);

        // A non-scalable sticker gets no view matrix on the canvas, only a rotation about the
        // screen center of its margin rect. A rotated scalable one gets the view matrix plus a
        // rotation, and an unrotated one gets just the view matrix.
        if (!scalable) {
            if (rotatable) {
                RectF tmpRotateRect = new RectF();
                viewMatrix.mapRect(tmpRotateRect, marginRect);
                canvas.rotate(rotation, tmpRotateRect.centerX(), tmpRotateRect.centerY());
            }
        } else if (rotation != 0f && rotatable) {
            final Matrix m = this.transformMatrix;
            m.reset();
            computeRotationMatrix(m, viewMatrix, marginRect);

            canvas.concat(m);
        } else {
            canvas.concat(viewMatrix);
        }

        drawContent(canvas, viewMatrix, matrixSnapshot, contentSize);
        // Undoes the clip and every transform in one step, whatever drawContent saved.
        canvas.restoreToCount(saveCount);
    }

    // Shrinks the rect by the clip's margin while keeping the rect's aspect ratio
    public final void updateMarginRect() {
        // Without a RectClip or MultiRectClip that has a positive margin, the margin rect is
        // simply a copy of rect.
        final RectF margin = marginRect;
        final RectF r = this.rect;
        margin.set(r);
        Clip clip = this.clip;
        if (clip instanceof RectClip || clip instanceof MultiRectClip) {
            float marginSize = clip.getClipParams().getMargin();
            if (marginSize > 0f) {
                // Insets the clip bounds by the margin, then maps rect from the full bounds into
                // that smaller box. This scales the rect by different factors per axis.
                RectClip.marginRect(this.clip.getBounds(), this.clip.getClipParams(), margin);
                Matrix m = this.transformMatrix;
                m.setRectToRect(this.clip.getBounds(), margin, Matrix.ScaleToFit.FILL);
                m.mapRect(margin, r);
                float rectAspect = r.width() / r.height();
                float marginAspect = margin.width() / margin.height();
                // Restores the rect's aspect by resetting one side from the other. For example,
                // with rect aspect 2 and a mapped 0.36 by 0.2, the x inset is (0.36 - 0.4) / 2 =
                // -0.02, so the width grows back to 0.4.
                margin.inset(marginAspect < rectAspect ? (margin.width() - margin.height() * rectAspect) / 2f : 0f,
                        marginAspect > rectAspect ? (margin.height() - margin.width() / rectAspect) / 2f : 0f);
            }
        }
    }

    /**
     * Draws only for a clipped sticker whose clip has a positive outShadow, and for image stickers
     * only once the image is available. The blur radius is mapRadius(0.03) times outShadow, kept
     * at 1 or more and at most the clip's shorter side times 100 (wide) or 150. For example, 30 px
     * times 2 gives 60, and a 0.5 side times 150 allows up to 75.
     */
    public final void drawShadow(Canvas canvas, Matrix viewMatrix, boolean wideVersion) {
        if (!hasClip()) return;
        if (this instanceof ImageStickerDrawable) {
            ImageStickerDrawable imageStickerDrawable = ((ImageStickerDrawable) this);
            final boolean imageNotLoaded = imageStickerDrawable.loading ||
                    (imageStickerDrawable.drawable == null
                            && (imageStickerDrawable.bitmap == null || imageStickerDrawable.bitmap.isRecycled())
                    );
            if (imageNotLoaded) return;
        }

        if (!(clip.getClipParams().getOutShadow() > 0f)) return;

        shadowPaint.setColor(shadowColor);
        float outShadow = clip.getClipParams().getOutShadow();
        float shadowRadius = viewMatrix.mapRadius(0.03f) * outShadow;
        int wideImageSymbolsCount = wideVersion ? 100 : 150;
        shadowRadius = Math.max(1f, Math.min(Math.min(clip.getBounds().width(), clip.getBounds().height()) * wideImageSymbolsCount, shadowRadius));
        BlurMaskFilter filter = new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL);
        shadowPaint.setMaskFilter(filter);
        clip.drawClip(canvas, shadowPaint, null, viewMatrix);
    }

    /**
     * Color and mask filter are set again on every drawShadow call.
     */
    public final Paint shadowPaint = new Paint();

    /**
     * Size limits in rect units used by fitToAspect and scaleTo. Subclasses can override them.
     */
    public float getMaxWidthRatio() {
        return 0.95f;
    }

    public float getMaxHeightRatio() {
        return 0.95f;
    }

    public float getMinWidthRatio() {
        return 0.02f;
    }

    public float getMinHeightRatio() {
        return 0.02f;
    }

    /**
     * A clipped sticker gets only its clip outline, in a fixed blue stroke, and the method
     * returns. Otherwise the frame and controls are drawn in the sticker's rotated space.
     */
    public void drawFocusBorder(Canvas canvas, Matrix viewMatrix, Matrix matrixSnapshot,
                                boolean showDelete, boolean showScale) {
        if (hasClip()) {
            borderPaint.setColor(0xFF0482FD);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(Clip.DEFAULT_DRAW_STROKE_WIDTH);
            clip.drawClip(canvas, borderPaint, contentSize, viewMatrix);
            return;
        }

        // Built lazily from the shared statics, which loadResources has filled in by then.
        if (this.focusBorder == null) {
            focusBorder = new FocusBorder(context.getResources(), frameColor, scaleControlColor, deleteControlColor,
                    frameBackDrawable, frameScaleDrawable, frameDeleteDrawable, editTextBackDrawable);
        }

        canvas.save();
        Matrix m = this.transformMatrix;
        m.reset();
        // The canvas turns with the sticker, so the frame is drawn from the unrotated rect.
        computeRotationMatrix(m, viewMatrix, rect);
        canvas.concat(m);

        final PointF contentSize = updateContentSize(viewMatrix, matrixSnapshot);

        // A copy in tempRect, so this.rect stays untouched.
        final RectF rect = tempRect;
        rect.set(this.rect);

        if (hasClip()) {
            if (RectF.intersects(rect, clip.getBounds())) {
                rect.intersect(clip.getBounds());
            } else {
                rect.offset(-100000f, -100000f);
            }
        }

        // Delete is enabled unless fixed bit 8 is set. The scale and rotate control is enabled
        // unless bits 4 and 2 are both set.
        focusBorder.drawFocusBorder(
                canvas, rect, activeCorner, !isFixed(8),
                !(isFixed(4) && isFixed(2)), contentSize,
                showDelete, showScale
        );

        canvas.restore();
    }

    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    public final boolean hasDirtyFlag(int flag) {
        return (flag & dirtyFlags) != 0;
    }

    /**
     * Maps (0,0) and (1,1) through the snapshot matrix and takes the absolute differences. For
     * example, a snapshot scaling by 1080 and 720 gives (1080, 720). The first value triggers a
     * full relayout, and a later change refits quietly and marks bit 16 only when the fit changed
     * something.
     */
    public PointF updateContentSize(Matrix viewMatrix, Matrix matrixSnapshot) {
        float imageStickerContentSizeNormalized[] = new float[4];
        imageStickerContentSizeNormalized[2] = 1f;
        imageStickerContentSizeNormalized[3] = 1f;
        matrixSnapshot.mapPoints(imageStickerContentSizeNormalized);
        float w = Math.abs(imageStickerContentSizeNormalized[2] - imageStickerContentSizeNormalized[0]);
        float h = Math.abs(imageStickerContentSizeNormalized[3] - imageStickerContentSizeNormalized[1]);

        if (contentSize == null) {
            contentSize = new PointF(w, h);
            relayout();
        } else if (!contentSize.equals(w, h)) {
            contentSize.set(w, h);
            int fitFlags = fitToAspect(true);
            if (fitFlags > 0) this.markDirty(16);
        }

        // Runs on every call, so a sticker still waiting on needPlaceInClip is placed as soon as
        // its content size allows.
        reclip();
        return contentSize;
    }

    public void relayout() {
        fitToAspect(false);
    }

    /**
     * Normalizes into [0, 360): for example, -30 becomes 330 and 725 becomes 5. Only a real change
     * marks DIRTY_ROTATE and returns true.
     */
    public boolean setRotation(float value) {
        value = value % 360;
        while (value < 0) value += 360;

        if (this.rotation != value) {
            this.rotation = value;
            markDirty(DIRTY_ROTATE);
            return true;
        }
        return false;
    }

    /**
     * dr is the icon size in rect units. The zone reaches dr outside the corner and 0.3 dr inside.
     * For example, 48 px over a mapRadius of 1000 gives dr 0.048, so x spans left - 0.048 to left
     * + 0.0144.
     */
    public final boolean hitTopLeft(float x, float y, Matrix viewMatrix) {
        final float dr = editIconSize / viewMatrix.mapRadius(1f);
        final RectF tempRect = this.tempRect;
        tempRect.set(
                rect.left - dr,
                rect.top - dr,
                rect.left + 0.3f * dr,
                rect.top + 0.3f * dr
        );

        return isPointInside(tempRect, x, y, viewMatrix);
    }

    /**
     * Same zone shape as hitTopLeft, mirrored to the top-right corner.
     */
    public final boolean hitTopRight(float x, float y, Matrix viewMatrix) {
        final float dr = editIconSize / viewMatrix.mapRadius(1f);
        final RectF tempRect = this.tempRect;
        tempRect.set(
                rect.right - 0.3f * dr,
                rect.top - dr,
                rect.right + dr,
                rect.top + 0.3f * dr
        );

        return isPointInside(tempRect, x, y, viewMatrix);
    }

    /**
     * Same zone shape, at the bottom-left corner.
     */
    public final boolean hitBottomLeft(float x, float y, Matrix viewMatrix) {
        final float dr = editIconSize / viewMatrix.mapRadius(1f);
        final RectF tempRect = this.tempRect;
        tempRect.set(
                rect.left - dr,
                rect.bottom - 0.3f * dr,
                rect.left + 0.3f * dr,
                rect.bottom + dr
        );

        return isPointInside(tempRect, x, y, viewMatrix);
    }

    /**
     * x and y are view (screen) coordinates.
     */
    public final boolean containsPoint(float x, float y, Matrix viewMatrix) {
        return isPointInside(rect, x, y, viewMatrix);
    }

    /**
     * r is in rect units and x, y in screen units. The quad is rotated about the sticker's own
     * center, not the center of r, so corner zones turn with the sticker.
     */
    public final boolean isPointInside(RectF r, float x, float y, Matrix viewMatrix) {
        final float ONE_DP = 0.08f;
        RectF rectFinal = this.tempRect;
        rectFinal.set(r);
        // The inset is never positive, so only rects thinner than ONE_DP grow. For example, a
        // width of 0.02 gets an inset of -0.03 and becomes 0.08.
        rectFinal.inset(Math.min(0f, (rectFinal.width() - ONE_DP)/2f), Math.min(0f, (rectFinal.height() - ONE_DP)/2f));

        // With a clip, r is ignored entirely and the point is tested against the clip, so the
        // corner tests also become clip tests.
        if (hasClip()) { // hit test in local coordinates
            float pt[] = new float[]{x, y};
            viewMatrix.invert(transformMatrix);
            transformMatrix.mapPoints(pt);
            return clip.contains(pt[0], pt[1]);
        }

        float PT[] = new float[]{
                // p1
                rectFinal.left,
                rectFinal.top,
                // p2
                rectFinal.right,
                rectFinal.top,
                // p3
                rectFinal.right,
                rectFinal.bottom,
                // p4
                rectFinal.left,
                rectFinal.bottom
        };
        final Matrix m;
        if (rotation == 0) { // hit test in screen coordinates
            m = viewMatrix;
        } else { // hit test in screen coordinates, with rotation applied
            m = this.transformMatrix;
            m.reset();
            computeRotationMatrix(m, viewMatrix, this.rect);
        }
        m.mapPoints(PT);
        // 0 1 2 3 4 5 6 7
        // x y x y x y x y
        final float d12 = Math.signum((PT[2] - PT[0]) * (y - PT[3]) - (PT[3] - PT[1]) * (x - PT[2]));
        if (d12 == 0) return true;
        final float d23 = Math.signum((PT[4] - PT[2]) * (y - PT[5]) - (PT[5] - PT[3]) * (x - PT[4]));
        if (d23 == 0) return true;
        if (d12 != d23) return false;
        final float d34 = Math.signum((PT[6] - PT[4]) * (y - PT[7]) - (PT[7] - PT[5]) * (x - PT[6]));
        if (d34 == 0) return true;
        if (d12 != d34) return false;
        final float d14 = Math.signum((PT[0] - PT[6]) * (y - PT[1]) - (PT[1] - PT[7]) * (x - PT[0]));
        if (d14 == 0) return true;
        return d12 == d14;
    }

    public final void markDirty(int dirtyMask) {
        dirtyFlags |= dirtyMask;
    }

    /**
     * The Drawable plumbing that throws here is not used. Drawing, bounds and state go through
     * drawSticker, setRect and setStickerState.
     */
    @Override
    public final boolean setVisible(boolean visible, boolean restart) {
        throw new UnsupportedOperationException();
    }

    /**
     * Uses wall-clock millis but forces strictly increasing stamps across all instances. For
     * example, two calls in the same millisecond 1000 get 1000 and 1001.
     */
    public final void updateActionTime() {
        final long lastActionTimeCheck = System.currentTimeMillis();
        synchronized (timeLock) {
            if (lastActionTimeCheck <= lastActionTimeStamp) {
                lastActionTimeStamp++;
                actionTime = lastActionTimeStamp;
            } else {
                actionTime = lastActionTimeStamp = lastActionTimeCheck;
            }
        }
    }

    /**
     * Always restamps the action time, even when the state is unchanged. Entering Transformed
     * snapshots the rect, and any other new state clears the snapshot. Returns true only when
     * isActive flips; for example, Visible to NonFocusable returns false.
     */
    public final boolean setStickerState(StickerState newState) {
        updateActionTime();
        if (state != newState) {
            if (newState == StickerState.Transformed) {
                RectF r = this.getRectCopy();
                savedRect.set(r);
            } else {
                savedRect.setEmpty();
            }
            boolean wasActive = isActive();
            state = newState;
            return wasActive != isActive();
        }
        return false;
    }

    /**
     * A quiet set marks nothing dirty but still returns 7 when the fitted rect changed. setRect
     * and setRectNotify always mark 7.
     */
    public final int setRectQuiet(RectF float4) {
        return setRectValues(float4.left, float4.top, float4.right, float4.bottom, true);
    }

    public final void setRect(float left, float top, float right, float bottom) {
        setRectValues(left, top, right, bottom, false);
    }

    public final void setRectNotify(RectF float4) {
        setRectValues(float4.left, float4.top, float4.right, float4.bottom, false);
    }

    /**
     * A zero width or height is widened by 2e-7 so later aspect divisions do not divide by zero,
     * and a negative size throws. fitToAspect then resizes and clamps the rect in place.
     */
    public int setRectValues(float left, float top, float right, float bottom, boolean quiet) {
        float w = right - left, h = bottom - top;
        if (w <= 0f || h <= 0f) {
            if (w == 0f) {
                right += 1e-7f;
                left -= 1e-7f;
                w = right - left;
            }
            if (h == 0f) {
                bottom += 1e-7f;
                top -= 1e-7f;
                h = bottom - top;
            }
            if (w < 0f || h < 0f)
                throw new IllegalArgumentException("Illegal RectF: " + left + " x " + top + " - " + right + " x " + bottom);
        }

        boolean modified;
        RectF r = this.rect;
        final float oleft = r.left, oright = r.right, otop = r.top, obottom = r.bottom;
        r.set(left, top, right, bottom);
        fitToAspect(true);
        // Compared after fitting, so a request that the fit undoes reports no change.
        modified = r.left != oleft || r.top != otop || r.right != oright || r.bottom != obottom;

        if (!quiet) markDirty(7);
        return modified ? 7 : 0;
    }

    /**
     * Without a view matrix, the rotation is about r's center in rect units. Otherwise the view
     * matrix comes first and the rotation follows about r's center mapped to screen, so the turn
     * happens in pixel space even when the view scales each axis differently.
     */
    public final void computeRotationMatrix(Matrix m, Matrix viewMatrix, RectF r) {
        if (viewMatrix == null) {
            m.setRotate(rotation, r.centerX(), r.centerY());
            return;
        }
        float[] pointCenter = new float[]{r.centerX(), r.centerY()};
        viewMatrix.mapPoints(pointCenter);
        m.set(viewMatrix);
        m.postRotate(rotation, pointCenter[0], pointCenter[1]);
    }

    /**
     * State changes go through setStickerState.
     */
    @Override
    public final boolean setState(int[] stateSet) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int[] getState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean isStateful() {
        return false;
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    /**
     * Alpha is kept on the shared paint field.
     */
    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    @Deprecated
    public final void draw(Canvas canvas) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clearColorFilter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void invalidateSelf() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void scheduleSelf(Runnable what, long when) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void unscheduleSelf(Runnable what) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Drawable mutate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setColorFilter(int color, PorterDuff.Mode mode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setChangingConfigurations(int configs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setBounds(int left, int top, int right, int bottom) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setBounds(Rect bounds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setAutoMirrored(boolean mirrored) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setFilterBitmap(boolean filter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setDither(boolean dither) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void jumpToCurrentState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Region getTransparentRegion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) throws XmlPullParserException, IOException {
        throw new UnsupportedOperationException();
    }

    // STATE
    private static final String KEY_RECTANGLE = "rectangle";
    /**
     * saveState and the Bundle constructor use these keys, so renaming one breaks reading bundles
     * that were already saved.
     */
    private static final String KEY_ASPECT_RATIO = "aspect_ratio";
    private static final String KEY_ROTATION = "rotation";
    private static final String KEY_STATE = "state";
    private static final String KEY_PRIORITY = "priority";
    private static final String KEY_LAST_ACTION_TIME = "last_action_time";
    private static final String KEY_HAS_FOCUS_BORDER = "has_focus_border";
    private static final String KEY_CLIP_DATA = "clip_data";
    private static final String KEY_NEED_PLACE_IN_CLIP = "need_place_in_clip";
    private static final String KEY_FIXED_MASK = "fixed_mask";

    /**
     * The clamp runs on the center. Without a clip it stays in [0, 1]. With a clip it may leave by
     * up to the longer side divided by 1.5; for example, a 0.3 by 0.6 rect may go from -0.4 to
     * 1.4. Returns true only if the applied offset is non-zero.
     */
    public boolean moveBy(float dx, float dy, MotionEvent event, Matrix viewMatrix) {
        RectF r = this.rect;
        float cx = r.centerX() + dx;
        float cy = r.centerY() + dy;
        if (isFixed(DIRTY_RECT)) return false;

        float borderSize = Math.max(r.width(), r.height()) / (1.5f);
        float minCX = hasClip() ? -borderSize : 0f;
        float maxCX = hasClip() ? borderSize + 1f : 1f;
        float minCY = hasClip() ? -borderSize : 0f;
        float maxCY = hasClip() ? 1f + borderSize : 1f;
        cx = Math.min(Math.max(cx, minCX), maxCX);
        cy = Math.min(Math.max(cy, minCY), maxCY);
        pointCenter.set(cx, cy);

        // The offset is measured after clamping. For example, a center of 0.9 with dx 0.3 clamps
        // to 1, so the rect moves only 0.1.
        final float offsetX = pointCenter.x - r.centerX();
        final float offsetY = pointCenter.y - r.centerY();
        if (offsetX != 0f || offsetY != 0f) {
            r.offset(offsetX, offsetY);
            markDirty(DIRTY_RECT);
            if (moveToListener != null) {
                moveToListener.offset(offsetX, offsetY);
            }
            return true;
        }
        return false;
    }

    /**
     * A scale of 0 or 1 does nothing and a negative scale throws. The scale center is kept where
     * it lies, as a fraction of the rect. It is forced to the middle when asked, when the result
     * would pass the max ratios, or when fixed bit 1 is set.
     */
    public boolean scaleTo(float scale, float scaleCenterX, float scaleCenterY, boolean useDefaultScaleCenter) {
        if (isFixed(4)) return false;
        if (scale < 0) throw new IllegalArgumentException("scale < 0");
        if (scale == 0 || scale == 1f) return false;

        final RectF r = this.rect;
        final float width = r.width(), height = r.height();
        final boolean forceDefaultScaleCenter = (useDefaultScaleCenter || width * scale > getMaxWidthRatio() || height * scale > getMaxHeightRatio()) | isFixed(DIRTY_RECT);

        double newWidth = width * scale;
        double newHeight;
        float newLeft;
        float newRight;
        {
            // A forced center gives 0.5. For example, left 0.3, width 0.2 and center x 0.35 give
            // 0.25, so scaling by 2 yields left 0.25 and right 0.65, with 0.35 still a quarter of
            // the way across.
            double percentX = (forceDefaultScaleCenter ? 0 : Math.max(0f, Math.min(1f, (scaleCenterX - r.left) / width)) - 0.5) + 0.5;
            newLeft = (float) (r.left - (newWidth - width) * percentX);
            newRight = (float) (newLeft + newWidth);

            double scaledWidth = newRight - newLeft;
            // With an aspect ratio the height follows from it. Without one it scales in proportion
            // to the width.
            newHeight = (aspectRatio > 0) ? scaledWidth / aspectRatio * contentSize.y / contentSize.x : height * scaledWidth / width;
        }
        {
            double percentY = (forceDefaultScaleCenter ? 0 : Math.max(0f, Math.min(1f, (scaleCenterY - r.top) / height)) - 0.5) + 0.5;
            float newTop = (float) (r.top - (newHeight - height) * percentY);

            // setRect refits and clamps to the size limits, so the result can differ from the
            // request. True is returned anyway.
            setRect(newLeft, newTop, newRight, (float) (newTop + newHeight));
            return true;
        }
    }

    /**
     * Attaches the clip right away to learn the target rect, then puts the old rect back so the
     * animation runs from there to the target over 150 ms. The clip is already attached when this
     * returns, and a cancel jumps straight to the target.
     */
    public final ValueAnimator createClipAnimator(Clip clip) {
        if (this instanceof CroppedImageStickerDrawable) ((CroppedImageStickerDrawable) this).setCropRect(null);
        RectF rectFinal = this.rect;
        final RectF oldRect = new RectF(rectFinal);

        attachClip(clip);
        final RectF newRect = new RectF(rectFinal);

        // Set directly, without refitting or dirty marks, so the first frame starts from the old
        // rect.
        rectFinal.set(oldRect);
        final float SOURCE_LEFT = rectFinal.left;
        final float SOURCE_TOP = rectFinal.top;
        final float SOURCE_RIGHT = rectFinal.right;
        final float SOURCE_BOTTOM = rectFinal.bottom;

        final float TARGET_LEFT = newRect.left;
        final float TARGET_TOP = newRect.top;
        final float TARGET_RIGHT = newRect.right;
        final float TARGET_BOTTOM = newRect.bottom;
        ValueAnimator result = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("l", SOURCE_LEFT, TARGET_LEFT),
                PropertyValuesHolder.ofFloat("t", SOURCE_TOP, TARGET_TOP),
                PropertyValuesHolder.ofFloat("r", SOURCE_RIGHT, TARGET_RIGHT),
                PropertyValuesHolder.ofFloat("b", SOURCE_BOTTOM, TARGET_BOTTOM)
        );
        result.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float l = (Float) animation.getAnimatedValue("l");
                float t = (Float) animation.getAnimatedValue("t");
                float r = (Float) animation.getAnimatedValue("r");
                float b = (Float) animation.getAnimatedValue("b");
                setRect(l, t, r, b);
            }
        });
        result.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                setRect(TARGET_LEFT, TARGET_TOP, TARGET_RIGHT, TARGET_BOTTOM);
            }
        });
        result.setDuration(150);
        return result;
    }

    /**
     * tempRect receives the placement and is applied before computeFitRect runs, because
     * computeFitRect overwrites tempRect. A non-null fit result then adjusts the rect again.
     */
    public final void attachClip(Clip newClip) {
        if (this instanceof CroppedImageStickerDrawable) ((CroppedImageStickerDrawable) this).setCropRect(null);
        RectF r = tempRect;
        computeClipRect(this, newClip, r);
        setClip(newClip);
        setRectNotify(r);
        RectF r2 = computeFitRect(null, this.rect);
        if (r2 != null) setRectNotify(r2);
    }

    /**
     * Makes the rect's width/height equal acs, while keeping its area, then applies the min and
     * max limits. It resizes about the center and without a clip keeps the center in [0, 1].
     * Returns 2 when the width or height changed, else 0, and marks that bit unless quiet.
     */
    public int fitToAspect(boolean quiet) {
        RectF r = rect;
        float width = r.width(), height = r.height();
        int result = 0;
        float acs;
        float w, h;
        if (aspectRatio > 0f) {
            if (contentSize == null) return 0;
            float contentAspect = contentSize.x / contentSize.y;
            acs = aspectRatio * contentAspect;
            float rectAspect = width / height;
            // Refits when either the rect aspect or acs differs from aspectRatio by more than
            // 0.001.
            if (Math.abs(aspectRatio - rectAspect) > 0.001f || Math.abs(aspectRatio - acs) > 0.001f) {
                float factor = aspectRatio / rectAspect * contentAspect;
                float fitW;
                float fitH;
                if (aspectRatio < acs) {
                    fitW = factor * width;
                    fitH = height;
                } else {
                    fitH = height / factor;
                    fitW = width;
                }
                // keep the area of the rect unchanged
                float norm = (float) Math.sqrt(fitW * fitH / (width * height));
                w = fitW / norm;
                h = fitH / norm;
            } else {
                w = width;
                h = height;
            }
        } else {
            acs = width / height;
            w = width;
            h = height;
        }

        // The max limits are checked before the min ones, so the min limits win. For example, acs
        // 2 with w 1.2 gives h 0.475 and w 0.95.
        if (w > getMaxWidthRatio()) {
            h = Math.min(Math.max(getMaxWidthRatio() / acs, getMinHeightRatio()), getMaxHeightRatio());
            w = h * acs;
        } else if (h > getMaxHeightRatio()) {
            w = Math.min(Math.max(getMaxHeightRatio() * acs, getMinWidthRatio()), getMaxWidthRatio());
            h = w / acs;
        }
        if (w < getMinWidthRatio()) {
            h = Math.max(Math.min(getMinWidthRatio() / acs, getMaxHeightRatio()), getMinHeightRatio());
            w = h * acs;
        } else if (h < getMinHeightRatio()) {
            w = Math.max(Math.min(getMinHeightRatio() * acs, getMaxWidthRatio()), getMinWidthRatio());
            h = w / acs;
        }

        if (width != w) {
            float centerX = r.centerX();
            float halfW = w / 2f;
            r.left = centerX - halfW;
            r.right = r.left + w;
            // minLeft and maxRight keep the center in [0, 1], the same range moveBy allows without
            // a clip.
            if (!hasClip()) {
                float minLeft = -w / 2f;
                if (r.left < minLeft) {
                    r.left = minLeft;
                    r.right = minLeft + w;
                } else {
                    float maxRight = halfW + 1f;
                    if (r.right > maxRight) {
                        r.right = maxRight;
                        r.left = maxRight - w;
                    }
                }
            }
            result = 2;
        }

        if (height != h) {
            float centerY = r.centerY();
            float halfH = h / 2f;
            r.top = centerY - halfH;
            r.bottom = r.top + h;
            if (!hasClip()) {
                float minTop = -h / 2f;
                if (r.top < minTop) {
                    r.top = minTop;
                    r.bottom = minTop + h;
                } else {
                    float maxBottom = halfH + 1f;
                    if (r.bottom > maxBottom) {
                        r.bottom = maxBottom;
                        r.top = maxBottom - h;
                    }
                }
            }
            result |= 2;
        }

        if (!quiet) markDirty(result);

        return result;
    }

    /**
     * Set by computeClipRect when it could only use the clip bounds, meaning no positive aspect or
     * no content size. reclip retries while it is set.
     */
    public boolean needPlaceInClip = false;

    /**
     * A sticker without a positive aspect ratio has the flag set again by each attach, so it is
     * re-attached on every updateContentSize call.
     */
    public final void reclip() {
        if (needPlaceInClip && hasClip()) {
            attachClip(clip);
        }
    }

    /**
     * User input only turns the sticker in place. Otherwise the pivot is turned about the rect
     * center by the rotation delta (taken into [-180, 180]), and the rect moves through moveBy,
     * with its clamping, by however far the pivot moved.
     */
    public boolean rotateAround(float degree, float px, float py, boolean isUserInput) {
        if (isFixed(2)) return false;

        final float oldRotation = rotation;
        boolean modified = setRotation(degree + rotation);

        if (isUserInput) {
            return modified;
        }
        float diff = oldRotation - rotation;
        diff %= 360f;
        // For example, going from 350 to 10 degrees gives 340, which becomes -20.
        diff += diff > 180f ? -360f : diff < -180f ? 360f : 0f;
        final Matrix matrix = this.transformMatrix;
        matrix.reset();
        matrix.postRotate(diff, rect.centerX(), rect.centerY());
        float pt[] = new float[]{px, py};
        matrix.mapPoints(pt);
        modified |= moveBy(pt[0] - px, pt[1] - py, null, null);
        return modified;
    }

    public interface MoveToListener {

        void offset(float dx, float dy);
    }

    /**
     * Snaps to the nearest multiple of 90 when within 5 degrees. For example, 93 gives 90, 88
     * gives 90, 358 gives 360 (which setRotation stores as 0), and 50 does not snap. Returns a 200
     * ms rect-and-rotation animator when the fit changes the rect, a rotation-only one when only
     * the angle snaps, and null otherwise.
     */
    public ValueAnimator createSnapAnimator() {
        Float newAngle = null;
        if (rotation != 0f) {
            float diff = rotation % 90;
            if (diff > 45) diff = diff - 90;
            float check = rotation - diff;
            if (Math.abs(diff) < 5)
                newAngle = check;
        }
        RectF rectFinal = this.rect;
        RectF result = computeFitRect(newAngle, rectFinal);

        if (result != null) {
            final float SOURCE_LEFT = rectFinal.left;
            final float SOURCE_TOP = rectFinal.top;
            final float SOURCE_RIGHT = rectFinal.right;
            final float SOURCE_BOTTOM = rectFinal.bottom;

            // The result is a shared scratch rect, so its values are copied into constants before
            // the animation runs.
            final float TARGET_LEFT = result.left;
            final float TARGET_TOP = result.top;
            final float TARGET_RIGHT = result.right;
            final float TARGET_BOTTOM = result.bottom;
            final float SOURCE_ROTATION = rotation;
            final float TARGET_ROTATION = (newAngle != null) ? newAngle : SOURCE_ROTATION;
            ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofFloat("l", SOURCE_LEFT, TARGET_LEFT),
                    PropertyValuesHolder.ofFloat("t", SOURCE_TOP, TARGET_TOP),
                    PropertyValuesHolder.ofFloat("r", SOURCE_RIGHT, TARGET_RIGHT),
                    PropertyValuesHolder.ofFloat("b", SOURCE_BOTTOM, TARGET_BOTTOM),
                    PropertyValuesHolder.ofFloat("rotate", SOURCE_ROTATION, TARGET_ROTATION)
            );
            valueAnimator.addUpdateListener(new StickerSnapUpdateListener(this));
            valueAnimator.addListener(new StickerSnapCancelListener(this, TARGET_LEFT, TARGET_TOP, TARGET_RIGHT, TARGET_BOTTOM));
            valueAnimator.setDuration(200);
            return valueAnimator;
        } else if (newAngle != null) {
            ValueAnimator anim = ValueAnimator.ofFloat(rotation, newAngle);
            anim.addUpdateListener(new StickerSnapRotationListener(this));
            anim.setDuration(200);
            return anim;
        }

        return null;
    }

    /**
     * The rect parameter named clip is first run through the same refit as setRectQuiet, and the
     * original rect is then put back. When the sticker is clipped and turned off a multiple of
     * 180, the rect is grown and shifted so the rotated content reaches over the clip bounds. The
     * result is tempRect, scratchRect or null when nothing would change.
     */
    public final RectF computeFitRect(Float newAngle, RectF clip) {
        RectF fitToClipRect = clip;
        final RectF localSavedRect = tempRect;
        localSavedRect.set(this.rect);
        setRectQuiet(clip); // simulate operations in standard rect

        boolean unchanged = this.rect.equals(clip);
        final RectF tempScratchRect = this.scratchRect;
        RectF fittedRect;
        if (!unchanged) {
            tempScratchRect.set(this.rect);
            fitToClipRect = tempScratchRect;
            fittedRect = fitToClipRect;
        } else {
            fittedRect = null;
        }

        // setRectQuiet marks nothing dirty, so restoring the rect leaves no trace of the trial.
        this.rect.set(localSavedRect);

        if (hasClip() && contentSize != null
                && (rotation % 180 != 0 || newAngle != null && newAngle % 180 != 0)) {
            float angle = newAngle == null ? rotation : newAngle;

            RectF r = this.clip.getBounds();
            float contentAspect = contentSize.x / contentSize.y;
            // Scales the longer content axis so the rotation acts on the content's own
            // proportions: down before the rotation, up after. For example, content aspect 2 gives
            // scaleX 2 and scaleY 1.
            float scaleX = contentAspect > 1 ? contentAspect : 1f;
            float scaleY = contentAspect < 1 ? (1f / contentAspect) : 1f;

            final RectF tempScratchRect2 = localSavedRect;

            tempScratchRect.set(fitToClipRect);
            tempScratchRect2.set(r);
            Matrix m = this.transformMatrix;
            m.reset();
            m.setRotate(angle, tempScratchRect2.centerX(), tempScratchRect2.centerY());
            m.preScale(1f / scaleX, 1f / scaleY, tempScratchRect2.centerX(), tempScratchRect2.centerY());
            m.postScale(scaleX, scaleY, tempScratchRect2.centerX(), tempScratchRect2.centerY());

            m.mapRect(tempScratchRect2);
            {
                float f1 = tempScratchRect2.width();
                float f2 = tempScratchRect2.height();

                float f11 = f1 / tempScratchRect.width();
                float f22 = f2 / tempScratchRect.height();
                // The rect grows about its center until it matches the rotated clip's bounding box
                // on both axes. For example, a box 0.6 wide against a rect 0.4 wide gives scale
                // 1.5.
                float scale = Math.max(f11, f22);
                if (scale > 1f) {
                    tempScratchRect.inset( -tempScratchRect.width() * (scale - 1f) / 2f, -tempScratchRect.height() * (scale - 1f) / 2f);
                }
            }

            tempScratchRect2.set(tempScratchRect);
            m.reset();
            m.setRotate(angle, tempScratchRect2.centerX(), tempScratchRect2.centerY());
            m.preScale(1f / scaleX, 1f / scaleY, tempScratchRect2.centerX(), tempScratchRect2.centerY());
            m.postScale(scaleX, scaleY, tempScratchRect2.centerX(), tempScratchRect2.centerY());

            m.mapRect(tempScratchRect2);

            // The overhang of the rotated rect's box shrinks the allowed region, and the rect is
            // moved so its edges reach past that region on every side.
            float w = tempScratchRect2.width() - tempScratchRect.width();
            float h = tempScratchRect2.height() - tempScratchRect.height();
            RectF limits = new RectF(r);
            limits.inset(w / 2f, h / 2f);

            float offsetX = Math.min(0, limits.left - tempScratchRect.left);
            float offsetX2 = Math.max(0, limits.right - tempScratchRect.right);
            offsetX = offsetX + offsetX2;

            float offsetY = Math.min(0, limits.top - tempScratchRect.top);
            float offsetY2 = Math.max(0, limits.bottom - tempScratchRect.bottom);
            offsetY = offsetY + offsetY2;
            tempScratchRect.offset(offsetX, offsetY);

            // At exactly 90 or 270 degrees the polygon stage is skipped.
            if (angle != 90 && angle != 270) {
                tempScratchRect2.set(r);
                float[] pointCorners = new float[8];

                RectF localRect = new RectF(tempScratchRect);
                boolean covered = false;
                // Up to four attempts, stopping as soon as the helper returns true. It uses
                // pointCorners and m as buffers.
                for (int i = 0; i < 4; i++) {
                    covered = Line.shiftRectInsidePolygon(pointCorners, tempScratchRect2, tempScratchRect, angle, contentAspect, m);
                    if (covered) {
                        break;
                    }
                }
                // Falls back to the rect from before the attempts, then steps toward the clip
                // center by fractions t^4 (0.0001, 0.0016, ... up to 1 at the tenth step),
                // checking the helper again before each step.
                if (!covered) {
                    tempScratchRect.set(localRect);
                    int steps = 10;
                    // move step by step towards the clip center until it is covered
                    for (int i = 0; i < steps
                            && !Line.shiftRectInsidePolygon(pointCorners, tempScratchRect2, tempScratchRect, angle, contentAspect, m); i++) {
                        float t = (i + 1f) / steps;
                        t = (float) Math.pow(t, 4f);
                        float newX = (tempScratchRect2.centerX() - tempScratchRect.centerX()) * t;
                        float newY = (tempScratchRect2.centerY() - tempScratchRect.centerY()) * t;
                        tempScratchRect.offset(newX, newY);
                    }
                }
            }
            return tempScratchRect;
        } else if (hasClip() && !fitToClipRect.contains(this.clip.getBounds())) {
            computeClipRect(this, this.clip, localSavedRect);
            return localSavedRect;
        }
        return fittedRect;
    }

    /**
     * Writes into clipResultInOut where the sticker should sit in clip. The starting rect is
     * savedRect when it is non-empty and the clip differs, otherwise the current rect. Without a
     * positive aspect or content size the result is just the clip bounds, and needPlaceInClip
     * stays set for a retry.
     */
    public static void computeClipRect(StickerDrawable stickerDrawable, Clip clip, RectF clipResultInOut) {
        boolean useOldRect = !stickerDrawable.savedRect.isEmpty();
        RectF savedRect = stickerDrawable.savedRect;
        RectF oldRect;
        if (useOldRect && (!stickerDrawable.hasClip() || !stickerDrawable.clip.equals(clip))) {
            oldRect = savedRect;
        } else {
            oldRect = stickerDrawable.getRectCopy();
        }

        RectF clipRect = clip.getBounds();
        clipResultInOut.set(clipRect);

        if (stickerDrawable.aspectRatio > 0f && stickerDrawable.contentSize != null) { // resize for image sticker
            float mAspectRatio = stickerDrawable.contentSize.x / stickerDrawable.contentSize.y * stickerDrawable.aspectRatio;

            if (oldRect != null) {
                Clip oldClip = stickerDrawable.clip != null ? stickerDrawable.clip : stickerDrawable.lastClip;

                // If the previous clip does not contain the new clip's center, the old rect is
                // mapped proportionally from the old clip bounds onto the new ones.
                if (oldClip != null && !oldClip.getBounds().contains(clipRect.centerX(), clipRect.centerY())) {
                    Matrix m = new Matrix();
                    m.setRectToRect(oldClip.getBounds(), clipRect, Matrix.ScaleToFit.FILL);
                    clipResultInOut.set(oldRect);
                    m.mapRect(clipResultInOut);
                } else {
                    // Grows the rect until it is at least as large as the clip on both axes. For
                    // example, with a 0.6 by 0.4 clip and a 0.3 by 0.3 rect the factor is 0.5, so
                    // each side grows by 0.3 to 0.6.
                    if (clipRect.width() - oldRect.width() > 1e-5 || clipRect.height() - oldRect.height() > 1e-5) {
                        oldRect = new RectF(oldRect);
                        float sx = clipRect.width() - oldRect.width();
                        float sy = clipRect.height() - oldRect.height();
                        float factor = Math.max(sx / oldRect.width(), sy / oldRect.height()) * 0.5f;
                        float dx = oldRect.width() * factor;
                        float dy = oldRect.height() * factor;
                        oldRect.inset(-dx, -dy);
                        oldRect.offset((oldRect.centerX() - clipRect.centerX()) * (dx * 2f), (oldRect.centerY() - clipRect.centerY()) * (dy * 2f));
                    }

                    float x, y;
                    RectF oldR;
                    // When moving from another clip, the old offset from that clip's top-left
                    // corner is kept. It is then clamped so no rect edge lies inside the clip when
                    // the rect is large enough.
                    if (stickerDrawable.lastClip != null && (oldR = stickerDrawable.lastClip.getBounds()) != null
                            && (!stickerDrawable.hasClip() || !stickerDrawable.clip.equals(clip))) {
                        float dx = oldRect.left - oldR.left;
                        float dy = oldRect.top - oldR.top;
                        x = clipRect.left + dx;
                        y = clipRect.top + dy;
                        if (stickerDrawable.hasClip() && stickerDrawable.clip.getBounds().contains(clipRect.centerX(), clipRect.centerY())) {
                            x += clipRect.centerX() - stickerDrawable.clip.getBounds().centerX();
                            y += clipRect.centerY() - stickerDrawable.clip.getBounds().centerY();
                        }
                        if (x > clipRect.left) x = clipRect.left;
                        else if (x + oldRect.width() < clipRect.right) x = clipRect.right - oldRect.width();
                        if (y > clipRect.top) y = clipRect.top;
                        else if (y + oldRect.height() < clipRect.bottom) y = clipRect.bottom - oldRect.height();
                    } else {
                        // Same edge clamping as above, starting from the rect's own position.
                        x = oldRect.left > clipRect.left ? clipRect.left : oldRect.right < clipRect.right ? clipRect.right - oldRect.width() : oldRect.left;
                        y = oldRect.top > clipRect.top ? clipRect.top : oldRect.bottom < clipRect.bottom ? clipRect.bottom - oldRect.height() : oldRect.top;
                    }

                    clipResultInOut.set(oldRect);
                    clipResultInOut.offsetTo(x, y);
                }
            } else {
                ImageStickerDrawable imageSticker = (ImageStickerDrawable) stickerDrawable;
                float w = mAspectRatio > clipRect.width() / clipRect.height()
                        ? mAspectRatio * clipRect.height() - clipRect.width()
                        : 0;
                float h = mAspectRatio > clipRect.width() / clipRect.height()
                        ? 0
                        : clipRect.width() / mAspectRatio - clipRect.height();

                clipResultInOut.inset(-w * 0.5f, -h * 0.5f);
            }
            stickerDrawable.needPlaceInClip = false;
        } else {
            stickerDrawable.needPlaceInClip = true;
        }
        // Clearing the snapshot means it is used for at most one placement.
        savedRect.setEmpty();
    }

}
