/*
 * Shows one image fitted into the padded view area, lets the user pan and zoom it, and draws and
 * edits stickers, collage clips, a collage frame and paint strokes on top of it. All positions
 * live in a unit square over the image. baseMatrix maps drawable pixels into that square,
 * layoutMatrix maps it into the view, and userMatrix adds zoom and pan, so displayMatrix and its
 * inverse convert between touch pixels and image units. onTouchEvent passes events to several
 * gesture detectors and then runs its own down/move/up logic, which picks, moves, snaps and clips
 * stickers, drags the edges between clips through stickerSelectionOnTouch, or pans the image;
 * onDraw renders everything from the same matrices. updateLayout runs after a size or image
 * change, and constrainMatrix (or the same steps inside animateZoomTo) runs after userMatrix
 * changes, because they rebuild the derived and cached matrices that drawing and hit tests read.
 * saveState and restoreState move the whole state through a Bundle.
 */
package com.norvenia.stickers.controls;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Scroller;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import com.norvenia.stickers.R;
import com.norvenia.stickers.frames.CollageFrame;
import com.norvenia.stickers.frames.FrameSource;
import com.norvenia.stickers.models.Adjustable;
import com.norvenia.stickers.models.Clip;
import com.norvenia.stickers.models.ClipParams;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.models.StickerState;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.IBCScaleAndRotateGestureDetector;
import com.norvenia.stickers.utils.OneTouchScaleAndRotateGestureDetector;
import com.norvenia.stickers.utils.ScaleAndRotateGestureDetector;
import com.norvenia.stickers.utils.SimpleAnimatorListener;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import unnamed.CameraPreviewHelper;

/**
 * Registered in init as the listener of both scale-and-rotate detectors; the one-touch path in
 * onTouchEvent casts the detector's listener back to this class and calls handleScaleBegin and
 * handleScale directly.
 */
public class StickersImageView extends View implements ScaleAndRotateGestureDetector.OnScaleAndRotateGestureListener {
    /**
     * Set by the first init in the process so that sManualVisibility is computed only once; both
     * fields are static and shared by every instance.
     */
    public static boolean sStaticInitDone;
    /**
     * When true, drawable visibility follows setVisibility and window attach and detach; when
     * false it follows onVisibilityAggregated.
     */
    public static boolean sManualVisibility;
    public static final String TAG = UtilsCommon.getTag("StickersImageView");
    /**
     * The image space: (0,0) is the image's top-left and (1,1) its bottom-right. Sticker rects,
     * clip bounds, crop rects and edit cells are all kept in these units.
     */
    public static final RectF UNIT_RECT = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
    public OnZoomChangeListener zoomChangeListener;
    public String frameName;
    /**
     * While non-null, focus cannot change, because setFocusedSticker and unfocusSticker both do
     * nothing, and onTouchEvent skips the corner buttons.
     */
    public StickerDrawable editingSticker;
    public CollageFrame collageFrame;
    /**
     * The sticker that receives drags, scale and rotate gestures and corner presses; while null,
     * those gestures act on the image instead.
     */
    public StickerDrawable focusedSticker;
    /**
     * Kept only while frameAnimator cross-fades to the new frame; its end listener sets it back to
     * null.
     */
    public CollageFrame previousCollageFrame;
    public OnStickerStateChangeListener stickerStateListener;
    /**
     * A third of the platform's scaled touch slop, set in init. A move must get farther than this
     * from downPoint before a sticker or the image starts to follow it.
     */
    public int touchSlopRadius;
    /**
     * Callback shared through the animated sticker drawable so that more than one view can drive
     * it; null when there is no animated drawable.
     */
    public VisibilityMultiCallback animatedDrawableCallback;
    public Drawable animatedStickerDrawable;
    public ScaleAndRotateGestureDetector scaleRotateDetector;
    public OneTouchScaleAndRotateGestureDetector oneTouchDetector;
    /**
     * Optional region in image units. onDraw maps it through the display matrix and clips the
     * whole canvas to it before drawing anything.
     */
    public RectF cropRect;
    /**
     * Reused ALPHA_8 buffer for sticker shadows on hardware-accelerated canvases; it is recreated
     * only when the canvas size changes.
     */
    public Bitmap shadowBitmap;
    public Paint shadowPaint;
    public GestureDetector gestureDetector;
    public GestureDetector tapDetector;
    /**
     * Collage cells in image units. A null or empty list means there is no collage, which is what
     * hasClips reports.
     */
    public ArrayList<Clip> clips;
    public Context context;
    public OnLongClickGestureDetector longClickDetector;
    public IAsyncImageLoader imageLoader;
    public OnLongClickGestureListener longClickListener;
    /**
     * The running image fling; the next down or the next fling stops it.
     */
    public Fling fling;
    /**
     * While true, moves neither pan nor move stickers, and ACTION_MOVE returns false;
     * resetTouchState clears it.
     */
    public boolean touchLocked;
    /**
     * Paint-mode stroke handler. It receives points in image units and is drawn with the display
     * and layout matrices under the stickers.
     */
    public StickersPainter painter;
    public Uri imageUri;
    /**
     * Deferred focus change created on a down over an unfocused sticker. The first move of the
     * same press more than 50 ms later runs it, so dragging such a sticker focuses it and moves it
     * in one gesture.
     */
    public Runnable longPressRunnable;
    /**
     * URI of the last load request, so setImageUri does not start the same load again while it is
     * pending.
     */
    public Uri loadingUri;
    /**
     * The previous image and its matrices, captured by setImageDrawable for the circular reveal in
     * onDraw and released when imageAnimator ends.
     */
    public Drawable oldImageDrawable;
    public Matrix oldBaseMatrix;
    /**
     * Down time of the last press consumed by clip-edge editing. onSingleTapConfirmed only focuses
     * a small clipped sticker if its tap came within 1000 ms of it.
     */
    public long lastTouchDownTime;
    public Matrix oldDisplayMatrix;
    /**
     * The displayed image. updateLayout sets its bounds in pixels, and it is drawn through
     * baseMatrix and the display matrix.
     */
    public Drawable imageDrawable;
    /**
     * Optional selector drawn last in onDraw over the on-screen image area, and only while it is
     * visible.
     */
    public Drawable bgSelector;
    /**
     * When set, overrides the image size used for measure and layout, and updateLayout
     * center-crops the drawable into that size.
     */
    public Size forcedImageSize;
    public OnImagePaddingChangeListener paddingListener;
    /**
     * Snap or clip animator started through runAnimator, kept so that the next touch-up or
     * saveState can cancel it.
     */
    public ValueAnimator activeAnimator;
    public float imageRotation;
    /**
     * The listener given to setOnTouchListener, kept so that a long press can be forwarded to it
     * as a down followed by a move.
     */
    public View.OnTouchListener userTouchListener;
    /**
     * Becomes true in onSizeChanged; updateLayout does nothing before that.
     */
    public boolean laidOut = false;
    /**
     * stickersInteractive gates every sticker gesture and corner button, while focusableStickers
     * only gates focusing and the hit tests in findStickerAt and findOverlappingSticker.
     */
    public boolean stickersInteractive = true;
    public boolean focusableStickers = true;
    public boolean supportZoom = true;
    /**
     * When false, touches are not offered to clip-edge dragging.
     */
    public boolean cellEditable = true;
    public boolean paintMode = false;
    /**
     * Image size in pixels used by onMeasure and updateLayout, or -1 when there is no image. It is
     * taken from forcedImageSize, the drawable bounds or the drawable's intrinsic size, in that
     * order.
     */
    public int imageWidth = -1;
    public int imageHeight = -1;
    /** Maps the image drawable bounds to the unit rect */
    public final Matrix baseMatrix = new Matrix();
    /**
     * Limits for the userMatrix scale that constrainMatrix enforces; the setters keep minScale no
     * larger than maxScale.
     */
    public float minScale = 1.0F;
    public float maxScale = 4.0F;
    /**
     * Ratio of the padded view size to the fitted image size on each axis, so at least 1 when an
     * image is set. While the zoom is below this value on an axis, constrainMatrix pins the image
     * center on that axis.
     */
    public final PointF translateLimit = new PointF();
    /**
     * Padded content size of the view in pixels.
     */
    public final Point viewSize = new Point();
    /**
     * Center of the padded area as a fraction of the full view size; constrainMatrix keeps the
     * zoomed image center within a range around it.
     */
    public final PointF centerRatio = new PointF();
    /** Maps the unit rect to the image area inside the view */
    public final Matrix layoutMatrix = new Matrix();
    /** Current user zoom and pan */
    public final Matrix userMatrix = new Matrix();
    /**
     * layoutMatrix applied after userMatrix, mapping image units to view pixels.
     * inverseDisplayMatrix and visibleRect are derived from it each time it changes.
     */
    public final Matrix displayMatrix = new Matrix();
    public final Matrix inverseDisplayMatrix = new Matrix();
    /**
     * The display matrix with the clip outer margin applied, and its inverse, both built lazily.
     * An identity value means not yet computed, so resetting them forces a rebuild on the next
     * call.
     */
    public final Matrix cachedDisplayMatrix = new Matrix();
    public final Matrix cachedInverseMatrix = new Matrix();
    /**
     * Scratch objects shared by several methods; a value left in them is valid only until the next
     * method that uses them.
     */
    public final Matrix scratchMatrix = new Matrix();
    public final RectF scratchRect = new RectF();
    /**
     * The unit rect mapped to view pixels, which is where the image currently appears on screen.
     */
    public final RectF visibleRect = new RectF();
    /**
     * When false, the image and stickers are not clipped to visibleRect unless a collage frame is
     * set.
     */
    public boolean clipImageBounds = true;
    /**
     * Float.MIN_VALUE means no adjustment has been set; setImageDrawable then leaves an Adjustable
     * drawable as it is.
     */
    public float imageAdjustment = Float.MIN_VALUE;
    public final float[] matrixValues = new float[9];
    /**
     * All stickers, sorted by their own ordering. Drawing walks the set in descending order and
     * findStickerAt walks it in ascending order, so the first sticker in set order is drawn last
     * (on top) and is hit first.
     */
    public final TreeSet<StickerDrawable> stickers = new TreeSet<>();
    /**
     * Becomes true once the current press pans the image; it then keeps taps and the up from
     * focusing a sticker.
     */
    public boolean draggingImage = false;
    /**
     * Touch positions in view pixels, or (-1,-1) when there is no touch. downPoint anchors the
     * slop test, and lastPoint is where the next move is measured from.
     */
    public final PointF downPoint = new PointF(-1.0F, -1.0F);
    public final PointF lastPoint = new PointF(-1.0F, -1.0F);
    /**
     * Space in pixels between the padded view edges and the fitted image, reported to
     * paddingListener.
     */
    public final RectF imagePadding = new RectF();
    /**
     * Cleared once a second pointer lands or the image starts panning, and restored by
     * resetTouchState. While false, taps do not count as empty-area taps, and deferred focus, clip
     * attach and auto-shrink do not run.
     */
    public boolean panAllowed = true;
    /**
     * These flags record which corner button of the focused sticker the current press started on.
     * They are set on down, drawn as pressed, and acted on at up.
     */
    public boolean scaleCornerPressed = false;
    public boolean deleteCornerPressed = false;
    public boolean layerCornerPressed = false;
    public boolean editCornerPressed = false;
    /**
     * Turns on the corner buttons of the focused sticker.
     */
    public boolean activeCornerEnabled = false;
    /**
     * Down time of the press whose deferred focus ran, so that the up of the same press does not
     * toggle focus again.
     */
    public long lastFocusDownTime = 0L;
    public boolean animateImageChanging = true;
    public boolean doubleTapped = false;
    /**
     * Dims the canvas just before the last sticker of the draw walk.
     */
    public boolean highlightTopSticker = false;
    /**
     * When false, only the image itself is left out of drawing; stickers, paint strokes and the
     * frame still draw.
     */
    public boolean drawBackground = true;
    /**
     * Scratch rects for the selector bounds. bgSelectorPadding keeps the selector at least that
     * far from the view edges, or the view padding if that is larger.
     */
    public final Rect imageBounds = new Rect();
    public final Rect bgSelectorPadding = new Rect();
    public final RectF bgSelectorRect = new RectF();
    /**
     * Float.MIN_VALUE means unset, in which case a frame gets ratio 0.5.
     */
    public float frameAdjustment = Float.MIN_VALUE;
    /**
     * Added to every animator run through runAnimator so that each of its frames redraws the view.
     */
    public final ValueAnimator.AnimatorUpdateListener invalidateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public final void onAnimationUpdate(ValueAnimator animator) {
            ViewCompat.postInvalidateOnAnimation(StickersImageView.this);
        }
    };
    /**
     * Cross-fades from previousCollageFrame to collageFrame; the constructors set it up.
     */
    public final ValueAnimator frameAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
    /**
     * Reused path holding the circle of the image reveal.
     */
    public final Path clipPath;
    /**
     * Drives the circular reveal of a new image over the old one; its animated value is the
     * fraction of the full radius.
     */
    public final ValueAnimator imageAnimator;
    /**
     * Margins and shadow settings shared by all clips; every clipped sticker's clip receives them
     * before it is drawn.
     */
    public final ClipParams clipParams;
    public boolean editClipsActive;
    public boolean editCellsSupported;
    /**
     * Controls for the inner clip edges. Between draws they hold the controls for all clips, which
     * is what stickerSelectionOnTouch hit-tests.
     */
    public final EditClipControls clipControls;
    public final Paint clipPaint;
    /**
     * Scratch list holding only the focused sticker's clip while that clip's controls are drawn.
     */
    public final ArrayList<Clip> selectedClips;
    /**
     * Down time of the press that last triggered the auto-shrink in moveStickerToTouch, so that it
     * runs at most once per press.
     */
    public long lastAutoScaleTime;
    /**
     * The focused sticker's rect at the down that set up deferred focus; it is put back on that
     * sticker before focus moves away.
     */
    public final RectF boundsBeforeDrag;
    public long pressDownTime;
    /**
     * Clip edges moving together in the current edge drag; empty when no drag is running.
     */
    public final ArrayList<EditCell> editCells;
    /**
     * Offset in image units from the finger to the grabbed control point, so the edge keeps its
     * distance from the finger instead of jumping to it.
     */
    public final PointF editOffset;
    /**
     * The edit cell whose edge midpoint lies under the grabbed point; its control is drawn as
     * pressed.
     */
    public EditCell activeEditCell;

    /**
     * All three constructors perform the same setup of the two animators and the clip-edit objects
     * and then call init. frameAnimator drops previousCollageFrame when it ends, and imageAnimator
     * drops the old image and matrices, which ends the fade and reveal branches in onDraw.
     */
    public StickersImageView(Context context) {
        super(context);
        frameAnimator.setDuration(300L);
        frameAnimator.setInterpolator(new DecelerateInterpolator());
        frameAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animator) {
                StickersImageView.this.invalidate();
            }
        });
        frameAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public final void onAnimationEnd(Animator animator) {
                StickersImageView.this.previousCollageFrame = null;
            }
        });
        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        clipPath = new Path();
        imageAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        imageAnimator.setDuration(300L);
        imageAnimator.setInterpolator(interpolator);
        imageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animator) {
                StickersImageView.this.invalidate();
            }
        });
        imageAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public final void onAnimationEnd(Animator animator) {
                StickersImageView view = StickersImageView.this;
                view.oldImageDrawable = null;
                view.oldDisplayMatrix = null;
                view.oldBaseMatrix = null;
            }
        });
        clipParams = new ClipParams();
        new RectF();
        editClipsActive = false;
        editCellsSupported = true;
        // Loads the two control drawables once per view.
        clipControls = new EditClipControls(getResources());
        clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        selectedClips = new ArrayList<>();
        lastAutoScaleTime = 0L;
        boundsBeforeDrag = new RectF();
        pressDownTime = 0L;
        editCells = new ArrayList<>();
        editOffset = new PointF();
        activeEditCell = null;
        init(context);
    }

    /**
     * Shrinks outDisplayMatrix about the middle of visibleRect by the clip outer margin; nothing
     * happens when the margin is zero or less. The inset is a quarter of the margin times the
     * smaller side. For example, a 1000x800 rect with margin 0.2 is inset 40 px to 920x720, and
     * CENTER then scales by 0.9, the smaller ratio, around the center. temp and bounds are
     * scratch.
     */
    public static void applyOuterMargin(ClipParams params, RectF visibleRect, Matrix outDisplayMatrix, Matrix temp,
                                        RectF bounds) {
        if (params.getOuterMargin() <= 0.0F) {
            return;
        }
        bounds.set(visibleRect);
        float outerMargin = params.getOuterMargin();
        float offset = Math.min(visibleRect.width(), visibleRect.height()) * outerMargin / 4.0F;
        bounds.inset(offset, offset);
        temp.setRectToRect(visibleRect, bounds, Matrix.ScaleToFit.CENTER);
        outDisplayMatrix.postConcat(temp);
    }

    /**
     * Width the unit rect takes on screen divided by the padded view width, so 1 for an image that
     * fills the width with no zoom.
     */
    private float getBackgroundZoom() {
        float[] pts = {0.0F, 0.0F, 1.0F, 1.0F};
        getDisplayMatrix(false).mapPoints(pts);
        return (pts[2] - pts[0]) / viewSize.x;
    }

    /** Builds a small touch rect around the middle of the given edge of the rect */
    public static void setEdgeTouchRect(int gravity, RectF rect, RectF out) {
        // Edge codes 3, 5, 48 and 80 take the left, right, top and bottom edge midpoints of the
        // rect. The point is then grown by 0.04 on each side into a square 0.08 units wide; any
        // other code insets whatever out held before.
        if (gravity == 3) {
            out.set(rect.left, rect.centerY(), rect.left, rect.centerY());
        } else if (gravity == 5) {
            out.set(rect.right, rect.centerY(), rect.right, rect.centerY());
        } else if (gravity == 48) {
            out.set(rect.centerX(), rect.top, rect.centerX(), rect.top);
        } else if (gravity == 80) {
            out.set(rect.centerX(), rect.bottom, rect.centerX(), rect.bottom);
        }
        out.inset(-0.04F, -0.04F);
    }

    /**
     * Computes into dest the axis-aligned bounds of the sticker rect rotated about its center. The
     * y axis is divided by ratio before the rotation and multiplied back after it, so the turn
     * happens in a frame scaled by that ratio; a ratio of 1 gives a plain rotation. matrix is
     * scratch.
     */
    public static void mapRotatedBounds(StickerDrawable sticker, Matrix matrix, RectF dest, float ratio) {
        RectF rect = sticker.rect;
        matrix.setScale(1.0F, 1.0F / ratio, rect.centerX(), rect.centerY());
        matrix.postRotate(sticker.rotation, rect.centerX(), rect.centerY());
        matrix.postScale(1.0F, ratio, rect.centerX(), rect.centerY());
        matrix.mapRect(dest, rect);
    }

    /**
     * Replaces the frame and, when a previous frame existed and image changes are animated, starts
     * the cross-fade. The new frame takes frameAdjustment as its ratio, or 0.5 while that is
     * unset. The fade lasts 300 ms, or 600 ms when the new frame's source is missing or not fully
     * loaded; removing the frame uses the short time.
     */
    private void setCollageFrame(CollageFrame frame) {
        CollageFrame previous = previousCollageFrame = collageFrame;
        collageFrame = frame;
        if (frame != null) {
            float adjustment = frameAdjustment;
            frame.ratio = adjustment == Float.MIN_VALUE ? 0.5F : adjustment;
        }
        if (previous != null && animateImageChanging) {
            boolean fast = true;
            if (frame != null) {
                FrameSource source = frame.source;
                if (!(source != null && source.allLoaded)) {
                    fast = false;
                }
            }
            long duration = fast ? 300L : 600L;
            ValueAnimator animator = frameAnimator;
            animator.setDuration(duration);
            animator.start();
        }
    }

    /**
     * Applies visible to the image and the animated sticker drawable, but only while their
     * callback is this view or the shared multi callback. A drawable handed to another owner is
     * left alone.
     */
    private void setDrawablesVisible(boolean visible) {
        Drawable drawable = this.imageDrawable;
        if (drawable != null) {
            Drawable.Callback callback = drawable.getCallback();
            if (callback == this || callback == animatedDrawableCallback) {
                setDrawableVisible(this.imageDrawable, visible, false);
            }
        }
        Drawable animated = animatedStickerDrawable;
        if (animated != null) {
            Drawable.Callback callback = animated.getCallback();
            if (callback == this || callback == animatedDrawableCallback) {
                setDrawableVisible(animatedStickerDrawable, visible, false);
            }
        }
    }

    /**
     * True when from is more than 0.04 image units beyond to. The edge search uses it to require
     * that two spans overlap by more than that margin; for example, (0.5, 0.45) is true and (0.5,
     * 0.47) is false.
     */
    public static boolean exceedsThreshold(float from, float to) {
        return from - to > 0.04F;
    }

    /**
     * Applies one scale-and-rotate step from either detector. With interactive stickers and a
     * focused sticker, the focus point is mapped into image units (through the clipped matrix when
     * the sticker has a clip), and the sticker is scaled and rotated around it; the
     * non-short-circuit | makes both calls run. Otherwise only the scale factor is used:
     * userMatrix is scaled about the mapped focus, constrainMatrix clamps it, and the zoom
     * listener is told.
     */
    public final void handleScale(IBCScaleAndRotateGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        if (this.stickersInteractive && focusedSticker != null) {
            boolean oneTouch = detector instanceof OneTouchScaleAndRotateGestureDetector;
            PointF point = mapPointToImage(detector.getFocusX(), detector.getFocusY(), focusedSticker.hasClip());
            float rotateDegrees = (float) detector.getRotationDegrees();
            boolean scaled = focusedSticker.scaleTo(scaleFactor, point.x, point.y, oneTouch);
            if (focusedSticker.rotateAround(rotateDegrees, point.x, point.y, oneTouch) | scaled) {
                invalidate();
            }
        } else {
            detector.getRotationDegrees();
            PointF point = mapPointToImage(detector.getFocusX(), detector.getFocusY(), false);
            float focusX = point.x;
            float focusY = point.y;
            userMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            constrainMatrix(focusX, focusY);
            OnZoomChangeListener listener = zoomChangeListener;
            if (listener != null) {
                getZoomScale();
                listener.onZoomChanged();
            }
            invalidate();
        }
    }

    /**
     * Marks the start of a gesture on the focused sticker. For a two-finger gesture the sticker
     * moves to Transformed; for the one-touch detector that call is short-circuited and the view
     * only redraws.
     */
    public final void handleScaleBegin(IBCScaleAndRotateGestureDetector detector) {
        if (stickersInteractive) {
            StickerDrawable sticker = focusedSticker;
            if (sticker != null && (detector instanceof OneTouchScaleAndRotateGestureDetector
                    || sticker.setStickerState(StickerState.Transformed))) {
                invalidate();
            }
        }
    }

    /**
     * Unfocusing first lets the listener receive onStickerUnfocused and onFocusCleared before the
     * sticker leaves the set. Returns whether the set held the sticker; null throws.
     */
    public final boolean removeSticker(StickerDrawable sticker) {
        if (sticker == null) {
            throw new IllegalArgumentException("Null");
        }
        if (focusedSticker == sticker) {
            unfocusSticker(false, true);
        }
        return stickers.remove(sticker);
    }

    /**
     * Does nothing on an empty set, so no focus callbacks fire in that case.
     */
    public final void clearStickers() {
        TreeSet<StickerDrawable> stickers = this.stickers;
        if (stickers.size() > 0) {
            unfocusSticker(false, true);
            stickers.clear();
        }
    }

    /**
     * Animates userMatrix back to identity over 400 ms; skipped when zoom is off or there is no
     * zoom to undo.
     */
    public final void resetZoom() {
        if (supportZoom && !userMatrix.isIdentity()) {
            animateZoomTo(1.0F, 0.0F, 0.0F);
        }
    }

    /**
     * Restores in the order image, clips, clip params, frame, adjustments, stickers.
     * Bundle.getFloat returns 0 for a missing key, so an absent adjustment becomes 0 rather than
     * the unset value. Stickers are replaced only when the bundle holds a sticker list.
     */
    public final void restoreState(Bundle bundle) {
        Uri uri = (Uri) bundle.getParcelable("image_uri");
        if (uri != null) {
            setImageUri(uri);
        }
        if (bundle.containsKey("clips")) {
            setClips(bundle.getParcelableArrayList("clips"));
        }
        if (bundle.containsKey("clip_params")) {
            setClipParams((ClipParams) bundle.getParcelable("clip_params"));
        }
        if (bundle.containsKey("collage_frame")) {
            setFrame(bundle.getString("collage_frame"));
        }
        setImageAdjustment(bundle.getFloat("image_adjust"));
        setFrameAdjustment(bundle.getFloat("collage_frame_adjust"));
        ArrayList<Bundle> bundles = bundle.getParcelableArrayList("stickers");
        if (bundles != null) {
            clearStickers();
            restoreStickers(bundles);
        }
    }

    /**
     * Writes what restoreState reads. When no active animator exists, the focused sticker's snap
     * animator is started first, and any running active animator is then cancelled after its
     * update listeners are removed. Clips and clip params are written as copies, so later edits do
     * not change the bundle.
     */
    public final void saveState(Bundle bundle) {
        if (this.activeAnimator == null) {
            StickerDrawable sticker = focusedSticker;
            if (sticker != null) {
                ValueAnimator animator = sticker.createSnapAnimator();
                if (animator != null) {
                    runAnimator(animator);
                }
            }
        }
        ValueAnimator activeAnimator = this.activeAnimator;
        if (activeAnimator != null && activeAnimator.isRunning()) {
            this.activeAnimator.removeAllUpdateListeners();
            this.activeAnimator.cancel();
            this.activeAnimator = null;
        }
        bundle.putParcelable("image_uri", imageUri);
        ArrayList<Clip> clips = this.clips;
        if (clips != null && !clips.isEmpty()) {
            ArrayList<Clip> list = new ArrayList<>(this.clips.size());
            for (Clip clip : this.clips) {
                list.add(clip.clone());
            }
            bundle.putParcelableArrayList("clips", list);
        }
        bundle.putParcelable("clip_params", new ClipParams(clipParams));
        bundle.putFloat("image_adjust", imageAdjustment);
        bundle.putFloat("collage_frame_adjust", frameAdjustment);
        String frameName = this.frameName;
        if (frameName != null) {
            bundle.putString("collage_frame", frameName);
        }
        TreeSet<StickerDrawable> stickers = this.stickers;
        int stickersCount = stickers.size();
        if (stickersCount > 0) {
            StickerDrawable focused = focusedSticker;
            // A Transformed focused sticker is saved as Focused.
            if (focused != null && StickerState.Transformed.equals(focused.state)) {
                focusedSticker.setStickerState(StickerState.Focused);
            }
            ArrayList<Bundle> bundles = new ArrayList<>(stickersCount);
            // Stickers are saved in descending set order. When clips exist, a sticker that has
            // lost its clip gets its last clip back before it is saved.
            Iterator<StickerDrawable> iterator = stickers.descendingIterator();
            while (iterator.hasNext()) {
                StickerDrawable sticker = iterator.next();
                if (hasClips() && !sticker.hasClip()) {
                    Clip lastClip = sticker.lastClip;
                    if (lastClip != null) {
                        sticker.attachClip(lastClip);
                    }
                }
                bundles.add(sticker.saveState());
            }
            bundle.putParcelableArrayList("stickers", bundles);
        }
    }

    /**
     * When the drawable's callback is a VisibilityMultiCallback, the value passes through its
     * resolveVisibility with this view; otherwise visible is applied as given. restart is passed
     * on to setVisible.
     */
    public final void setDrawableVisible(Drawable drawable, boolean visible, boolean restart) {
        Drawable.Callback callback = drawable.getCallback();
        drawable.setVisible(callback instanceof VisibilityMultiCallback
                ? ((VisibilityMultiCallback) callback).resolveVisibility(this, visible) : visible, restart);
    }

    /**
     * A change clears the touch state, and turning interaction off also drops focus.
     */
    public final void setStickersInteractive(boolean stickersInteractive) {
        if (this.stickersInteractive != stickersInteractive) {
            this.stickersInteractive = stickersInteractive;
            resetTouchState();
            if (!stickersInteractive) {
                clearFocusedSticker();
            }
        }
    }

    /**
     * Focuses sticker when stickers are focusable, it is not already focused, nothing is being
     * edited, and it is interactive; it must already be in the set. The old focus is dropped with
     * keepFocusState true, so onFocusCleared does not fire, and the listener then receives
     * onStickerFocused. Returns whether any sticker state changed; an unknown sticker is logged
     * and gives false.
     */
    public final boolean setFocusedSticker(StickerDrawable sticker, boolean fromTap) {
        if (focusableStickers && focusedSticker != sticker && editingSticker == null && sticker.isInteractive()) {
            TreeSet<StickerDrawable> stickers = this.stickers;
            boolean removed = stickers.remove(sticker);
            if (!removed) {
                // the sticker may be out of order in the set, look it up by identity
                Iterator<StickerDrawable> iterator = stickers.descendingIterator();
                while (iterator.hasNext()) {
                    if (iterator.next() == sticker) {
                        iterator.remove();
                        removed = true;
                        break;
                    }
                }
            }
            if (removed) {
                // The sticker stays out of the set while its state changes and is added back
                // afterwards, so the set sorts it again under the new state. The | makes both
                // state changes run.
                boolean changed = unfocusSticker(true, false) | sticker.setStickerState(StickerState.Focused);
                stickers.add(sticker);
                focusedSticker = sticker;
                OnStickerStateChangeListener listener = stickerStateListener;
                if (listener != null) {
                    listener.onStickerFocused(sticker, fromTap);
                }
                return changed;
            }
            IllegalArgumentException e = new IllegalArgumentException("Unknown sticker!");
            Log.e(TAG, "setFocusedSticker", e);
        }
        return false;
    }

    /**
     * Sets both lastPoint and downPoint; (-1,-1) is the no-touch value that hasTouchPoint tests.
     */
    public final void setTouchPoint(float x, float y) {
        PointF last = lastPoint;
        last.x = x;
        PointF down = downPoint;
        down.x = x;
        last.y = y;
        down.y = y;
    }

    /**
     * Animates userMatrix over 400 ms to scale zoom and translation (translateX, translateY) in
     * image units; the skew and perspective entries keep their start values. Each frame rebuilds
     * the display matrix, its inverse, visibleRect and the caches as constrainMatrix does, but
     * without clamping, so the target must already be in range. The animator is not stored in
     * activeAnimator, so a touch-up does not cancel it.
     */
    public final void animateZoomTo(float zoom, float translateX, float translateY) {
        final float[] targetValues = {zoom, 0.0F, translateX, 0.0F, zoom, translateY, 0.0F, 0.0F, 1.0F};
        final float[] startValues = new float[9];
        final float[] currentValues = new float[9];
        Matrix matrix = userMatrix;
        matrix.getValues(startValues);
        matrix.getValues(currentValues);
        // The value runs from 1 down to 0. Each scale and translate entry is recomputed from its
        // start and target values with that value through CameraPreviewHelper.
        ValueAnimator animator = ValueAnimator.ofFloat(1.0F, 0.0F);
        animator.setDuration(400L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                float target = targetValues[2];
                currentValues[2] = CameraPreviewHelper.scaleOffsetFloat(startValues[2], target, value, target);
                target = targetValues[5];
                currentValues[5] = CameraPreviewHelper.scaleOffsetFloat(startValues[5], target, value, target);
                target = targetValues[0];
                currentValues[0] = CameraPreviewHelper.scaleOffsetFloat(startValues[0], target, value, target);
                target = targetValues[4];
                currentValues[4] = CameraPreviewHelper.scaleOffsetFloat(startValues[4], target, value, target);
                StickersImageView view = StickersImageView.this;
                view.userMatrix.setValues(currentValues);
                Matrix display = view.displayMatrix;
                display.setConcat(view.layoutMatrix, view.userMatrix);
                display.invert(view.inverseDisplayMatrix);
                display.mapRect(view.visibleRect, StickersImageView.UNIT_RECT);
                view.cachedDisplayMatrix.reset();
                view.cachedInverseMatrix.reset();
                ViewCompat.postInvalidateOnAnimation(view);
                OnZoomChangeListener listener = view.zoomChangeListener;
                if (listener != null) {
                    view.getZoomScale();
                    listener.onZoomChanged();
                }
            }
        });
        animator.start();
    }

    /**
     * Double-tap zoom: a zoomed image goes back to identity; otherwise the image zooms to 2.5
     * around the touch. Nothing happens with zoom off, or, when not zoomed, without an event or a
     * size.
     */
    public final void bounceToEdge(MotionEvent event) {
        if (!supportZoom) {
            return;
        }
        if (!userMatrix.isIdentity()) {
            resetZoom();
        } else if (event != null && getWidth() > 0 && getHeight() > 0) {
            // The translate is -1.5 times the tap's fraction of the view size. For example, a tap
            // at the middle (0.5) gives -0.75, so the image center 0.5 lands at 0.5 x 2.5 - 0.75 =
            // 0.5 and stays under the finger.
            float translateX = event.getX() * -2.5F * 0.6F / getWidth();
            float translateY = event.getY() * -2.5F * 0.6F / getHeight();
            PointF limit = this.translateLimit;
            float halfX;
            // Same clamp as constrainMatrix uses, at scale 2.5: the mapped image center, 1.25 plus
            // the translate, is kept within centerRatio plus or minus half of (2.5 -
            // translateLimit). With a limit of 1 and centerRatio 0.5 that range is [-0.25, 1.25],
            // so a tap at x = 0 (center 1.25) needs no correction.
            if (2.5F < limit.x) {
                halfX = 0.0F;
            } else {
                halfX = (2.5F - limit.x) * 0.5F;
            }
            float halfY;
            if (2.5F < limit.y) {
                halfY = 0.0F;
            } else {
                halfY = (2.5F - limit.y) * 0.5F;
            }
            PointF center = centerRatio;
            RectF bounds = new RectF(center.x - halfX, center.y - halfY, center.x + halfX, center.y + halfY);
            float centerX = translateX + 1.25F;
            float centerY = 1.25F + translateY;
            float correctionX;
            if (centerX < bounds.left) {
                correctionX = bounds.left - centerX;
            } else if (centerX > bounds.right) {
                correctionX = bounds.right - centerX;
            } else {
                correctionX = 0.0F;
            }
            float correctionY = 0.0F;
            if (centerY < bounds.top) {
                correctionY = bounds.top - centerY;
            } else if (centerY > bounds.bottom) {
                correctionY = bounds.bottom - centerY;
            }
            animateZoomTo(2.5F, translateX + correctionX, translateY + correctionY);
        }
    }

    /** Keeps the user zoom within the scale limits and the image within the view, then updates derived matrices */
    public final void constrainMatrix(float x, float y) {
        // x and y are the pivot, in image units, for the scale correction. With zoom off, the
        // display matrix is just layoutMatrix and userMatrix is ignored. The last step converts a
        // fixed image-unit length into view pixels as the one-touch detector's threshold, so the
        // threshold follows the zoom.
        boolean supportZoom = this.supportZoom;
        Matrix layoutMatrix = this.layoutMatrix;
        Matrix displayMatrix = this.displayMatrix;
        if (supportZoom) {
            Matrix userMatrix = this.userMatrix;
            // mapRadius(1) gives the uniform scale of userMatrix.
            float scale = userMatrix.mapRadius(1.0F);
            float minScale = this.minScale;
            if (!(scale < minScale) && (this.supportZoom || scale == minScale)) {
                float maxScale = this.maxScale;
                if (scale > maxScale) {
                    float factor = maxScale / scale;
                    userMatrix.postScale(factor, factor, x, y);
                    scale = this.maxScale;
                }
            } else {
                float factor = minScale / scale;
                userMatrix.postScale(factor, factor, x, y);
                scale = this.minScale;
            }
            // Pan limit: the image center (0.5, 0.5) after userMatrix must stay within centerRatio
            // plus or minus (scale - limit) / 2 on each axis. For example, limit (1, 2) at scale
            // 1.5 allows 0.25 either way horizontally and pins the center vertically, since 1.5 is
            // below 2.
            PointF limit = this.translateLimit;
            float halfX;
            if (scale < limit.x) {
                halfX = 0.0F;
            } else {
                halfX = (scale - limit.x) * 0.5F;
            }
            float halfY;
            if (scale < limit.y) {
                halfY = 0.0F;
            } else {
                halfY = (scale - limit.y) * 0.5F;
            }
            PointF center = centerRatio;
            RectF bounds = new RectF(center.x - halfX, center.y - halfY, center.x + halfX, center.y + halfY);
            float[] pts = {0.5F, 0.5F};
            userMatrix.mapPoints(pts);
            float deltaX;
            if (pts[0] < bounds.left) {
                deltaX = bounds.left - pts[0];
            } else if (pts[0] > bounds.right) {
                deltaX = bounds.right - pts[0];
            } else {
                deltaX = 0.0F;
            }
            float deltaY;
            if (pts[1] < bounds.top) {
                deltaY = bounds.top - pts[1];
            } else if (pts[1] > bounds.bottom) {
                deltaY = bounds.bottom - pts[1];
            } else {
                deltaY = 0.0F;
            }
            if (deltaX != 0.0F || deltaY != 0.0F) {
                userMatrix.postTranslate(deltaX, deltaY);
            }
            displayMatrix.setConcat(layoutMatrix, userMatrix);
        } else {
            displayMatrix.set(layoutMatrix);
        }
        displayMatrix.invert(inverseDisplayMatrix);
        displayMatrix.mapRect(visibleRect, UNIT_RECT);
        cachedDisplayMatrix.reset();
        cachedInverseMatrix.reset();
        oneTouchDetector.threshold = displayMatrix.mapRadius(0.02828427F);
    }

    /**
     * Adds the invalidate listener, starts the animator, and makes it the active animator that
     * touch-up and saveState cancel. A null animator is ignored, so a factory result that may be
     * null can be passed directly.
     */
    public final void runAnimator(ValueAnimator animator) {
        if (animator != null) {
            animator.addUpdateListener(invalidateListener);
            animator.start();
            this.activeAnimator = animator;
        }
    }

    /**
     * Adds the sticker to the set (a duplicate is only logged), hands the image loader to image
     * stickers, and focuses a sticker whose isActive is true.
     */
    public final void addSticker(StickerDrawable sticker, boolean fromTap) {
        if (!stickers.add(sticker)) {
            Log.i("TestStickersImageView", "addSticker WTF!!!");
        }
        if (sticker instanceof ImageStickerDrawable) {
            sticker.setImageLoader(imageLoader);
        }
        if (sticker.isActive()) {
            setFocusedSticker(sticker, fromTap);
        }
    }

    /**
     * Recreates stickers from saved bundles in list order. The context class loader is set on each
     * bundle before it is read. A sticker failing with "Empty text!" is logged and skipped, and
     * any other IllegalArgumentException is rethrown. Active restored stickers are focused as if
     * tapped.
     */
    public final void restoreStickers(ArrayList<Bundle> bundles) {
        for (Bundle bundle : bundles) {
            if (bundle != null) {
                bundle.setClassLoader(getContext().getClassLoader());
                StickerDrawable sticker;
                try {
                    sticker = StickerDrawable.create(context, bundle, imageLoader);
                } catch (IllegalArgumentException e) {
                    if (!"Empty text!".equals(e.getMessage())) {
                        throw e;
                    }
                    Log.e(TAG, "ignored", e);
                    continue;
                }
                addSticker(sticker, true);
            }
        }
    }

    /**
     * Pushes the view's drawable state into both owned drawables and redraws the view for any
     * drawable whose state changed.
     */
    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable drawable = this.imageDrawable;
        if (drawable != null && drawable.isStateful() && drawable.setState(getDrawableState())) {
            invalidateDrawable(drawable);
        }
        Drawable animated = animatedStickerDrawable;
        if (animated != null && animated.isStateful() && animated.setState(getDrawableState())) {
            invalidateDrawable(animated);
        }
    }

    /**
     * Ends any touch in progress: unlocks, allows panning, clears the scale corner, releases the
     * paint stroke, and sets the touch points to the no-touch value.
     */
    public final void resetTouchState() {
        touchLocked = false;
        panAllowed = true;
        scaleCornerPressed = false;
        if (isPaintMode()) {
            painter.onRelease();
        }
        setTouchPoint(-1.0F, -1.0F);
        invalidate();
    }

    /** Makes the image view show the same area of the image as this view, or falls back to fit center */
    public final void alignImageView(ImageView view) {
        // Works only when the image size is known and the given drawable's aspect is within 0.1 of
        // the image's. The drawable rect is first brought to the image aspect; for example, a
        // 1000x480 drawable for a 2:1 image gives an inset of -10, stretching the rect to
        // 1000x500. That rect is mapped to the unit rect and on through the display matrix, so
        // both views show the same region. Otherwise the image view fits center and this view's
        // zoom is reset.
        Drawable drawable = view.getDrawable();
        if (imageWidth > 0 && imageHeight > 0 && drawable != null) {
            int intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth > 0) {
                int intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    float width = intrinsicWidth;
                    float height = intrinsicHeight;
                    float aspect = width / height;
                    float imageAspect = (float) imageWidth / imageHeight;
                    if (!(Math.abs(aspect - imageAspect) > 0.1)) {
                        Matrix matrix = new Matrix();
                        RectF rect = new RectF(0.0F, 0.0F, width, height);
                        if (aspect > imageAspect) {
                            rect.inset(0.0F, (intrinsicHeight - (int) (width * imageHeight / imageWidth)) / 2);
                        } else if (aspect < imageAspect) {
                            rect.inset((intrinsicWidth - (int) (height * imageWidth / imageHeight)) / 2, 0.0F);
                        }
                        matrix.setRectToRect(rect, UNIT_RECT, Matrix.ScaleToFit.FILL);
                        matrix.postConcat(getDisplayMatrix(false));
                        view.setScaleType(ImageView.ScaleType.MATRIX);
                        view.setImageMatrix(matrix);
                        return;
                    }
                }
            }
        }
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        resetZoom();
    }

    /**
     * Recomputes baseMatrix, layoutMatrix, imagePadding, translateLimit, viewSize and centerRatio
     * from the view size, padding and image, then clamps the user zoom again and marks every
     * sticker dirty. Does nothing until the view has a size, or while the padded area is empty.
     */
    public final void updateLayout() {
        if (!laidOut) {
            return;
        }
        Matrix layoutMatrix = this.layoutMatrix;
        layoutMatrix.reset();
        int width = getWidth();
        int height = getHeight();
        RectF viewRect = new RectF(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(),
                height - getPaddingBottom());
        int contentWidth = (int) viewRect.width();
        int contentHeight = (int) viewRect.height();
        if (contentWidth > 0 && contentHeight > 0) {
            viewSize.set((int) viewRect.width(), (int) viewRect.height());
            // Uses the padded size before contentWidth is replaced by the image size below; with
            // no padding the result is (0.5, 0.5).
            centerRatio.set(contentWidth * 0.5F / width, contentHeight * 0.5F / height);
            Drawable drawable = this.imageDrawable;
            PointF limit = this.translateLimit;
            if (drawable != null) {
                int imageWidth = this.imageWidth;
                if (imageWidth > 0) {
                    int imageHeight = this.imageHeight;
                    if (imageHeight > 0) {
                        contentWidth = imageWidth;
                        contentHeight = imageHeight;
                    }
                }
                if (forcedImageSize != null) {
                    // center-crop the drawable into the forced image area
                    if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                        // For example, a 2000x1000 drawable in a 1000x1000 area has aspect 2
                        // against 1, so it gets 500 px extra on each side, bounds (-500, 0, 1500,
                        // 1000), and only its middle shows.
                        float drawableAspect = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
                        float areaWidth = contentWidth;
                        float areaHeight = contentHeight;
                        float areaAspect = areaWidth / areaHeight;
                        if (areaAspect > drawableAspect) {
                            int extra = (int) ((areaWidth / drawableAspect - areaHeight) / 2.0F);
                            drawable.setBounds(0, 0 - extra, contentWidth, extra + contentHeight);
                        } else if (areaAspect < drawableAspect) {
                            int extra = (int) ((areaHeight * drawableAspect - areaWidth) / 2.0F);
                            drawable.setBounds(0 - extra, 0, extra + contentWidth, contentHeight);
                        } else {
                            drawable.setBounds(0, 0, contentWidth, contentHeight);
                        }
                    } else {
                        drawable.setBounds(0, 0, contentWidth, contentHeight);
                    }
                } else {
                    drawable.setBounds(0, 0, contentWidth, contentHeight);
                }
                RectF imageRect = new RectF(0.0F, 0.0F, contentWidth, contentHeight);
                // layoutMatrix is first used to fit the image rect into the padded view and find
                // where it lands. For example, a 2000x1000 image in a 1000x800 view scales by 0.5
                // to 1000x500 at top 150, giving padding (0,150,0,150) and limit (1, 1.6). It is
                // then replaced by the mapping from the unit rect to that fitted rect.
                baseMatrix.setRectToRect(imageRect, UNIT_RECT, Matrix.ScaleToFit.FILL);
                layoutMatrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
                layoutMatrix.mapRect(imageRect);
                imagePadding.set(imageRect.left, imageRect.top, viewRect.width() - imageRect.right,
                        viewRect.height() - imageRect.bottom);
                limit.set(viewRect.width() / imageRect.width(), viewRect.height() / imageRect.height());
                layoutMatrix.setRectToRect(UNIT_RECT, imageRect, Matrix.ScaleToFit.FILL);
                OnImagePaddingChangeListener listener = this.paddingListener;
                if (listener != null) {
                    listener.onPaddingChanged();
                }
            } else {
                // Without an image, the unit rect fills the padded view and no zoom limit applies
                // beyond scale 1.
                limit.set(1.0F, 1.0F);
                layoutMatrix.setRectToRect(UNIT_RECT, viewRect, Matrix.ScaleToFit.FILL);
            }
            constrainMatrix(0.5F, 0.5F);
            Iterator<StickerDrawable> iterator = getStickers().descendingIterator();
            while (iterator.hasNext()) {
                // Sets every bit of each sticker's dirty flags after the matrices change.
                iterator.next().dirtyFlags = Integer.MAX_VALUE;
            }
        }
    }

    public ArrayList<Clip> getClips() {
        return clips;
    }

    public CollageFrame getCollageFrame() {
        return collageFrame;
    }

    public StickerDrawable getFocusedSticker() {
        return focusedSticker;
    }

    public String getFrame() {
        return frameName;
    }

    public Drawable getImageDrawable() {
        return imageDrawable;
    }

    public IAsyncImageLoader getImageLoader() {
        return imageLoader;
    }

    public RectF getImagePadding() {
        return imagePadding;
    }

    @Deprecated
    public float getImageRotation() {
        return imageRotation;
    }

    /**
     * Counts only ImageStickerDrawable instances, subclasses included.
     */
    public int getImageStickersCount() {
        Iterator<StickerDrawable> iterator = getStickers().descendingIterator();
        int count = 0;
        while (iterator.hasNext()) {
            if (iterator.next() instanceof ImageStickerDrawable) {
                count++;
            }
        }
        return count;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public float getMinScale() {
        return minScale;
    }

    public TreeSet<StickerDrawable> getStickers() {
        return stickers;
    }

    public int getStickersCount() {
        return stickers.size();
    }

    /**
     * Translation in view pixels of the full display matrix, not of userMatrix alone; the point
     * returned is new.
     */
    public PointF getTranslate() {
        Matrix matrix = getDisplayMatrix(false);
        float[] values = matrixValues;
        matrix.getValues(values);
        return new PointF(values[2], values[5]);
    }

    /**
     * The x scale entry of userMatrix, 1 when not zoomed; matrixValues is a shared buffer.
     */
    public float getZoomScale() {
        Matrix matrix = userMatrix;
        float[] values = matrixValues;
        matrix.getValues(values);
        return values[0];
    }

    /**
     * Ends the edit of the sticker being edited, if any, and drops the focus, so saveState stores
     * the stickers as they are shown.
     */
    public final void finishEditing() {
        // editingSticker is cleared first because unfocusSticker does nothing while it is set.
        editingSticker = null;
        clearFocusedSticker();
    }

    /**
     * Drops focus with keepFocusState false, so the listener also receives onFocusCleared.
     */
    public final boolean clearFocusedSticker() {
        return unfocusSticker(false, false);
    }

    /**
     * Reports overlapping rendering only when a background is set and has a current drawable.
     */
    @Override
    public final boolean hasOverlappingRendering() {
        return getBackground() != null && getBackground().getCurrent() != null;
    }

    /**
     * Moves the focused sticker back to Visible and clears focus; nothing happens while a sticker
     * is being edited. The listener receives onStickerUnfocused with isTapped, and also
     * onFocusCleared unless keepFocusState is true, which setFocusedSticker passes when focus
     * moves straight to another sticker. Returns whether the sticker's state changed.
     */
    public final boolean unfocusSticker(boolean keepFocusState, boolean isTapped) {
        StickerDrawable sticker = focusedSticker;
        if (sticker != null && editingSticker == null) {
            boolean changed = sticker.setStickerState(StickerState.Visible);
            StickerDrawable oldSticker = focusedSticker;
            focusedSticker = null;
            OnStickerStateChangeListener listener = stickerStateListener;
            if (listener != null) {
                listener.onStickerUnfocused(oldSticker, isTapped);
                if (!keepFocusState) {
                    stickerStateListener.onFocusCleared();
                }
            }
            return changed;
        }
        return false;
    }

    /**
     * Invalidations from either owned drawable redraw the whole view rather than only that
     * drawable's bounds.
     */
    @Override
    public final void invalidateDrawable(Drawable drawable) {
        if (drawable != imageDrawable && drawable != animatedStickerDrawable) {
            super.invalidateDrawable(drawable);
        } else {
            invalidate();
        }
    }

    /**
     * Draws the frame over visibleRect. While the cross-fade runs, the old frame fades out as the
     * new one fades in; at value 0.25, for example, the alphas are 191 and 63. An alpha outside 0
     * to 255 falls back to 255.
     */
    public final void drawCollageFrame(Canvas canvas) {
        if (collageFrame == null) {
            return;
        }
        ValueAnimator animator = frameAnimator;
        boolean started = animator.isStarted();
        RectF rect = visibleRect;
        if (started && previousCollageFrame != null) {
            // cross-fade between the previous and the new frame
            float value = (Float) animator.getAnimatedValue();
            CollageFrame previous = previousCollageFrame;
            int previousAlpha = (int) ((1.0F - value) * 255.0F);
            previous.alpha = previousAlpha < 0 || previousAlpha > 255 ? 255 : previousAlpha;
            previousCollageFrame.draw(canvas, rect);
            CollageFrame current = collageFrame;
            int alpha = (int) (value * 255.0F);
            current.alpha = alpha >= 0 && alpha <= 255 ? alpha : 255;
            collageFrame.draw(canvas, rect);
        } else {
            collageFrame.draw(canvas, rect);
        }
    }

    /**
     * Jumps both owned drawables to the end of any running state-change animation.
     */
    @Override
    public final void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        Drawable drawable = this.imageDrawable;
        if (drawable != null) {
            drawable.jumpToCurrentState();
        }
        Drawable animated = animatedStickerDrawable;
        if (animated != null) {
            animated.jumpToCurrentState();
        }
    }

    /**
     * Finds another interactive, non-cropped sticker whose bounds intersect the anchor's, in
     * descending set order; used by the layer button and the focus border. Needs focusable
     * stickers and at least two stickers. Rotated rects are compared by their rotated axis-aligned
     * bounds using the anchor's content height-to-width ratio (1 without a content size);
     * rotations that are multiples of 180 use the rect as it is.
     */
    public final StickerDrawable findOverlappingSticker(StickerDrawable anchor) {
        if (focusableStickers) {
            TreeSet<StickerDrawable> stickers = this.stickers;
            if (stickers.size() >= 2) {
                PointF contentSize = anchor.contentSize;
                float ratio;
                if (contentSize == null) {
                    ratio = 1.0F;
                } else {
                    ratio = contentSize.y / contentSize.x;
                }
                float rotation = anchor.rotation % 180.0F;
                Matrix matrix = scratchMatrix;
                RectF anchorRect;
                if (rotation != 0.0F) {
                    anchorRect = new RectF();
                    mapRotatedBounds(anchor, matrix, anchorRect, ratio);
                } else {
                    anchorRect = anchor.rect;
                }
                Iterator<StickerDrawable> iterator = stickers.descendingIterator();
                while (iterator.hasNext()) {
                    StickerDrawable sticker = iterator.next();
                    if (!(sticker instanceof CroppedImageStickerDrawable) && sticker != anchor && sticker.isInteractive()) {
                        RectF candidate = scratchRect;
                        boolean intersects;
                        if (sticker.rotation % 180.0F == 0.0F) {
                            intersects = RectF.intersects(sticker.rect, anchorRect);
                        } else {
                            mapRotatedBounds(sticker, matrix, candidate, ratio);
                            intersects = RectF.intersects(candidate, anchorRect);
                        }
                        if (intersects) {
                            return sticker;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Returns the display matrix; with outer margin applied when clipped */
    public final Matrix getDisplayMatrix(boolean clipped) {
        // Unclipped callers get displayMatrix itself. Clipped callers get the cache, rebuilt from
        // displayMatrix and the outer margin whenever it has been reset to identity. Callers must
        // not modify the returned matrix.
        Matrix matrix = displayMatrix;
        if (!clipped) {
            return matrix;
        }
        Matrix cached = cachedDisplayMatrix;
        if (cached.isIdentity()) {
            cached.set(matrix);
            applyOuterMargin(clipParams, visibleRect, cached, scratchMatrix, scratchRect);
        }
        return cached;
    }

    /**
     * Inverse of getDisplayMatrix(clipped), cached the same way in the clipped case.
     */
    public final Matrix getInverseMatrix(boolean clipped) {
        if (!clipped) {
            return inverseDisplayMatrix;
        }
        Matrix matrix = cachedInverseMatrix;
        if (matrix.isIdentity()) {
            getDisplayMatrix(clipped).invert(matrix);
        }
        return matrix;
    }

    /**
     * Converts view pixels to image units. It inverts into scratchMatrix on each call, so that
     * matrix does not keep its value across this call; the point returned is new.
     */
    public final PointF mapPointToImage(float x, float y, boolean clipped) {
        float[] pts = {x, y};
        Matrix matrix = getDisplayMatrix(clipped);
        Matrix inverse = scratchMatrix;
        matrix.invert(inverse);
        inverse.mapPoints(pts);
        return new PointF(pts[0], pts[1]);
    }

    /**
     * With manual visibility, attaching shows the drawables when the view is VISIBLE, and
     * detaching hides them.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (sManualVisibility) {
            setDrawablesVisible(getVisibility() == VISIBLE);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (sManualVisibility) {
            setDrawablesVisible(false);
        }
    }

    /**
     * Draw order: optional crop clip, image (with reveal), paint strokes, sticker shadows,
     * stickers and collage frame, focus border, clip outlines and edge controls, and finally the
     * background selector. The focus border and the controls are drawn after the visibleRect clip
     * has been undone.
     */
    @Override
    @TargetApi(11)
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF cropRect = this.cropRect;
        RectF scratchRect = this.scratchRect;
        if (cropRect != null) {
            scratchRect.set(cropRect);
            getDisplayMatrix(false).mapRect(scratchRect);
            canvas.clipRect(scratchRect);
        }
        Drawable drawable = this.imageDrawable;
        Matrix baseMatrix = this.baseMatrix;
        if (drawable != null) {
            int count = canvas.save();
            // Image, strokes, shadows and stickers are clipped to the on-screen image area when
            // clipImageBounds is set or a frame exists.
            if (clipImageBounds || collageFrame != null) {
                canvas.clipRect(visibleRect);
            }
            // Only the image itself depends on drawBackground.
            if (drawBackground) {
                int imageCount = canvas.save();
                ValueAnimator animator = imageAnimator;
                if (animator.isStarted() && oldImageDrawable != null) {
                    // reveal the new image in a growing circle above the old one
                    canvas.concat(oldDisplayMatrix);
                    canvas.concat(oldBaseMatrix);
                    oldImageDrawable.draw(canvas);
                    canvas.restoreToCount(imageCount);
                    canvas.concat(getDisplayMatrix(false));
                    canvas.concat(baseMatrix);
                    Path path = clipPath;
                    path.reset();
                    Rect bounds = this.imageDrawable.getBounds();
                    // The full radius is the distance from the bounds' origin to their center, so
                    // at value 1 the circle covers the whole rect; for example, 400x300 bounds
                    // give a radius of 250 around (200, 150).
                    float maxRadius = (float) Math.sqrt(bounds.centerY() * bounds.centerY()
                            + bounds.centerX() * bounds.centerX());
                    float radius = (Float) animator.getAnimatedValue() * maxRadius;
                    path.addCircle(bounds.centerX(), bounds.centerY(), radius, Path.Direction.CW);
                    canvas.clipPath(path, Region.Op.INTERSECT);
                    this.imageDrawable.draw(canvas);
                } else {
                    canvas.concat(getDisplayMatrix(false));
                    canvas.concat(baseMatrix);
                    this.imageDrawable.draw(canvas);
                }
                canvas.restoreToCount(imageCount);
            }
            // Paint strokes are drawn under the stickers.
            if (isPaintMode()) {
                StickersPainter painter = this.painter;
                Matrix matrix = getDisplayMatrix(false);
                getInverseMatrix(false);
                painter.drawSticker(canvas, matrix, layoutMatrix);
            }
            TreeSet<StickerDrawable> stickers = this.stickers;
            boolean empty = stickers.isEmpty();
            PointF downPoint = this.downPoint;
            ClipParams clipParams = this.clipParams;
            boolean drawFramePending;
            if (!empty) {
                // The per-sticker area budget shrinks with the number of stickers: side = shorter
                // canvas side / sqrt(count). For example, 1080 px and 4 stickers give 540 px and
                // an area of 291600, which is then clamped to 10000 to 1000000 below.
                int maxSide = (int) (Math.min(canvas.getHeight(), canvas.getWidth()) / Math.pow(stickers.size(), 0.5));
                int maxArea = maxSide * maxSide;
                // Shadows for all stickers are drawn before any sticker, so no shadow falls on top
                // of a sticker.
                if (clipParams.getOutShadow() != 0.0F) {
                    boolean hardwareAccelerated = canvas.isHardwareAccelerated();
                    Canvas shadowCanvas;
                    if (hardwareAccelerated) {
                        // shadows are drawn into an alpha bitmap on hardware canvases
                        int width = (int) (canvas.getWidth() / 1.0F);
                        int height = (int) (canvas.getHeight() / 1.0F);
                        // The bitmap is reused and cleared when its size still matches; otherwise
                        // it is recycled and recreated. The scale applied below is 1, because the
                        // bitmap matches the canvas.
                        Bitmap bitmap = shadowBitmap;
                        if (bitmap != null && !bitmap.isRecycled()) {
                            if (shadowBitmap.getWidth() == width && shadowBitmap.getHeight() == height) {
                                shadowBitmap.eraseColor(0);
                            } else {
                                shadowBitmap.recycle();
                                shadowBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
                            }
                        } else {
                            shadowBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
                        }
                        shadowCanvas = new Canvas(shadowBitmap);
                        shadowCanvas.scale((float) shadowBitmap.getWidth() / canvas.getWidth(),
                                (float) shadowBitmap.getHeight() / canvas.getHeight());
                    } else {
                        shadowCanvas = canvas;
                    }
                    Iterator<StickerDrawable> iterator = stickers.descendingIterator();
                    while (iterator.hasNext()) {
                        StickerDrawable sticker = iterator.next();
                        // Clipped stickers get the current params before their shadow is drawn.
                        if (sticker.hasClip()) {
                            sticker.clip.setClipParams(clipParams);
                        }
                        // tempMatrix, when set, is applied around the sticker's own drawing only
                        // and restored right after.
                        Matrix tempMatrix = sticker.tempMatrix;
                        int saveCount;
                        if (tempMatrix != null) {
                            saveCount = shadowCanvas.save();
                            shadowCanvas.concat(tempMatrix);
                        } else {
                            saveCount = 0;
                        }
                        sticker.drawShadow(shadowCanvas, getDisplayMatrix(true), hardwareAccelerated);
                        if (tempMatrix != null) {
                            shadowCanvas.restoreToCount(saveCount);
                        }
                    }
                    if (hardwareAccelerated) {
                        Bitmap bitmap = shadowBitmap;
                        if (bitmap != null && !bitmap.isRecycled()) {
                            // An alpha-only bitmap takes its color from the paint, so the shadows
                            // come out black with the stored coverage.
                            if (shadowPaint == null) {
                                (shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
                                        | Paint.DITHER_FLAG)).setColor(0xFF000000);
                            }
                            scratchRect.set(0.0F, 0.0F, canvas.getWidth(), canvas.getHeight());
                            canvas.drawBitmap(shadowBitmap, null, scratchRect, shadowPaint);
                        }
                    }
                }
                // with clips: first pass draws cropped image stickers, then the frame, then the rest
                Iterator<StickerDrawable> iterator = stickers.descendingIterator();
                // Without clips every sticker is drawn once. With clips, the first pass draws only
                // cropped image stickers; on reaching its last sticker the iterator restarts, and
                // the frame is drawn just before the first sticker of the second pass, which draws
                // the rest. With one sticker and clips, the sticker is judged as cropped, then the
                // frame follows, then the sticker is judged again in the second pass.
                boolean hasClips = hasClips();
                drawFramePending = true;
                boolean secondPass = false;
                boolean croppedPass = true;
                while (iterator.hasNext()) {
                    if (drawFramePending && secondPass) {
                        drawCollageFrame(canvas);
                        drawFramePending = false;
                    }
                    StickerDrawable sticker = iterator.next();
                    boolean nextCroppedPass;
                    if (hasClips && !iterator.hasNext() && croppedPass) {
                        iterator = stickers.descendingIterator();
                        secondPass = true;
                        nextCroppedPass = false;
                    } else {
                        nextCroppedPass = croppedPass;
                    }
                    // Draws when there are no clips, or when the sticker's being cropped matches
                    // the current pass.
                    if (!hasClips || !(croppedPass ^ (sticker instanceof CroppedImageStickerDrawable))) {
                        // Dims everything drawn so far just before the sticker the iterator ends
                        // on.
                        if (highlightTopSticker && !iterator.hasNext()) {
                            canvas.drawColor(getResources().getColor(R.color.stckr_edit_text_collage_dim));
                        }
                        if (sticker instanceof WatermarkStickerDrawable) {
                            WatermarkStickerDrawable watermark = (WatermarkStickerDrawable) sticker;
                            // A watermark without a source gets the current image and its URI.
                            if (watermark.sourceDrawable == null) {
                                watermark.setSourceDrawable(this.imageDrawable, imageUri);
                            }
                        }
                        if (sticker.hasClip()) {
                            sticker.clip.setClipParams(clipParams);
                        }
                        sticker.maxArea = Math.max(10000, Math.min(maxArea, 1000000));
                        // needsLayout is on while a touch is in progress.
                        sticker.needsLayout = !downPoint.equals(-1.0F, -1.0F);
                        // Corner state comes from the press flags, checked in the order layer,
                        // edit, delete, scale; it is DISABLED when corners are off or a cropped
                        // sticker has focus.
                        sticker.activeCorner = activeCornerEnabled && !(focusedSticker instanceof CroppedImageStickerDrawable)
                                ? layerCornerPressed ? StickerDrawable.ActiveCornerState.LAYER_PRESSED
                                : editCornerPressed ? StickerDrawable.ActiveCornerState.EDIT_PRESSED
                                : deleteCornerPressed ? StickerDrawable.ActiveCornerState.DELETE_PRESSED
                                : scaleCornerPressed ? StickerDrawable.ActiveCornerState.SCALE_PRESSED
                                : StickerDrawable.ActiveCornerState.NORMAL : StickerDrawable.ActiveCornerState.DISABLED;
                        Matrix tempMatrix = sticker.tempMatrix;
                        int saveCount;
                        if (tempMatrix != null) {
                            saveCount = canvas.save();
                            canvas.concat(tempMatrix);
                        } else {
                            saveCount = 0;
                        }
                        sticker.drawSticker(canvas, getDisplayMatrix(sticker.hasClip()), getInverseMatrix(sticker.hasClip()));
                        if (tempMatrix != null) {
                            canvas.restoreToCount(saveCount);
                        }
                    }
                    croppedPass = nextCroppedPass;
                }
            } else {
                // With no stickers the frame is still pending and is drawn below.
                drawFramePending = true;
            }
            canvas.restoreToCount(count);
            // Without clips, or with no stickers, the frame is drawn here, after the visibleRect
            // clip has been restored.
            if (drawFramePending) {
                drawCollageFrame(canvas);
            }
            StickerDrawable focused = getFocusedSticker();
            // The border shows for an active focused sticker that has one; a cropped sticker
            // without a clip shows it only while no touch is in progress.
            if (focused != null && focused.hasFocusBorder && focused.isActive()
                    && (!(focused instanceof CroppedImageStickerDrawable) || focused.hasClip()
                    || downPoint.equals(-1.0F, -1.0F))) {
                // Whether another sticker overlaps, and whether the sticker is text, are passed to
                // the border drawing.
                boolean overlapping = findOverlappingSticker(focused) != null;
                boolean isText = focused instanceof TextStickerDrawable;
                focused.drawFocusBorder(canvas, getDisplayMatrix(focused.hasClip()), getInverseMatrix(focused.hasClip()),
                        overlapping, isText);
            }
            Matrix displayMatrix = getDisplayMatrix(true);
            if (this.stickersInteractive && hasClips()) {
                // outline the clip under the touch for an unclipped cropped image sticker
                StickerDrawable focused1 = getFocusedSticker();
                if (focused1 instanceof CroppedImageStickerDrawable && !focused1.hasClip()) {
                    PointF last = lastPoint;
                    PointF point = mapPointToImage(last.x, last.y, true);
                    // Every clip containing the last touch point is stroked, which shows the clip
                    // that the up in onTouchEvent would animate the dragged cropped sticker into.
                    for (Clip clip : this.clips) {
                        if (clip.contains(point.x, point.y)) {
                            clip.setClipParams(clipParams);
                            Paint paint = this.clipPaint;
                            paint.setColor(-2012970243);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(Clip.DEFAULT_DRAW_STROKE_WIDTH);
                            clip.drawClip(canvas, paint, null, displayMatrix);
                        }
                    }
                }
                // While drawing, edge controls are rebuilt for the focused sticker's clip alone;
                // afterwards they are rebuilt for all clips, and that set is what
                // stickerSelectionOnTouch hit-tests on the next down.
                if (hasClips() && editClipsActive && editCellsSupported) {
                    StickerDrawable focused2 = getFocusedSticker();
                    EditClipControls controls = this.clipControls;
                    if (focused2 != null && focused2.isClipEditable()) {
                        ArrayList<Clip> selected = this.selectedClips;
                        selected.clear();
                        selected.add(focused2.clip);
                        EditClipControls.rebuildControls(controls, selected);
                        // A control shows as pressed when the dragged cell's edge midpoint, in
                        // image units, falls inside the control's 0.08 unit square. touchRect is
                        // then overwritten with the view-pixel rect used for drawing.
                        EditCell dragged = this.activeEditCell;
                        for (EditClipControls.Control control : controls.controls) {
                            boolean pressed;
                            if (dragged == null) {
                                pressed = false;
                            } else {
                                RectF touchRect = control.touchRect;
                                setEdgeTouchRect(control.gravity, control.position, touchRect);
                                RectF cellRect = dragged.rect;
                                int gravity = dragged.gravity;
                                if (gravity == 3) {
                                    pressed = touchRect.contains(cellRect.left, cellRect.centerY());
                                } else if (gravity == 5) {
                                    pressed = touchRect.contains(cellRect.right, cellRect.centerY());
                                } else if (gravity == 48) {
                                    pressed = touchRect.contains(cellRect.centerX(), cellRect.top);
                                } else if (gravity == 80) {
                                    pressed = touchRect.contains(cellRect.centerX(), cellRect.bottom);
                                } else {
                                    pressed = false;
                                }
                            }
                            RectF touchRect = control.touchRect;
                            control.computeRect(displayMatrix, touchRect, pressed, true, clipParams);
                            Drawable controlDrawable = control.getDrawable(pressed);
                            controlDrawable.setBounds((int) touchRect.left, (int) touchRect.top, (int) touchRect.right,
                                    (int) touchRect.bottom);
                            controlDrawable.invalidateSelf();
                            controlDrawable.draw(canvas);
                        }
                    }
                    EditClipControls.rebuildControls(controls, this.clips);
                }
            }
        }
        // Selector bounds are the image drawable bounds mapped through baseMatrix and the display
        // matrix, intersected with the larger of the selector padding and the view padding on each
        // side, then rounded.
        Drawable bgSelector = this.bgSelector;
        if (bgSelector != null && bgSelector.isVisible()) {
            Drawable image = this.imageDrawable;
            if (image != null) {
                Rect bounds = this.imageBounds;
                image.copyBounds(bounds);
                RectF rect = this.bgSelectorRect;
                rect.set(bounds);
                baseMatrix.mapRect(rect);
                getDisplayMatrix(false).mapRect(rect);
                Rect padding = this.bgSelectorPadding;
                rect.intersect(Math.max(padding.left, getPaddingLeft()), Math.max(padding.top, getPaddingTop()),
                        getWidth() - Math.max(padding.right, getPaddingRight()),
                        getHeight() - Math.max(padding.bottom, getPaddingBottom()));
                rect.round(bounds);
                this.bgSelector.setBounds(bounds);
                this.bgSelector.draw(canvas);
            }
        }
    }

    /**
     * Without an image, the content size is 0 and the standard resolve is used. With an image and
     * a non-exact mode on either axis, each side starts as the image size plus padding, capped by
     * AT_MOST or replaced by EXACTLY, and then one side shrinks to keep the image aspect: the
     * width first when it wraps, otherwise the height. For example, a 2000x1000 image in AT_MOST
     * 1000x1000 starts at 1000x1000 (aspect 1 against 2); a width of 2000 does not fit, so the
     * height becomes 1000 / 2 = 500.
     */
    @Override
    @TargetApi(11)
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        boolean wrapWidth;
        boolean wrapHeight;
        if (imageDrawable == null) {
            width = 0;
            height = 0;
            wrapWidth = false;
            wrapHeight = false;
        } else {
            // Image sizes below 1 count as 1, so the aspect never divides by zero.
            width = Math.max(imageWidth, 1);
            height = Math.max(imageHeight, 1);
            wrapWidth = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY;
            wrapHeight = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY;
        }
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int widthSize;
        int heightSize;
        if (!wrapWidth && !wrapHeight) {
            int desiredWidth = Math.max(width + paddingLeft + paddingRight, getSuggestedMinimumWidth());
            int desiredHeight = Math.max(height + paddingTop + paddingBottom, getSuggestedMinimumHeight());
            widthSize = View.resolveSizeAndState(desiredWidth, widthMeasureSpec, 0);
            heightSize = View.resolveSizeAndState(desiredHeight, heightMeasureSpec, 0);
        } else {
            int specWidth = width + paddingLeft + paddingRight;
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            if (widthMode == MeasureSpec.AT_MOST) {
                specWidth = Math.min(specWidth, MeasureSpec.getSize(widthMeasureSpec));
            } else if (widthMode == MeasureSpec.EXACTLY) {
                specWidth = MeasureSpec.getSize(widthMeasureSpec);
            }
            heightSize = height + paddingTop + paddingBottom;
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(heightSize, MeasureSpec.getSize(heightMeasureSpec));
            } else if (heightMode == MeasureSpec.EXACTLY) {
                heightSize = MeasureSpec.getSize(heightMeasureSpec);
            }
            float desiredAspect = (float) width / height;
            if (desiredAspect != 0.0F) {
                float contentHeight = heightSize - paddingTop - paddingBottom;
                // Sizes already within 1e-7 of the image aspect are kept as they are.
                if (Math.abs((specWidth - paddingLeft - paddingRight) / contentHeight - desiredAspect) > 1e-07) {
                    boolean done;
                    int newWidth;
                    if (wrapWidth && (newWidth = (int) (contentHeight * desiredAspect) + paddingLeft + paddingRight)
                            <= specWidth) {
                        done = true;
                        widthSize = newWidth;
                    } else {
                        done = false;
                        widthSize = specWidth;
                    }
                    if (!done && wrapHeight) {
                        int newHeight = (int) ((widthSize - paddingLeft - paddingRight) / desiredAspect) + paddingTop
                                + paddingBottom;
                        if (newHeight <= heightSize) {
                            heightSize = newHeight;
                        }
                    }
                } else {
                    widthSize = specWidth;
                }
            } else {
                widthSize = specWidth;
            }
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Accepts the Bundle written by onSaveInstanceState and hands its nested parent state to View;
     * any other state goes straight to View.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state != null && state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("parent"));
            restoreState(bundle);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("parent", super.onSaveInstanceState());
        saveState(bundle);
        return bundle;
    }

    /**
     * The first size marks the view as laid out, which lets updateLayout start working.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        laidOut = true;
        updateLayout();
    }

    /**
     * The long-click detector may swallow the event. Otherwise the corner buttons of the focused
     * sticker are found on down and acted on at up; all other presses go to the tap, one-touch,
     * gesture, edge-drag and scale-rotate detectors, and then the switch picks, moves, snaps and
     * clips stickers or pans the image. Returns false only with no image, or on a move while touch
     * is locked. A disabled view, or one with neither zoom nor interactive stickers, still
     * consumes the event.
     */
    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        // While no scale gesture runs, the long-click detector sees the event first. It returns
        // true for as long as a handled long press lasts, which hides the rest of that press from
        // this view.
        if (!scaleRotateDetector.gestureActive && !oneTouchDetector.isActive() && longClickDetector.handleTouch(event)) {
            return true;
        }
        if (this.imageDrawable == null) {
            return false;
        }
        boolean handlesTouch = this.stickersInteractive && !stickers.isEmpty();
        if (isEnabled() && (supportZoom || handlesTouch)) {
            // While a sticker is being edited, the corner buttons are neither found nor acted on.
            boolean snapActive = editingSticker != null && this.stickersInteractive;
            if (!snapActive && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                StickerDrawable sticker = focusedSticker;
                if (sticker != null && activeCornerEnabled && !(sticker instanceof CroppedImageStickerDrawable)) {
                    float x = event.getX();
                    float y = event.getY();
                    Matrix matrix = getDisplayMatrix(focusedSticker.hasClip());
                    // editIconSize is in view pixels; dividing by the display scale converts it to
                    // image units. For example, 48 px at 1000 px per unit is 0.048, and the icon
                    // square overlaps the sticker's bottom-right corner by 30 percent of that.
                    float cornerSize = StickerDrawable.editIconSize / matrix.mapRadius(1.0F);
                    RectF corner = sticker.editIcon;
                    RectF rect = sticker.rect;
                    float inner = 0.3F * cornerSize;
                    corner.set(rect.right - inner, rect.bottom - inner, rect.right + cornerSize, rect.bottom + cornerSize);
                    if (this.scaleCornerPressed = sticker.isPointInside(sticker.editIcon, x, y, matrix)) {
                        // one-touch scale pivots around the sticker center in view coordinates
                        StickerDrawable focused = focusedSticker;
                        Matrix focusedMatrix = getDisplayMatrix(focused.hasClip());
                        float[] pts = new float[2];
                        RectF focusedRect = focused.rect;
                        pts[0] = focusedRect.centerX();
                        pts[1] = focusedRect.centerY();
                        if (focused.rotation != 0.0F && focused.rotatable) {
                            Matrix transformMatrix = focused.transformMatrix;
                            transformMatrix.reset();
                            focused.computeRotationMatrix(transformMatrix, focusedMatrix, focused.rect);
                            transformMatrix.mapPoints(pts);
                        } else {
                            focusedMatrix.mapPoints(pts);
                        }
                        oneTouchDetector.pivot = new PointF(pts[0], pts[1]);
                    } else {
                        // Not on the scale corner: test the delete button (top-left), the layer
                        // button (top-right, only with more than one sticker) and the text-edit
                        // button (bottom-left, text stickers only).
                        this.deleteCornerPressed = focusedSticker.hitTopLeft(event.getX(), event.getY(),
                                getDisplayMatrix(focusedSticker.hasClip()));
                        this.layerCornerPressed = getStickersCount() > 1 && focusedSticker.hitTopRight(event.getX(),
                                event.getY(), getDisplayMatrix(focusedSticker.hasClip()));
                        StickerDrawable focused = focusedSticker;
                        this.editCornerPressed = focused instanceof TextStickerDrawable && focused.hitBottomLeft(
                                event.getX(), event.getY(), getDisplayMatrix(focusedSticker.hasClip()));
                    }
                }
            }
            boolean deletePressed = this.deleteCornerPressed;
            boolean layerPressed = this.layerCornerPressed;
            boolean editPressed = this.editCornerPressed;
            // At up, a corner action fires only if the finger is still over the same button;
            // delete is also skipped for a sticker whose isFixed(8) is true. The flags are then
            // cleared, but their down values, saved above, still keep this up away from the
            // detectors below.
            if (!(editingSticker != null && this.stickersInteractive) && event.getActionMasked() == MotionEvent.ACTION_UP) {
                StickerDrawable sticker = focusedSticker;
                if (sticker != null && this.deleteCornerPressed && stickerStateListener != null && !sticker.isFixed(8)
                        && focusedSticker.hitTopLeft(event.getX(), event.getY(),
                        getDisplayMatrix(focusedSticker.hasClip()))) {
                    stickerStateListener.onStickerTapped(focusedSticker);
                }
                StickerDrawable sticker1 = focusedSticker;
                if (sticker1 != null && layerPressed && sticker1.hitTopRight(event.getX(), event.getY(),
                        getDisplayMatrix(focusedSticker.hasClip()))) {
                    // The layer button moves focus to an overlapping sticker.
                    StickerDrawable overlapping = findOverlappingSticker(focusedSticker);
                    if (overlapping != null) {
                        setFocusedSticker(overlapping, false);
                        invalidate();
                    }
                }
                StickerDrawable sticker2 = focusedSticker;
                if (sticker2 instanceof TextStickerDrawable && editPressed && stickerStateListener != null
                        && sticker2.hitBottomLeft(event.getX(), event.getY(),
                        getDisplayMatrix(focusedSticker.hasClip()))) {
                    stickerStateListener.onStickerEditRequested(focusedSticker);
                }
                this.deleteCornerPressed = false;
                this.layerCornerPressed = false;
                this.editCornerPressed = false;
            }
            // A press that began on a corner button is not passed to any detector.
            if (!deletePressed && !layerPressed && !editPressed) {
                tapDetector.onTouchEvent(event);
                // one-touch scale through the scale corner, driven directly from here
                OneTouchScaleAndRotateGestureDetector detector = oneTouchDetector;
                // Driven only while a scale-corner down has set a pivot and just one pointer is
                // down. Any exception resets the detector instead of breaking the touch.
                if (detector.pivot != null && event.getPointerCount() <= 1) {
                    try {
                        int action = event.getAction();
                        if (!detector.started) {
                            if (action == MotionEvent.ACTION_DOWN) {
                                detector.reset();
                                // The down is copied with obtain, since the platform reuses the
                                // event object after dispatch.
                                detector.downEvent = MotionEvent.obtain(event);
                                detector.updateRotation(event);
                                ((StickersImageView) detector.listener).handleScaleBegin(detector);
                                detector.started = true;
                            }
                        } else if (action == MotionEvent.ACTION_UP) {
                            detector.updateRotation(event);
                            detector.currentPoint.x = event.getX(0);
                            detector.currentPoint.y = event.getY(0);
                            detector.reset();
                            detector.pivot = null;
                        } else if (action == MotionEvent.ACTION_MOVE) {
                            detector.updateRotation(event);
                            ((StickersImageView) detector.listener).handleScale(detector);
                            // downEvent is replaced on each move, so the next step is measured
                            // from this one.
                            detector.downEvent.recycle();
                            detector.downEvent = MotionEvent.obtain(event);
                        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
                            detector.reset();
                            detector.pivot = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        detector.reset();
                    }
                }
                // Once one-touch scaling or a scale gesture runs, the long-click detector is sent
                // a single cancel event.
                if (oneTouchDetector.isActive()) {
                    longClickDetector.dispatchCancel(event);
                }
                if (scaleRotateDetector.gestureActive) {
                    longClickDetector.dispatchCancel(event);
                    // A two-finger gesture without a focused sticker counts as image dragging.
                    draggingImage |= focusedSticker == null;
                } else {
                    gestureDetector.onTouchEvent(event);
                }
                int pointerCount = event.getPointerCount();
                // panAllowed stays false for the rest of the press once a second pointer appears.
                boolean singlePointer = panAllowed &= pointerCount == 1;
                boolean scalePressed = this.scaleCornerPressed;
                // The scale corner stays pressed only with a single pointer, corners enabled and a
                // non-cropped focused sticker.
                this.scaleCornerPressed = singlePointer
                        & (activeCornerEnabled && !(focusedSticker instanceof CroppedImageStickerDrawable)) & scalePressed;
                // A second pointer in paint mode drops the stroke in progress.
                if (isPaintMode() && pointerCount > 1) {
                    painter.reset();
                }
                // Edge dragging between clips takes over the press when it consumes the event; the
                // stored down time lets the tap detector focus a small clipped sticker.
                if (this.stickersInteractive && !this.scaleCornerPressed && this.cellEditable
                        && stickerSelectionOnTouch(event)) {
                    lastTouchDownTime = event.getDownTime();
                    return true;
                }
                if (!this.scaleCornerPressed && oneTouchDetector.isActive()) {
                    OneTouchScaleAndRotateGestureDetector oneTouch = oneTouchDetector;
                    oneTouch.pivot = null;
                    oneTouch.reset();
                }
                // The two-finger scale-rotate detector sees every event that gets this far,
                // including those the switch then handles.
                scaleRotateDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        // A new down stops any image fling.
                        Fling fling = this.fling;
                        if (fling != null) {
                            Scroller scroller = fling.scroller;
                            if (scroller != null) {
                                scroller.forceFinished(true);
                            }
                            this.fling = null;
                        }
                        setTouchPoint(event.getX(), event.getY());
                        if (isPaintMode()) {
                            painter.onDown(mapPointToImage(event.getX(), event.getY(), false));
                        }
                        // During one-touch scaling, the last point is the midpoint between the
                        // detector's current point and the finger.
                        if (this.scaleCornerPressed && oneTouchDetector.isActive()) {
                            OneTouchScaleAndRotateGestureDetector oneTouch = oneTouchDetector;
                            oneTouch.updateTouchPoint(event);
                            PointF current = oneTouch.currentPoint;
                            PointF focus = new PointF((current.x + event.getX(0)) / 2.0F,
                                    (current.y + event.getY(0)) / 2.0F);
                            PointF last = lastPoint;
                            last.x = focus.x;
                            last.y = focus.y;
                        }
                        draggingImage = false;
                        // On down, a Transformed focused sticker returns to Focused. Otherwise a
                        // hit on an interactive, unfocused sticker outside the focused one is not
                        // focused yet: a deferred runnable is stored to run on the first move
                        // after 50 ms, and a plain tap is handled at up.
                        if (this.stickersInteractive && focusableStickers && hasTouchPoint()) {
                            StickerDrawable focused = focusedSticker;
                            if (focused != null && StickerState.Transformed.equals(focused.state)) {
                                if (focusedSticker.setStickerState(StickerState.Focused)) {
                                    invalidate();
                                }
                            } else {
                                final StickerDrawable hit = findStickerAt(event.getX(), event.getY());
                                if (hit != null && hit.isInteractive() && !hit.isActive() && !this.scaleCornerPressed) {
                                    StickerDrawable focused1 = focusedSticker;
                                    if ((focused1 == null || focused1 instanceof CroppedImageStickerDrawable
                                            || !focused1.containsPoint(event.getX(), event.getY(),
                                            getDisplayMatrix(focusedSticker.hasClip()))) && !draggingImage) {
                                        StickerDrawable focused2 = focusedSticker;
                                        if (focused2 == null || !focused2.containsPoint(event.getX(), event.getY(),
                                                getDisplayMatrix(focusedSticker.hasClip()))) {
                                            pressDownTime = event.getDownTime();
                                            StickerDrawable focused3 = focusedSticker;
                                            if (focused3 != null) {
                                                // Remembers the focused sticker's rect, so the
                                                // deferred focus can put it back.
                                                boundsBeforeDrag.set(focused3.getRectCopy());
                                            } else {
                                                boundsBeforeDrag.setEmpty();
                                            }
                                            // focuses the touched sticker once the finger starts moving
                                            longPressRunnable = new Runnable() {
                                                @Override
                                                public final void run() {
                                                    long downTime = event.getDownTime();
                                                    StickersImageView view = StickersImageView.this;
                                                    view.lastFocusDownTime = downTime;
                                                    RectF bounds = view.boundsBeforeDrag;
                                                    if (bounds != null && !bounds.isEmpty()
                                                            && view.getFocusedSticker() != null) {
                                                        view.getFocusedSticker().setRectNotify(bounds);
                                                    }
                                                    view.setFocusedSticker(hit, false);
                                                    view.invalidate();
                                                }
                                            };
                                        }
                                    }
                                }
                            }
                        }
                        return true;
                    }
                    // At up: cancel the running snap or clip animator; with clips, settle a
                    // cropped image sticker without a clip into a clip; if no clip animator was
                    // made, snap the focused sticker instead. Finally, a tap that was not part of
                    // a double tap changes focus.
                    case MotionEvent.ACTION_UP: {
                        if (this.stickersInteractive) {
                            ValueAnimator activeAnimator = this.activeAnimator;
                            if (activeAnimator != null && activeAnimator.isRunning()) {
                                this.activeAnimator.removeAllUpdateListeners();
                                this.activeAnimator.cancel();
                                this.activeAnimator = null;
                            }
                            ValueAnimator clipAnimator = null;
                            if (hasClips()) {
                                clipAttach:
                                {
                                    StickerDrawable focused = getFocusedSticker();
                                    // A focused cropped sticker without a clip is dropped into the
                                    // first clip under the finger, provided the press never panned
                                    // or used two fingers. If no clip matches, it animates back to
                                    // its last clip, if it has one.
                                    if (focused instanceof CroppedImageStickerDrawable && !focused.hasClip()) {
                                        if (panAllowed) {
                                            float[] pts = {event.getX(), event.getY()};
                                            getInverseMatrix(true).mapPoints(pts);
                                            Clip target = null;
                                            for (Clip clip : clips) {
                                                if (clip.contains(pts[0], pts[1])) {
                                                    target = clip;
                                                    break;
                                                }
                                            }
                                            if (target != null) {
                                                float x = event.getX();
                                                float y = event.getY();
                                                TreeSet<StickerDrawable> stickers = this.stickers;
                                                StickerDrawable clipped = null;
                                                // Looks for an interactive clipped sticker under the
                                                // finger, which is the sticker already sitting in
                                                // the target clip.
                                                if (!stickers.isEmpty()) {
                                                    for (StickerDrawable sticker : stickers) {
                                                        if (sticker.hasClip() && sticker.isInteractive()
                                                                && sticker.containsPoint(x, y,
                                                                getDisplayMatrix(sticker.hasClip()))) {
                                                            clipped = sticker;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (clipped == focused && focused.hasClip()) {
                                                    break clipAttach;
                                                }
                                                // the sticker occupying the target clip takes over the old clip
                                                if (clipped instanceof CroppedImageStickerDrawable && clipped != focused) {
                                                    if (focused.hasClip()) {
                                                        clipped.attachClip(focused.clip);
                                                    } else {
                                                        Clip lastClip = focused.lastClip;
                                                        if (lastClip != null) {
                                                            clipped.attachClip(lastClip);
                                                        } else {
                                                            clipped.setClip(null);
                                                            clipped.setRectNotify(focused.getRectCopy());
                                                        }
                                                    }
                                                }
                                                // The focused sticker animates into a copy of the
                                                // target clip.
                                                clipAnimator = focused.createClipAnimator(target.clone());
                                                invalidate();
                                                break clipAttach;
                                            }
                                        }
                                        if (!focused.hasClip()) {
                                            Clip lastClip = focused.lastClip;
                                            if (lastClip != null) {
                                                clipAnimator = focused.createClipAnimator(lastClip);
                                                invalidate();
                                            }
                                        }
                                    }
                                }
                                if (clipAnimator != null) {
                                    runAnimator(clipAnimator);
                                }
                            }
                            if (clipAnimator == null) {
                                StickerDrawable focused = focusedSticker;
                                if (focused != null) {
                                    ValueAnimator snapAnimator = focused.createSnapAnimator();
                                    if (snapAnimator != null) {
                                        runAnimator(snapAnimator);
                                    }
                                }
                            }
                            // Tap handling, skipped after a double tap. Comparing the down time
                            // with lastFocusDownTime stops a press whose deferred focus already
                            // ran from changing focus a second time.
                            if (hasTouchPoint() && !doubleTapped) {
                                StickerDrawable focused = focusedSticker;
                                if (focused != null && StickerState.Transformed.equals(focused.state)) {
                                    if (focusedSticker.setStickerState(StickerState.Focused)) {
                                        invalidate();
                                    }
                                } else {
                                    StickerDrawable hit = findStickerAt(event.getX(), event.getY());
                                    if (hit != null) {
                                        // A tap on the already active sticker unfocuses it; if
                                        // nothing changed, the listener receives onTouchEnded
                                        // instead.
                                        if (hit.isActive()) {
                                            if (lastFocusDownTime != event.getDownTime() && unfocusSticker(false, false)) {
                                                invalidate();
                                            } else {
                                                OnStickerStateChangeListener listener = stickerStateListener;
                                                if (listener != null) {
                                                    listener.onTouchEnded();
                                                }
                                            }
                                        } else if (!draggingImage && lastFocusDownTime != event.getDownTime()) {
                                            setFocusedSticker(hit, false);
                                            invalidate();
                                        }
                                    } else if (lastFocusDownTime != event.getDownTime()) {
                                        PointF point = mapPointToImage(event.getX(), event.getY(), false);
                                        OnStickerStateChangeListener listener = stickerStateListener;
                                        if (listener != null && panAllowed && point.x >= 0.0F && point.y >= 0.0F
                                                && point.x <= 1.0F && point.y <= 1.0F) {
                                            listener.onEmptyAreaTapped();
                                        }
                                        if (unfocusSticker(false, false)) {
                                            invalidate();
                                        }
                                    }
                                }
                            }
                        }
                        // doubleTapped, set by the tap detector, lasts only until this up.
                        doubleTapped = false;
                        resetTouchState();
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // The deferred focus runs once, on the first move of the same press more
                        // than 50 ms after the down while panning is allowed, and is then dropped.
                        if (longPressRunnable != null && panAllowed && pressDownTime == event.getDownTime()
                                && event.getEventTime() - pressDownTime > 50L) {
                            longPressRunnable.run();
                            boundsBeforeDrag.setEmpty();
                            longPressRunnable = null;
                        }
                        if (!this.touchLocked && hasTouchPoint()) {
                            PointF focus;
                            // Focus point: the finger for one pointer, the midpoint of the
                            // one-touch current point and the finger while scale-corner scaling,
                            // or the midpoint of the first two pointers.
                            if (pointerCount == 1) {
                                if (this.scaleCornerPressed && oneTouchDetector.isActive()) {
                                    PointF current = oneTouchDetector.currentPoint;
                                    focus = new PointF((current.x + event.getX(0)) / 2.0F,
                                            (current.y + event.getY(0)) / 2.0F);
                                } else {
                                    focus = new PointF(event.getX(), event.getY());
                                }
                            } else {
                                focus = new PointF((event.getX(0) + event.getX(1)) / 2.0F,
                                        (event.getY(0) + event.getY(1)) / 2.0F);
                            }
                            StickerDrawable focused = focusedSticker;
                            boolean clipped = focused != null && focused.hasClip();
                            PointF last = lastPoint;
                            PointF lastMapped = mapPointToImage(last.x, last.y, clipped);
                            PointF currentMapped = mapPointToImage(focus.x, focus.y, clipped);
                            // The move is measured in image units, through the clipped matrix when
                            // the focused sticker has a clip, so stickers follow the finger at any
                            // zoom.
                            PointF diff = new PointF(currentMapped.x - lastMapped.x, currentMapped.y - lastMapped.y);
                            // In paint mode, a single finger only draws.
                            if (isPaintMode() && pointerCount == 1) {
                                painter.onMove(mapPointToImage(event.getX(), event.getY(), false));
                                invalidate();
                                return true;
                            }
                            StickerDrawable sticker = focusedSticker;
                            if (sticker != null) {
                                // A focused sticker not yet Transformed moves only after the
                                // finger leaves the slop circle, and then becomes Transformed; the
                                // | runs the state change even when the move reports no change.
                                // Once Transformed, or while editing, it follows every move.
                                if (!(editingSticker != null && this.stickersInteractive)
                                        && !StickerState.Transformed.equals(sticker.state)) {
                                    if (distanceFromTouchDown(focus.x, focus.y) > touchSlopRadius
                                            && moveStickerToTouch(diff.x, diff.y, event,
                                            getDisplayMatrix(focusedSticker.hasClip()))
                                            | focusedSticker.setStickerState(StickerState.Transformed)) {
                                        invalidate();
                                    }
                                } else if (moveStickerToTouch(diff.x, diff.y, event,
                                        getDisplayMatrix(focusedSticker.hasClip()))) {
                                    invalidate();
                                }
                            } else if (draggingImage) {
                                userMatrix.preTranslate(diff.x, diff.y);
                                constrainMatrix(0.5F, 0.5F);
                                invalidate();
                            } else if (distanceFromTouchDown(focus.x, focus.y) > touchSlopRadius) {
                                draggingImage = true;
                                userMatrix.preTranslate(diff.x, diff.y);
                                constrainMatrix(0.5F, 0.5F);
                                invalidate();
                                panAllowed = false;
                            }
                            // lastPoint advances even when nothing moved, so the next difference
                            // starts from here.
                            PointF lastTouch = lastPoint;
                            lastTouch.x = focus.x;
                            lastTouch.y = focus.y;
                        }
                        return !this.touchLocked;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    // Cancel resets the touch and snaps an active focused sticker back to Focused
                    // with its snap animation.
                    case MotionEvent.ACTION_OUTSIDE: {
                        resetTouchState();
                        StickerDrawable sticker = focusedSticker;
                        if (sticker != null && sticker.isActive()) {
                            StickerState state = StickerState.Focused;
                            if (!state.equals(focusedSticker.state)) {
                                runAnimator(focusedSticker.createSnapAnimator());
                                if (focusedSticker.setStickerState(state)) {
                                    invalidate();
                                }
                            }
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A second pointer moves lastPoint to the midpoint of the first two, so
                        // the next move does not jump.
                        if (pointerCount <= 2) {
                            PointF focus = new PointF((event.getX(0) + event.getX(1)) / 2.0F,
                                    (event.getY(0) + event.getY(1)) / 2.0F);
                            PointF last = lastPoint;
                            last.x = focus.x;
                            last.y = focus.y;
                        }
                        return true;
                    case MotionEvent.ACTION_POINTER_UP:
                        // When a pointer lifts, the touch point moves to what remains: the other
                        // pointer of two, or the midpoint of the other two of three. For example,
                        // lifting index 1 of three uses indexes 0 and 2. Other counts change
                        // nothing.
                        if (pointerCount != 2) {
                            if (pointerCount != 3) {
                                return true;
                            }
                            int actionIndex = event.getActionIndex();
                            int first = actionIndex == 0 ? 1 : 0;
                            int second = actionIndex == 2 ? 1 : 2;
                            PointF focus = new PointF((event.getX(first) + event.getX(second)) / 2.0F,
                                    (event.getY(first) + event.getY(second)) / 2.0F);
                            setTouchPoint(focus.x, focus.y);
                            return true;
                        }
                        if (event.getActionIndex() == 0) {
                            setTouchPoint(event.getX(1), event.getY(1));
                        } else {
                            setTouchPoint(event.getX(0), event.getY(0));
                        }
                        return true;
                    default:
                        return true;
                }
            }
            // Reached only for a press on a corner button; the view redraws, except on moves, so
            // the pressed state shows.
            if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
                invalidate();
            }
        }
        return true;
    }

    /**
     * Without manual visibility, the drawables follow the aggregated visibility the platform
     * reports.
     */
    @Override
    public final void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        if (!sManualVisibility) {
            setDrawablesVisible(isVisible);
        }
    }

    /** Returns the topmost sticker under the point, preferring non-cropped stickers */
    public final StickerDrawable findStickerAt(float x, float y) {
        // Walks the set in ascending order and returns the first interactive non-cropped sticker
        // that is hit. If only cropped stickers are hit, the last one met is returned; null when
        // stickers are not focusable.
        boolean focusable = this.focusableStickers;
        StickerDrawable found = null;
        if (focusable) {
            TreeSet<StickerDrawable> stickers = this.stickers;
            if (!stickers.isEmpty()) {
                for (StickerDrawable sticker : stickers) {
                    if (sticker.isInteractive() && sticker.containsPoint(x, y, getDisplayMatrix(sticker.hasClip()))) {
                        if (!(sticker instanceof CroppedImageStickerDrawable)) {
                            return sticker;
                        }
                        found = sticker;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Straight-line distance in view pixels from downPoint; for example, 3 px and 4 px apart give
     * 5.
     */
    public final float distanceFromTouchDown(float x, float y) {
        PointF down = downPoint;
        PointF delta = new PointF(x - down.x, y - down.y);
        double squareX = Math.pow(Math.abs(delta.x), 2.0);
        return (float) Math.sqrt(Math.pow(Math.abs(delta.y), 2.0) + squareX);
    }

    /** Handles dragging of the edges between clips; returns true if the event was consumed */
    public final boolean stickerSelectionOnTouch(MotionEvent event) {
        // Works only with clips, edit mode and edit cells supported, and after the down only while
        // a drag has cells. A down starts a drag only on an edge control and not over a
        // non-cropped sticker; a move drags the edges; up, cancel or outside snap them and finish.
        // Other actions return false.
        if (hasClips() && editClipsActive && editCellsSupported) {
            int action = event.getActionMasked();
            ArrayList<EditCell> editCells = this.editCells;
            if (action == MotionEvent.ACTION_DOWN || !editCells.isEmpty()) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    StickerDrawable focused = focusedSticker;
                    if (focused != null && !(focused instanceof CroppedImageStickerDrawable)) {
                        return false;
                    }
                    StickerDrawable hit = findStickerAt(event.getX(), event.getY());
                    if (hit != null && !(hit instanceof CroppedImageStickerDrawable)) {
                        return false;
                    }
                }
                int maskedAction = event.getActionMasked();
                PointF editOffset = this.editOffset;
                if (maskedAction != MotionEvent.ACTION_DOWN) {
                    if (maskedAction != MotionEvent.ACTION_UP) {
                        if (maskedAction == MotionEvent.ACTION_MOVE) {
                            // The new edge position keeps the grab offset, then each cell clamps
                            // it so its clip keeps minSize. For example, a left-edge cell (3)
                            // whose right is 0.6, with minSize 0.09, stops x at 0.51.
                            float[] pts = {event.getX(), event.getY()};
                            getInverseMatrix(true).mapPoints(pts);
                            float x = pts[0] + editOffset.x;
                            float y = pts[1] + editOffset.y;
                            // keep every cell at least its minimal size
                            for (EditCell cell : editCells) {
                                float minSize = cell.minSize;
                                RectF rect = cell.rect;
                                int gravity = cell.gravity;
                                if (gravity == 3 && rect.right - x < minSize) {
                                    x = rect.right - minSize;
                                } else if (gravity == 5 && x - rect.left < minSize) {
                                    x = rect.left + minSize;
                                }
                                if (gravity == 48 && rect.bottom - y < minSize) {
                                    y = rect.bottom - minSize;
                                } else if (gravity == 80 && y - rect.top < minSize) {
                                    y = rect.top + minSize;
                                }
                            }
                            // All cells move to the same coordinate, so clips sharing the edge
                            // stay aligned.
                            for (EditCell cell : editCells) {
                                cell.moveEdge(x, y);
                            }
                            invalidate();
                            return true;
                        }
                        if (maskedAction != MotionEvent.ACTION_CANCEL && maskedAction != MotionEvent.ACTION_OUTSIDE) {
                            return false;
                        }
                    }
                    // snap the dragged edges to nearby clip edges
                    for (EditCell cell : editCells) {
                        int gravity = cell.gravity;
                        int orientation;
                        // Left and right cells move a vertical edge (8); top and bottom cells move
                        // a horizontal edge (128).
                        if (gravity != 3 && gravity != 5) {
                            orientation = 128;
                        } else {
                            orientation = 8;
                        }
                        RectF rect = cell.rect;
                        float edge;
                        if (gravity == 3) {
                            edge = rect.left;
                        } else if (gravity == 5) {
                            edge = rect.right;
                        } else if (gravity == 48) {
                            edge = rect.top;
                        } else if (gravity == 80) {
                            edge = rect.bottom;
                        } else {
                            edge = 0.0F;
                        }
                        // The snap window is 0.04 units on either side of the current edge. A clip
                        // edge on the outer border (0 or 1), or equal to the current edge, is
                        // skipped. Every match moves the edge, so the last matching clip wins.
                        float min = edge - 0.04F;
                        float max = edge + 0.04F;
                        for (Clip clip : clips) {
                            RectF bounds = clip.getBounds();
                            float snap;
                            found:
                            {
                                if (orientation == 8) {
                                    snap = bounds.left;
                                    if (snap != 0.0F && snap != edge && snap > min && snap < max) {
                                        break found;
                                    }
                                    snap = bounds.right;
                                    if (snap != 1.0F && snap != edge && snap > min && snap < max) {
                                        break found;
                                    }
                                }
                                if (orientation != 128) {
                                    continue;
                                }
                                snap = bounds.top;
                                if (snap == 0.0F || snap == edge || !(snap > min) || !(snap < max)) {
                                    snap = bounds.bottom;
                                    if (snap == 1.0F || snap == edge || !(snap > min) || !(snap < max)) {
                                        continue;
                                    }
                                }
                            }
                            cell.moveEdge(snap, snap);
                        }
                    }
                    editCells.clear();
                    activeEditCell = null;
                    invalidate();
                    return true;
                }
                // Down: the press must fall inside a control's view-pixel touch rect, and the
                // grabbed point is that control's edge position in image units.
                Matrix matrix = getDisplayMatrix(true);
                ClipParams clipParams = this.clipParams;
                EditClipControls controls = this.clipControls;
                float[] point = null;
                for (EditClipControls.Control control : controls.controls) {
                    RectF touchRect = control.touchRect;
                    control.computeRect(matrix, touchRect, true, false, clipParams);
                    if (touchRect.contains(event.getX(), event.getY())) {
                        RectF position = control.position;
                        point = controls.point;
                        point[0] = position.centerX();
                        point[1] = position.centerY();
                    } else {
                        point = null;
                    }
                    if (point != null) {
                        break;
                    }
                }
                if (point == null) {
                    return false;
                }
                float minX = point[0] - 0.04F;
                float maxX = point[0] + 0.04F;
                float minY = point[1] - 0.04F;
                float maxY = point[1] + 0.04F;
                // The point grows into the whole shared edge. A clip edge counts when it is not on
                // the outer border, lies within 0.04 of the point, and its span overlaps the edge
                // found so far by more than 0.04; the first match fixes the orientation. After
                // each growth the scan restarts, since clips checked earlier may now overlap. For
                // example, clips (0,0,0.5,1) and (0.5,0,1,1) with the point (0.5,0.5) give the
                // edge (0.5,0,0.5,1).
                RectF cell = new RectF(point[0], point[1], point[0], point[1]);
                // 8: vertical edges (left/right), 128: horizontal edges (top/bottom)
                int orientation = 0;
                for (int index = 0; index < clips.size(); index++) {
                    RectF bounds = clips.get(index).getBounds();
                    int edge;
                    if (bounds.left != 0.0F && bounds.left > minX && bounds.left < maxX && orientation != 128
                            && exceedsThreshold(cell.bottom, bounds.top) && exceedsThreshold(bounds.bottom, cell.top)) {
                        edge = 3;
                    } else if (bounds.right != 1.0F && bounds.right > minX && bounds.right < maxX && orientation != 128
                            && exceedsThreshold(cell.bottom, bounds.top) && exceedsThreshold(bounds.bottom, cell.top)) {
                        edge = 5;
                    } else if (bounds.top != 0.0F && bounds.top > minY && bounds.top < maxY && orientation != 8
                            && exceedsThreshold(cell.right, bounds.left) && exceedsThreshold(bounds.right, cell.left)) {
                        edge = 48;
                    } else if (bounds.bottom != 1.0F && bounds.bottom > minY && bounds.bottom < maxY && orientation != 8
                            && exceedsThreshold(cell.right, bounds.left) && exceedsThreshold(bounds.right, cell.left)) {
                        edge = 80;
                    } else {
                        continue;
                    }
                    if (orientation == 0) {
                        orientation = edge != 3 && edge != 5 ? 128 : 8;
                    }
                    if (orientation == 8) {
                        if (!(bounds.top < cell.top) && !(bounds.bottom > cell.bottom)) {
                            continue;
                        }
                        cell.top = Math.min(cell.top, bounds.top);
                        cell.bottom = Math.max(cell.bottom, bounds.bottom);
                    } else {
                        if (!(bounds.left < cell.left) && !(bounds.right > cell.right)) {
                            continue;
                        }
                        cell.left = Math.min(cell.left, bounds.left);
                        cell.right = Math.max(cell.right, bounds.right);
                    }
                    // the edge grew, check all clips again
                    index = -1;
                }
                // Second scan: every clip with an edge on the found line yields an edit cell for
                // each clip-editable image sticker whose clip has the same bounds. In the example
                // above, the left clip gets a right-edge cell (5) and the right clip a left-edge
                // cell (3).
                for (Clip clip : clips) {
                    RectF bounds = clip.getBounds();
                    int edge;
                    if (bounds.left != 0.0F && bounds.left > minX && bounds.left < maxX && orientation != 128
                            && exceedsThreshold(cell.bottom, bounds.top) && exceedsThreshold(bounds.bottom, cell.top)) {
                        edge = 3;
                    } else if (bounds.right != 1.0F && bounds.right > minX && bounds.right < maxX && orientation != 128
                            && exceedsThreshold(cell.bottom, bounds.top) && exceedsThreshold(bounds.bottom, cell.top)) {
                        edge = 5;
                    } else if (bounds.top != 0.0F && bounds.top > minY && bounds.top < maxY && orientation != 8
                            && exceedsThreshold(cell.right, bounds.left) && exceedsThreshold(bounds.right, cell.left)) {
                        edge = 48;
                    } else if (bounds.bottom != 1.0F && bounds.bottom > minY && bounds.bottom < maxY && orientation != 8
                            && exceedsThreshold(cell.right, bounds.left) && exceedsThreshold(bounds.right, cell.left)) {
                        edge = 80;
                    } else {
                        continue;
                    }
                    if (orientation == 0) {
                        orientation = edge != 3 && edge != 5 ? 128 : 8;
                    }
                    Iterator<StickerDrawable> iterator = getStickers().descendingIterator();
                    while (iterator.hasNext()) {
                        StickerDrawable sticker = iterator.next();
                        if (sticker instanceof ImageStickerDrawable && sticker.isClipEditable()
                                && Utils.rectsEqual(sticker.clip.getBounds(), bounds)) {
                            EditCell editCell = new EditCell(sticker, bounds, edge);
                            editCells.add(editCell);
                            RectF touchRect = scratchRect;
                            setEdgeTouchRect(editCell.gravity, editCell.rect, touchRect);
                            // The cell whose own edge square contains the grabbed point becomes
                            // the active cell, drawn as pressed.
                            if (touchRect.contains(point[0], point[1])) {
                                activeEditCell = editCell;
                            }
                        }
                    }
                }
                // editOffset is the grabbed point minus the finger, both in image units, so later
                // moves keep the edge where it was grabbed.
                editOffset.set(point[0], point[1]);
                point[0] = event.getX();
                point[1] = event.getY();
                getInverseMatrix(true).mapPoints(point);
                editOffset.offset(-point[0], -point[1]);
                invalidate();
                // The press is consumed only if at least one sticker edge can move.
                return !editCells.isEmpty();
            }
        }
        return false;
    }

    public void setActiveCornerEnable(boolean activeCornerEnabled) {
        this.activeCornerEnabled = activeCornerEnabled;
    }

    public void setAnimateImageChanging(boolean animateImageChanging) {
        this.animateImageChanging = animateImageChanging;
    }

    /**
     * Swaps the animated sticker drawable. The old one leaves the shared callback (or loses its
     * callback), is unscheduled and, unless it is the same drawable or visibility is manual,
     * hidden while attached. The new one gets a VisibilityMultiCallback: its own if it already has
     * one, otherwise a new one that also holds its previous callback when that is another owner,
     * with this view added. Its visibility is then set from the attach and window state, or from
     * getVisibility under manual visibility, restarting it.
     */
    public void setAnimatedStickerDrawable(Drawable drawable) {
        Drawable old = animatedStickerDrawable;
        boolean same;
        if (old != null) {
            same = old == drawable;
            Drawable.Callback callback = old.getCallback();
            if (callback instanceof VisibilityMultiCallback) {
                ((VisibilityMultiCallback) callback).removeView(this);
                animatedStickerDrawable.setCallback(callback);
            } else {
                animatedStickerDrawable.setCallback(null);
            }
            unscheduleDrawable(animatedStickerDrawable);
            if (!sManualVisibility && !same && ViewCompat.isAttachedToWindow(this)) {
                setDrawableVisible(animatedStickerDrawable, false, false);
            }
        } else {
            same = false;
        }
        animatedStickerDrawable = drawable;
        if (drawable != null) {
            // the drawable may be shared with other views, so visibility goes through a multi callback
            Drawable.Callback callback = drawable.getCallback();
            if (callback instanceof VisibilityMultiCallback) {
                animatedDrawableCallback = (VisibilityMultiCallback) callback;
            } else {
                VisibilityMultiCallback multiCallback = animatedDrawableCallback = new VisibilityMultiCallback();
                if (callback != null && callback != this) {
                    multiCallback.addView(callback);
                }
            }
            animatedDrawableCallback.addView(this);
            drawable.setCallback(animatedDrawableCallback);
            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }
            if (!same || sManualVisibility) {
                setDrawableVisible(drawable, sManualVisibility ? getVisibility() == VISIBLE
                        : ViewCompat.isAttachedToWindow(this) && getWindowVisibility() == VISIBLE && isShown(), true);
            }
        } else {
            animatedDrawableCallback = null;
        }
    }

    public void setBgSelector(Drawable bgSelector) {
        this.bgSelector = bgSelector;
    }

    public void setBgSelectorPadding(Rect rect) {
        bgSelectorPadding.set(rect);
    }

    public void setBgSelectorVisible(boolean visible) {
        Drawable bgSelector = this.bgSelector;
        if (bgSelector != null) {
            bgSelector.setVisible(visible, false);
        }
    }

    public void setCellEditable(boolean cellEditable) {
        this.cellEditable = cellEditable;
    }

    public void setClipImageBounds(boolean clipImageBounds) {
        this.clipImageBounds = clipImageBounds;
    }

    /**
     * The cached clipped matrices depend on the outer margin, so they are reset only when it
     * changes; the values are copied into clipParams.
     */
    public void setClipParams(ClipParams params) {
        float outerMargin = params.getOuterMargin();
        ClipParams clipParams = this.clipParams;
        if (outerMargin != clipParams.getOuterMargin()) {
            cachedDisplayMatrix.reset();
            cachedInverseMatrix.reset();
        }
        clipParams.set(params);
        invalidate();
    }

    /**
     * Edit mode is on only if the list is non-empty and every clip is non-null and editable; for
     * example, [editable, not editable] leaves it off. The list itself is kept, not copied.
     */
    public void setClips(ArrayList<Clip> clips) {
        editClipsActive = false;
        this.clips = clips;
        if (clips != null) {
            // editing is active only while every clip is editable
            for (Clip clip : clips) {
                boolean editable = clip != null && clip.isEditable();
                editClipsActive = editable;
                if (!editable) {
                    break;
                }
            }
        }
    }

    /**
     * Keeps a copy, then, with zoom on and a known view size, animates the zoom so the crop rect
     * fills the view. The scale is the smaller ratio of view size to mapped rect, and the
     * translate puts the rect's center at 0.5. For example, (0.25,0.25,0.75,0.75) in a 1000x1000
     * layout maps to 500x500, giving scale 2 and translate -0.5. A null rect or an unknown size
     * resets the zoom.
     */
    public void setCropRectF(RectF rect) {
        cropRect = rect != null ? new RectF(rect) : null;
        if (supportZoom) {
            if (rect != null) {
                Point size = this.viewSize;
                if (size.x != 0 && size.y != 0) {
                    RectF mapped = scratchRect;
                    mapped.set(rect);
                    layoutMatrix.mapRect(mapped);
                    float scale = Math.min(size.x / mapped.width(), size.y / mapped.height());
                    animateZoomTo(scale, 0.5F - rect.centerX() * scale, 0.5F - rect.centerY() * scale);
                    return;
                }
            }
            resetZoom();
        }
    }

    public void setDrawBackground(boolean drawBackground) {
        if (drawBackground == this.drawBackground) {
            return;
        }
        this.drawBackground = drawBackground;
        invalidate();
    }

    /**
     * Redraws only when the change affects visible edit controls.
     */
    public void setEditCellsSupported(boolean editCellsSupported) {
        boolean wasSupported = this.editCellsSupported;
        this.editCellsSupported = editCellsSupported;
        if (hasClips() && editClipsActive && wasSupported != editCellsSupported) {
            invalidate();
        }
    }

    /**
     * Toggling enabled clears the touch state; disabling also drops focus.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled != isEnabled()) {
            resetTouchState();
            if (!enabled) {
                clearFocusedSticker();
            }
        }
        super.setEnabled(enabled);
    }

    /**
     * A change clears the touch state; turning focusing off also drops focus.
     */
    public void setFocusableStickers(boolean focusableStickers) {
        if (this.focusableStickers != focusableStickers) {
            this.focusableStickers = focusableStickers;
            resetTouchState();
            if (!focusableStickers) {
                clearFocusedSticker();
            }
        }
    }

    public void setForceImageDrawableSize(Size forcedImageSize) {
        this.forcedImageSize = forcedImageSize;
    }

    /**
     * null removes the frame at once. A name is loaded only when an image loader is set; otherwise
     * setImageLoader loads it later.
     */
    public void setFrame(String frameName) {
        this.frameName = frameName;
        if (frameName == null) {
            setCollageFrame(null);
        } else if (imageLoader != null) {
            updateCollageFrame();
        }
    }

    /**
     * Float.MIN_VALUE means unset and maps to a ratio of 0.5.
     */
    public void setFrameAdjustment(float frameAdjustment) {
        this.frameAdjustment = frameAdjustment;
        CollageFrame frame = collageFrame;
        if (frame != null) {
            frame.ratio = frameAdjustment == Float.MIN_VALUE ? 0.5F : frameAdjustment;
        }
    }

    public void setHighlightTopSticker(boolean highlightTopSticker) {
        this.highlightTopSticker = highlightTopSticker;
    }

    public void setImageAdjustment(float imageAdjustment) {
        this.imageAdjustment = imageAdjustment;
        Drawable drawable = this.imageDrawable;
        if (drawable instanceof Adjustable) {
            ((Adjustable) drawable).setValue(imageAdjustment);
        }
    }

    /**
     * Skips the update when the same bitmap is already shown.
     */
    public void setImageBitmap(Bitmap bitmap) {
        Drawable drawable = this.imageDrawable;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == bitmap) {
            return;
        }
        Resources resources = getContext().getResources();
        setImageDrawable(new BitmapDrawable(resources, bitmap));
    }

    /**
     * An Adjustable drawable gets the stored adjustment unless that is unset.
     */
    public void setImageDrawable(Drawable drawable) {
        if (drawable instanceof Adjustable) {
            float adjustment = imageAdjustment;
            if (adjustment != Float.MIN_VALUE) {
                ((Adjustable) drawable).setValue(adjustment);
            }
        }
        setImageDrawable(drawable, false);
    }

    /**
     * A pending image URI starts loading as soon as a loader arrives; the frame is refreshed and
     * every image sticker gets the loader.
     */
    public void setImageLoader(IAsyncImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        if (imageDrawable == null && imageLoader != null) {
            Uri uri = this.imageUri;
            if (uri != null) {
                loadingUri = uri;
                imageLoader.load(uri, null, new StickersImageViewLoadCallback(this));
            }
        }
        updateCollageFrame();
        Iterator<StickerDrawable> iterator = getStickers().descendingIterator();
        while (iterator.hasNext()) {
            StickerDrawable sticker = iterator.next();
            if (sticker instanceof ImageStickerDrawable) {
                sticker.setImageLoader(this.imageLoader);
            }
        }
    }

    @Deprecated
    public void setImageRotationDegree(float imageRotation) {
        if (this.imageRotation != imageRotation) {
            this.imageRotation = imageRotation;
            updateLayout();
        }
    }

    /**
     * null clears the image. A URI loads when it differs from the current one, or when it is the
     * current one with no drawable and is not already loading. Without a loader, the URI is only
     * stored for setImageLoader.
     */
    public void setImageUri(Uri imageUri) {
        if (imageUri == null) {
            if (this.imageUri != null) {
                this.imageUri = null;
                setImageDrawable(null);
            }
        } else if (!imageUri.equals(this.imageUri) || imageDrawable == null && !this.imageUri.equals(loadingUri)) {
            this.imageUri = imageUri;
            IAsyncImageLoader imageLoader = this.imageLoader;
            if (imageLoader != null) {
                loadingUri = imageUri;
                imageLoader.load(imageUri, null, new StickersImageViewLoadCallback(this));
            }
        }
    }

    /**
     * Paint mode takes effect only while a painter is set, as isPaintMode checks.
     */
    public void setIsPaintMode(boolean paintMode, StickersPainter painter) {
        this.paintMode = paintMode;
        this.painter = painter;
    }

    /**
     * Keeps minScale no larger than maxScale and clamps the zoom again; throws when the current
     * minScale is below 1.
     */
    public void setMaxScale(float maxScale) {
        if (this.maxScale != maxScale) {
            float minScale = this.minScale;
            if (minScale < 1.0F) {
                throw new IllegalArgumentException("Scale must not be less than SCALE_MIN");
            }
            this.maxScale = maxScale;
            if (minScale > maxScale) {
                this.minScale = maxScale;
            }
            constrainMatrix(0.5F, 0.5F);
        }
    }

    /**
     * Raises maxScale when needed and clamps the zoom again; throws when the previous minScale is
     * below 1.
     */
    public void setMinScale(float minScale) {
        float oldMinScale = this.minScale;
        if (oldMinScale != minScale) {
            if (oldMinScale < 1.0F) {
                throw new IllegalArgumentException("Min scale must not be less than SCALE_MIN");
            }
            this.minScale = minScale;
            if (minScale > maxScale) {
                maxScale = minScale;
            }
            constrainMatrix(0.5F, 0.5F);
        }
    }

    /**
     * The new listener is called right away, because the padding may already be set.
     */
    public void setOnImagePaddingChangeListener(OnImagePaddingChangeListener listener) {
        this.paddingListener = listener;
        if (imagePadding != null && listener != null) {
            listener.onPaddingChanged();
        }
    }

    /**
     * Long clicks go through the long-click gesture listener instead of View's own handling.
     */
    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        longClickListener.longClickListener = listener;
    }

    public void setOnStickerStateChangeListener(OnStickerStateChangeListener listener) {
        stickerStateListener = listener;
    }

    /**
     * Kept as well for the long-press forwarding in init.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        super.setOnTouchListener(listener);
        this.userTouchListener = listener;
    }

    public void setOnZoomChangeListener(OnZoomChangeListener listener) {
        zoomChangeListener = listener;
    }

    /**
     * Toggling zoom discards the current zoom and pan.
     */
    public void setSupportZoom(boolean supportZoom) {
        if (this.supportZoom != supportZoom) {
            this.supportZoom = supportZoom;
            userMatrix.reset();
            constrainMatrix(0.5F, 0.5F);
            OnZoomChangeListener listener = zoomChangeListener;
            if (listener != null) {
                getZoomScale();
                listener.onZoomChanged();
            }
        }
    }

    /**
     * With manual visibility, the drawables follow setVisibility.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (sManualVisibility) {
            setDrawablesVisible(visibility == VISIBLE);
        }
    }

    public final boolean hasClips() {
        ArrayList<Clip> clips = this.clips;
        return clips != null && !clips.isEmpty();
    }

    /**
     * Setup shared by all constructors: the detectors, the tap and gesture listeners and, once per
     * process, the visibility mode.
     */
    @TargetApi(11)
    public final void init(Context context) {
        this.context = context;
        setWillNotCacheDrawing(false);
        touchSlopRadius = ViewConfiguration.get(context).getScaledTouchSlop() / 3;
        scaleRotateDetector = new ScaleAndRotateGestureDetector(context, this);
        oneTouchDetector = new OneTouchScaleAndRotateGestureDetector(context, this);
        OnLongClickGestureListener listener = longClickListener = new OnLongClickGestureListener();
        longClickDetector = new OnLongClickGestureDetector(context, listener);
        // tapDetector reports double taps to the listener and confirms single taps; it is fed
        // every event that does not start on a corner button, before the other detectors.
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final boolean onDoubleTap(MotionEvent event) {
                StickersImageView view = StickersImageView.this;
                OnStickerStateChangeListener listener = view.stickerStateListener;
                if (listener != null) {
                    // doubleTapped keeps the following up from also acting as a tap.
                    view.doubleTapped = true;
                    listener.onDoubleTap(event);
                }
                return super.onDoubleTap(event);
            }

            @Override
            public final boolean onSingleTapConfirmed(MotionEvent event) {
                StickersImageView view = StickersImageView.this;
                // Within 1000 ms of a press taken by clip-edge editing, a single tap focuses a
                // clipped sticker whose clip is narrower or shorter than 0.2 units.
                if (view.focusableStickers && event.getDownTime() - view.lastTouchDownTime < 1000L) {
                    // small clipped stickers are focused by a single tap
                    StickerDrawable sticker = view.findStickerAt(event.getX(), event.getY());
                    if (sticker != null && sticker.isInteractive() && !sticker.isActive() && sticker.hasClip()
                            && (sticker.clip.getBounds().height() < 0.2F || sticker.clip.getBounds().width() < 0.2F)) {
                        view.setFocusedSticker(sticker, false);
                        view.invalidate();
                    }
                }
                OnStickerStateChangeListener listener = view.stickerStateListener;
                if (listener != null) {
                    listener.onSingleTap();
                }
                return false;
            }
        });
        // gestureDetector handles double taps on stickers, image flings and long presses; it is
        // not fed while a two-finger gesture runs.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final boolean onDoubleTap(MotionEvent event) {
                StickersImageView view = StickersImageView.this;
                if (view.stickerStateListener != null && view.isEnabled() && view.stickersInteractive
                        && view.findStickerAt(event.getX(), event.getY()) != null) {
                    view.stickerStateListener.onStickerDoubleTapped();
                    return true;
                }
                return false;
            }

            // Flings the image only with no focused sticker and not in paint mode. Positions are
            // scroll offsets in pixels: the start is minus the image's on-screen left (or top),
            // and the range runs from 0 to the overflow, which is 0 when the image fits. For
            // example, an image 2000 px wide in a 1000 px view, shifted to left -1000, starts at
            // 1000, the maximum, so a leftward fling has no room on x.
            @Override
            public final boolean onFling(MotionEvent event, MotionEvent event1, float velocityX, float velocityY) {
                StickersImageView view = StickersImageView.this;
                StickerDrawable sticker = view.focusedSticker;
                boolean flinging = false;
                if (sticker == null && !view.isPaintMode()) {
                    Fling fling = view.fling;
                    if (fling != null) {
                        Scroller scroller = fling.scroller;
                        if (scroller != null) {
                            scroller.forceFinished(true);
                        }
                        view.fling = null;
                    }
                    RectF rect = new RectF();
                    view.getDisplayMatrix(false).mapRect(rect, StickersImageView.UNIT_RECT);
                    float width = rect.width();
                    Point viewSize = view.viewSize;
                    int maxX = (int) (width - viewSize.x);
                    int startX;
                    if (maxX > 0) {
                        startX = (int) -rect.left;
                    } else {
                        startX = 0;
                        maxX = 0;
                    }
                    int maxY = (int) (rect.height() - viewSize.y);
                    int startY;
                    if (maxY > 0) {
                        startY = (int) -rect.top;
                    } else {
                        startY = 0;
                        maxY = 0;
                    }
                    // No fling when both axes are already at the end the finger moved toward. The
                    // velocity is negated because the scroll offset grows as the image moves the
                    // other way.
                    if ((velocityX < 0.0F ? startX >= maxX : startX <= 0)
                            && (velocityY < 0.0F ? startY >= maxY : startY <= 0)) {
                        flinging = false;
                    } else {
                        view.postOnAnimation(view.fling = view.new Fling(view.context, startX, startY, maxX, maxY,
                                (int) -velocityX, (int) -velocityY));
                        flinging = true;
                    }
                }
                return flinging;
            }

            // A long press over an unfocused sticker focuses it. With clips and no edge drag, the
            // focused sticker is also set to Transformed, and moveStickerToTouch runs with zero
            // movement on the down event, which can start the auto-shrink.
            @Override
            public final void onLongPress(MotionEvent event) {
                StickersImageView view = StickersImageView.this;
                view.boundsBeforeDrag.setEmpty();
                if (view.isEnabled() && view.stickersInteractive && event.getPointerCount() == 1 && !view.draggingImage) {
                    StickerDrawable focused = view.focusedSticker;
                    if (focused == null || !StickerState.Transformed.equals(focused.state)) {
                        PointF last = view.lastPoint;
                        StickerDrawable hit = view.findStickerAt(last.x, last.y);
                        if (hit != null && !hit.isActive()) {
                            view.setFocusedSticker(hit, false);
                            view.invalidate();
                        }
                        if (view.hasClips() && view.editCells.isEmpty()) {
                            StickerDrawable sticker = view.focusedSticker;
                            if (sticker != null) {
                                sticker.setStickerState(StickerState.Transformed);
                                view.moveStickerToTouch(0.0F, 0.0F, event,
                                        view.getDisplayMatrix(view.focusedSticker.hasClip()));
                            }
                        }
                    }
                }
                // forward the long press to the external touch listener as a down followed by a move
                if (view.userTouchListener != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // The copy is sent as the down, then turned into a move with one sample 2000
                    // ms later at the same place.
                    MotionEvent copy = MotionEvent.obtain(event);
                    view.userTouchListener.onTouch(view, copy);
                    copy.setAction(MotionEvent.ACTION_MOVE);
                    copy.addBatch(2000L + copy.getEventTime(), copy.getX(), copy.getY(), copy.getPressure(),
                            copy.getSize(), copy.getMetaState());
                    view.userTouchListener.onTouch(view, copy);
                }
            }
        });
        // Computed once per process: manual visibility before Nougat, or when the app targets an
        // SDK below 24, since onVisibilityAggregated exists only from API 24.
        if (!sStaticInitDone) {
            sManualVisibility = !UtilsCommon.hasNougat() || this.context.getApplicationInfo().targetSdkVersion < 24;
            sStaticInitDone = true;
        }
    }

    @Override
    public final boolean verifyDrawable(Drawable drawable) {
        return imageDrawable == drawable || animatedStickerDrawable == drawable || super.verifyDrawable(drawable);
    }

    public final boolean isPaintMode() {
        return paintMode && painter != null;
    }

    /**
     * A touch point exists when neither coordinate of lastPoint is negative.
     */
    public final boolean hasTouchPoint() {
        PointF last = lastPoint;
        return last.x >= 0.0F && last.y >= 0.0F;
    }

    /**
     * Builds a new frame only when the name differs from the current frame's name.
     */
    public final void updateCollageFrame() {
        String name = frameName;
        if (name != null && imageLoader != null) {
            CollageFrame frame = collageFrame;
            if (frame == null || !frame.name.equals(name)) {
                setCollageFrame(new CollageFrame(getContext(), frameName, imageLoader));
            }
        }
    }

    /**
     * Moves the focused sticker by the difference in image units and returns what moveBy reports.
     * Before that, with more than one clip, a clipped sticker, panning allowed, and once per press
     * (on the down or after 400 ms), the sticker is resized around the finger. A down always
     * triggers this; later it happens only when the finger is outside both the sticker and its
     * clip, with 0.05 passed as the clip's margin.
     */
    public final boolean moveStickerToTouch(float diffX, float diffY, MotionEvent event, Matrix matrix) {
        StickerDrawable sticker = focusedSticker;
        if (sticker != null && event != null) {
            float time = event.getEventTime() - event.getDownTime();
            if (hasClips() && clips.size() > 1 && sticker.hasClip() && event.getDownTime() != lastAutoScaleTime
                    && panAllowed && (event.getActionMasked() == MotionEvent.ACTION_DOWN || time > 400.0F)) {
                boolean shrink;
                if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                    shrink = !sticker.containsPoint(event.getX(), event.getY(), matrix);
                    if (shrink) {
                        float[] pts = {event.getX(), event.getY()};
                        getInverseMatrix(true).mapPoints(pts);
                        shrink = !sticker.clip.contains(pts[0], pts[1], 0.05F);
                    }
                } else {
                    shrink = true;
                }
                if (shrink) {
                    // animate the sticker into a smaller rect centered under the finger
                    lastAutoScaleTime = event.getDownTime();
                    PointF point = mapPointToImage(event.getX(), event.getY(), true);
                    // Resizes so the longer side becomes 0.5 units, centered on the finger; for
                    // example, a 0.6x0.4 rect gives scaleTarget 1.2 and ends at 0.5x0.333.
                    // editIcon is reused as the end rect.
                    float scaleTarget = Math.max(sticker.getRectCopy().width(), sticker.getRectCopy().height()) / 0.5F;
                    RectF end = sticker.editIcon;
                    RectF rect = sticker.rect;
                    end.set(rect);
                    end.offset(point.x - end.centerX(), point.y - end.centerY());
                    end.inset((end.width() - end.width() / scaleTarget) * 0.5F,
                            (end.height() - end.height() / scaleTarget) * 0.5F);
                    float left = rect.left;
                    float top = rect.top;
                    float right = rect.right;
                    float bottom = rect.bottom;
                    float endLeft = end.left;
                    float endTop = end.top;
                    float endRight = end.right;
                    float endBottom = end.bottom;
                    ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("l",
                            left, endLeft), PropertyValuesHolder.ofFloat("t", top, endTop),
                            PropertyValuesHolder.ofFloat("r", right, endRight),
                            PropertyValuesHolder.ofFloat("b", bottom, endBottom));
                    // Animates l, t, r and b over 150 ms; the listeners apply the values to the
                    // sticker.
                    animator.addUpdateListener(new StickerRectUpdateListener(sticker));
                    animator.addListener(new StickerRectAnimationListener(sticker, endLeft, endTop, endRight, endBottom));
                    animator.setDuration(150L);
                    runAnimator(animator);
                    invalidate();
                }
            }
            return sticker.moveBy(diffX, diffY, event, matrix);
        }
        return false;
    }

    /**
     * Switches the image. The old drawable and its matrices are kept for the reveal; the old
     * drawable is detached and, unless reused or under manual visibility, hidden while attached.
     * The new one takes the view state and this view as its callback. The size comes from
     * forcedImageSize, then non-empty bounds, then the intrinsic size, or -1 without a drawable.
     * updateLayout rebuilds the matrices, and requestLayout remeasures because onMeasure reads
     * that size. force redoes all of this for the same drawable.
     */
    public void setImageDrawable(Drawable drawable, boolean force) {
        Drawable current = this.imageDrawable;
        if (current != drawable || force) {
            oldImageDrawable = current;
            oldBaseMatrix = new Matrix(baseMatrix);
            oldDisplayMatrix = new Matrix(getDisplayMatrix(false));
            Drawable old = this.imageDrawable;
            boolean same;
            if (old != null) {
                same = old == drawable;
                old.setCallback(null);
                unscheduleDrawable(this.imageDrawable);
                if (!sManualVisibility && !same && ViewCompat.isAttachedToWindow(this)) {
                    setDrawableVisible(this.imageDrawable, false, false);
                }
            } else {
                same = false;
            }
            this.imageDrawable = drawable;
            if (drawable != null) {
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                drawable.setCallback(this);
                if (!same || sManualVisibility) {
                    setDrawableVisible(drawable, sManualVisibility ? getVisibility() == VISIBLE
                            : ViewCompat.isAttachedToWindow(this) && getWindowVisibility() == VISIBLE && isShown(), true);
                }
            }
            Size forcedSize = this.forcedImageSize;
            int width;
            int height;
            if (forcedSize != null) {
                width = forcedSize.getWidth();
                height = this.forcedImageSize.getHeight();
            } else if (drawable == null) {
                width = -1;
                height = -1;
            } else if (!drawable.getBounds().isEmpty() && drawable.getBounds().width() > 0
                    && drawable.getBounds().height() > 0) {
                width = drawable.getBounds().width();
                height = drawable.getBounds().height();
            } else {
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();
            }
            imageWidth = width;
            imageHeight = height;
            updateLayout();
            requestLayout();
            invalidate();
            // The reveal also starts when there was no old drawable; onDraw then simply draws the
            // new image.
            if (animateImageChanging) {
                imageAnimator.start();
            }
        }
    }

    /**
     * Same setup as the single-argument constructor, with attributes.
     */
    public StickersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frameAnimator.setDuration(300L);
        frameAnimator.setInterpolator(new DecelerateInterpolator());
        frameAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animator) {
                StickersImageView.this.invalidate();
            }
        });
        frameAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public final void onAnimationEnd(Animator animator) {
                StickersImageView.this.previousCollageFrame = null;
            }
        });
        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        clipPath = new Path();
        imageAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        imageAnimator.setDuration(300L);
        imageAnimator.setInterpolator(interpolator);
        imageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animator) {
                StickersImageView.this.invalidate();
            }
        });
        imageAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public final void onAnimationEnd(Animator animator) {
                StickersImageView view = StickersImageView.this;
                view.oldImageDrawable = null;
                view.oldDisplayMatrix = null;
                view.oldBaseMatrix = null;
            }
        });
        clipParams = new ClipParams();
        new RectF();
        editClipsActive = false;
        editCellsSupported = true;
        clipControls = new EditClipControls(getResources());
        clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        selectedClips = new ArrayList<>();
        lastAutoScaleTime = 0L;
        boundsBeforeDrag = new RectF();
        pressDownTime = 0L;
        editCells = new ArrayList<>();
        editOffset = new PointF();
        activeEditCell = null;
        init(context);
    }

    /**
     * Same setup as the single-argument constructor, with attributes and a default style.
     */
    public StickersImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        frameAnimator.setDuration(300L);
        frameAnimator.setInterpolator(new DecelerateInterpolator());
        frameAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animator) {
                StickersImageView.this.invalidate();
            }
        });
        frameAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public final void onAnimationEnd(Animator animator) {
                StickersImageView.this.previousCollageFrame = null;
            }
        });
        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        clipPath = new Path();
        imageAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        imageAnimator.setDuration(300L);
        imageAnimator.setInterpolator(interpolator);
        imageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animator) {
                StickersImageView.this.invalidate();
            }
        });
        imageAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public final void onAnimationEnd(Animator animator) {
                StickersImageView view = StickersImageView.this;
                view.oldImageDrawable = null;
                view.oldDisplayMatrix = null;
                view.oldBaseMatrix = null;
            }
        });
        clipParams = new ClipParams();
        new RectF();
        editClipsActive = false;
        editCellsSupported = true;
        clipControls = new EditClipControls(getResources());
        clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        selectedClips = new ArrayList<>();
        lastAutoScaleTime = 0L;
        boundsBeforeDrag = new RectF();
        pressDownTime = 0L;
        editCells = new ArrayList<>();
        editOffset = new PointF();
        activeEditCell = null;
        init(context);
    }

    /** Drag handles placed on the inner edges of clips */
    public static class EditClipControls {
        /**
         * controls is rebuilt by rebuildControls and read by onDraw and stickerSelectionOnTouch;
         * point is a scratch pair for the grabbed position.
         */
        public final ArrayList<Control> controls = new ArrayList<>();
        public final float[] point = new float[2];
        public final Drawable moveDrawable;
        public final Drawable pressedDrawable;

        public EditClipControls(Resources resources) {
            moveDrawable = resources.getDrawable(R.drawable.stckr_move_control_rotated);
            pressedDrawable = resources.getDrawable(R.drawable.stckr_move_control_pressed_rotated);
        }

        /**
         * Creates one control at the midpoint of every inner edge of every clip (edges at 0 or 1
         * get none), stretches each control along its whole shared line the same way
         * stickerSelectionOnTouch grows its edge, and drops duplicates by gravity and position.
         * For example, with clips (0,0,0.5,0.5), (0,0.5,0.5,1) and (0.5,0,1,1), both left clips'
         * right-edge controls grow to (0.5,0,0.5,1) and only one survives; the right clip's
         * left-edge control has a different gravity and stays.
         */
        public static void rebuildControls(EditClipControls controls, ArrayList<Clip> clips) {
            ArrayList<Control> list = controls.controls;
            list.clear();
            for (Clip clip : clips) {
                RectF bounds = clip.getBounds();
                Drawable move = controls.moveDrawable;
                Drawable pressed = controls.pressedDrawable;
                float left = bounds.left;
                if (left > 0.0F) {
                    list.add(new Control(3, left, bounds.centerY(), move, pressed));
                }
                float right = bounds.right;
                if (right < 1.0F) {
                    list.add(new Control(5, right, bounds.centerY(), move, pressed));
                }
                if (bounds.top > 0.0F) {
                    list.add(new Control(48, bounds.centerX(), bounds.top, move, pressed));
                }
                if (bounds.bottom < 1.0F) {
                    list.add(new Control(80, bounds.centerX(), bounds.bottom, move, pressed));
                }
            }
            // stretch every control along the whole shared edge
            for (Control control : list) {
                float minX = control.position.centerX() - 0.04F;
                RectF cell = control.position;
                float maxX = cell.centerX() + 0.04F;
                float minY = cell.centerY() - 0.04F;
                float maxY = cell.centerY() + 0.04F;
                int orientation = 0;
                // The scan restarts from the first clip after each growth, and it ends because the
                // span only grows, within the unit square.
                for (int index = 0; index < clips.size(); index++) {
                    RectF bounds = clips.get(index).getBounds();
                    int edge;
                    if (bounds.left != 0.0F && bounds.left > minX && bounds.left < maxX && orientation != 128
                            && StickersImageView.exceedsThreshold(cell.bottom, bounds.top)
                            && StickersImageView.exceedsThreshold(bounds.bottom, cell.top)) {
                        edge = 3;
                    } else if (bounds.right != 1.0F && bounds.right > minX && bounds.right < maxX && orientation != 128
                            && StickersImageView.exceedsThreshold(cell.bottom, bounds.top)
                            && StickersImageView.exceedsThreshold(bounds.bottom, cell.top)) {
                        edge = 5;
                    } else if (bounds.top != 0.0F && bounds.top > minY && bounds.top < maxY && orientation != 8
                            && StickersImageView.exceedsThreshold(cell.right, bounds.left)
                            && StickersImageView.exceedsThreshold(bounds.right, cell.left)) {
                        edge = 48;
                    } else if (bounds.bottom != 1.0F && bounds.bottom > minY && bounds.bottom < maxY && orientation != 8
                            && StickersImageView.exceedsThreshold(cell.right, bounds.left)
                            && StickersImageView.exceedsThreshold(bounds.right, cell.left)) {
                        edge = 80;
                    } else {
                        continue;
                    }
                    if (orientation == 0) {
                        if (edge != 3 && edge != 5) {
                            orientation = 128;
                        } else {
                            orientation = 8;
                        }
                    }
                    if (orientation == 8) {
                        if (!(bounds.top < cell.top) && !(bounds.bottom > cell.bottom)) {
                            continue;
                        }
                        cell.top = Math.min(cell.top, bounds.top);
                        cell.bottom = Math.max(cell.bottom, bounds.bottom);
                    } else {
                        if (!(bounds.left < cell.left) && !(bounds.right > cell.right)) {
                            continue;
                        }
                        cell.left = Math.min(cell.left, bounds.left);
                        cell.right = Math.max(cell.right, bounds.right);
                    }
                    index = -1;
                }
            }
            // drop duplicates
            AbstractCollection<Control> unique = new HashSet<>();
            // The HashSet uses Control.equals and hashCode, so the list order is not kept.
            unique.addAll(list);
            list.clear();
            list.addAll(unique);
        }

        /**
         * One handle. gravity selects the edge (3 left, 5 right, 48 top, 80 bottom, as the code
         * uses it), and position is its location in image units: a point until rebuildControls
         * stretches it along the edge.
         */
        public static class Control {
            public final RectF position = new RectF();
            /**
             * Reused rect: onDraw first fills it with a unit square for the pressed test, then
             * computeRect writes the view-pixel rect into it.
             */
            public final RectF touchRect = new RectF();
            public final int gravity;
            public final Drawable drawable;
            public final Drawable pressedDrawable;

            public Control(int gravity, float x, float y, Drawable drawable, Drawable pressedDrawable) {
                this.gravity = gravity;
                position.set(x, y, x, y);
                this.drawable = drawable;
                this.pressedDrawable = pressedDrawable;
            }

            /**
             * Sets the level on the shared drawable by edge orientation before returning it, so
             * every control using that drawable calls this before drawing.
             */
            public final Drawable getDrawable(boolean pressed) {
                Drawable result;
                if (pressed) {
                    result = this.pressedDrawable;
                } else {
                    result = drawable;
                }
                int gravity = this.gravity;
                result.setLevel(gravity != 3 && gravity != 5 ? 2500 : 1);
                return result;
            }

            /** Computes the control rect in view coordinates, shifted inside the clip by the margin */
            public final void computeRect(Matrix matrix, RectF out, boolean pressed, boolean useDrawableSize,
                                          ClipParams params) {
                // Offset: a square of margin x 0.038 units is mapped to pixels; for example,
                // margin 1 at 1000 px per unit gives 38 px. The rect is centered on the mapped
                // position. Across the edge it has the drawable's size; along the edge it has the
                // drawable's size, or, when useDrawableSize is false, the mapped edge length. Left
                // edges shift right, right edges left, top edges down and bottom edges up by the
                // offset. out may be touchRect itself, since every value read from it is taken
                // before out is written.
                RectF rect = this.touchRect;
                float marginWidth = params.getMargin() * 0.038F;
                float marginHeight = params.getMargin() * 0.038F;
                float dy = 0.0F;
                rect.set(0.0F, 0.0F, marginWidth, marginHeight);
                matrix.mapRect(rect);
                float dx = rect.width();
                float vSize = rect.height();
                rect.set(position);
                matrix.mapRect(rect);
                float centerX = rect.centerX();
                float centerY = rect.centerY();
                int gravity = this.gravity;
                boolean sideways = gravity == 3 || gravity == 5;
                float halfWidth = (!useDrawableSize && !sideways ? rect.width()
                        : getDrawable(pressed).getIntrinsicWidth()) / 2.0F;
                float halfHeight = (!useDrawableSize && sideways ? rect.height()
                        : getDrawable(pressed).getIntrinsicHeight()) / 2.0F;
                out.set(-halfWidth, -halfHeight, halfWidth, halfHeight);
                out.offset(centerX, centerY);
                if (gravity != 3) {
                    if (gravity == 5) {
                        dx = -dx;
                    } else {
                        dx = 0.0F;
                    }
                }
                if (gravity == 48) {
                    dy = vSize;
                } else if (gravity == 80) {
                    dy = -vSize;
                }
                out.offset(dx, dy);
            }

            /**
             * Equal when gravity and position match; together with hashCode this drives the
             * duplicate removal.
             */
            @Override
            public final boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof Control)) {
                    return false;
                }
                Control control = (Control) o;
                if (this.gravity != control.gravity) {
                    return false;
                }
                RectF position = this.position;
                RectF otherPosition = control.position;
                return position != null ? Utils.rectsEqual(position, otherPosition) : otherPosition == null;
            }

            @Override
            public final int hashCode() {
                int result = gravity * 31;
                RectF position = this.position;
                return result + (position != null ? position.hashCode() : 0);
            }
        }
    }

    /** An edge of a clip being dragged together with its image sticker */
    public static class EditCell {
        /**
         * The minimum clip size is 0.09 units, or 100 divided by DisplayDimension.screenSize when
         * that is larger.
         */
        public final float minSize = Math.max(0.09F, 100.0F / DisplayDimension.screenSize);
        public final StickerDrawable sticker;
        public final RectF rect;
        public final int gravity;

        public EditCell(StickerDrawable sticker, RectF rect, int gravity) {
            this.sticker = sticker;
            this.rect = rect;
            this.gravity = gravity;
        }

        /**
         * Sets the edge named by gravity (x for 3 and 5, y for 48 and 80). Then, for a
         * clip-editable sticker, it edits the clip to the rect, shifts the sticker rect by the
         * distance the clip center moved so the image follows, and re-attaches the clip.
         */
        public final void moveEdge(float x, float y) {
            RectF rect = this.rect;
            int gravity = this.gravity;
            if (gravity == 3) {
                rect.left = x;
            } else if (gravity == 5) {
                rect.right = x;
            } else if (gravity == 48) {
                rect.top = y;
            } else if (gravity == 80) {
                rect.bottom = y;
            }
            StickerDrawable sticker = this.sticker;
            if (sticker.isClipEditable()) {
                float centerX = sticker.clip.getBounds().centerX();
                float centerY = sticker.clip.getBounds().centerY();
                sticker.clip.edit(rect);
                float deltaX = sticker.clip.getBounds().centerX() - centerX;
                float deltaY = sticker.clip.getBounds().centerY() - centerY;
                if (deltaX != 0.0F || deltaY != 0.0F) {
                    sticker.rect.offset(deltaX, deltaY);
                    sticker.markDirty(7);
                }
                sticker.attachClip(sticker.clip);
            }
        }
    }

    /**
     * Holds the external long-click listener set through setOnLongClickListener. A long press that
     * listener handles ends this view's touch, and the rest of that press is swallowed.
     */
    public class OnLongClickGestureListener extends GestureDetector.SimpleOnGestureListener {
        public View.OnLongClickListener longClickListener;
        public boolean longPressHandled = false;

        @Override
        public final void onLongPress(MotionEvent event) {
            View.OnLongClickListener listener = this.longClickListener;
            if (listener != null) {
                StickersImageView view = StickersImageView.this;
                if (longPressHandled = listener.onLongClick(view)) {
                    view.resetTouchState();
                }
            }
        }
    }

    /**
     * Feeds long presses to a GestureDetectorCompat. After a cancel, it ignores events until the
     * next down.
     */
    public static class OnLongClickGestureDetector {
        public boolean cancelled = false;
        public final GestureDetectorCompat gestureDetector;
        public final OnLongClickGestureListener listener;

        public OnLongClickGestureDetector(Context context, OnLongClickGestureListener listener) {
            gestureDetector = new GestureDetectorCompat(context, listener);
            this.listener = listener;
        }

        /** Feeds a cancel event once, so a pending long press is dropped */
        public final void dispatchCancel(MotionEvent event) {
            // The cancel event copies every pointer, time and flag of event and is recycled after
            // use; cancelled blocks further cancels for the rest of the press.
            if (cancelled) {
                return;
            }
            cancelled = true;
            int pointerCount = event.getPointerCount();
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointerCount];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointerCount];
            for (int index = 0; index < pointerCount; index++) {
                event.getPointerProperties(index, properties[index] = new MotionEvent.PointerProperties());
                event.getPointerCoords(index, coords[index] = new MotionEvent.PointerCoords());
            }
            MotionEvent cancel = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_CANCEL,
                    pointerCount, properties, coords, event.getMetaState(), event.getButtonState(),
                    event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(),
                    event.getSource(), event.getFlags());
            try {
                handleTouch(cancel);
            } finally {
                cancel.recycle();
            }
        }

        /**
         * Returns true, consuming the event, for as long as a handled long press lasts, and clears
         * that state on up, cancel or outside.
         */
        public final boolean handleTouch(MotionEvent event) {
            OnLongClickGestureListener listener = this.listener;
            if (listener.longPressHandled) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                        || action == MotionEvent.ACTION_OUTSIDE) {
                    listener.longPressHandled = false;
                }
                return true;
            }
            boolean cancelled = this.cancelled;
            GestureDetectorCompat detector = this.gestureDetector;
            if (!cancelled) {
                detector.onTouchEvent(event);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.cancelled = false;
                detector.onTouchEvent(event);
            }
            return false;
        }
    }

    public interface OnImagePaddingChangeListener {
        void onPaddingChanged();
    }

    public interface OnZoomChangeListener {
        void onZoomChanged();
    }

    /**
     * Callbacks fired from touch handling and focus changes; setFocusedSticker and unfocusSticker
     * fix the order of the focus events.
     */
    public interface OnStickerStateChangeListener {
        void onStickerFocused(StickerDrawable sticker, boolean fromTap);

        void onEmptyAreaTapped();

        void onFocusCleared();

        void onStickerDoubleTapped();

        void onStickerUnfocused(StickerDrawable sticker, boolean isTapped);

        void onStickerTapped(StickerDrawable sticker);

        void onTouchEnded();

        void onSingleTap();

        void onStickerEditRequested(StickerDrawable sticker);

        void onDoubleTap(MotionEvent event);
    }

    /**
     * Scroller-driven image fling in pixel scroll offsets; each step converts the change to image
     * units and pans userMatrix.
     */
    public class Fling implements Runnable {
        public int lastX = 0;
        public int lastY = 0;
        public Scroller scroller;

        public Fling(Context context, int startX, int startY, int maxX, int maxY, int velocityX, int velocityY) {
            (scroller = new Scroller(context)).fling(startX, startY, velocityX, velocityY, 0, maxX, 0, maxY);
            // lastX and lastY hold the previous scroll position between steps.
            this.lastX = startX;
            this.lastY = startY;
        }

        /**
         * Runs on each animation frame and reposts itself until the scroller finishes. The old and
         * new scroll positions are mapped to image units, and the image moves by old minus new,
         * since a larger offset means the image has moved toward negative coordinates.
         * constrainMatrix clamps each step.
         */
        @Override
        public final void run() {
            if (scroller.isFinished()) {
                scroller = null;
                return;
            }
            if (scroller.computeScrollOffset()) {
                float[] pts = {lastX, lastY, lastX = scroller.getCurrX(), lastY = scroller.getCurrY()};
                StickersImageView view = StickersImageView.this;
                view.getInverseMatrix(false).mapPoints(pts);
                float diffX = pts[0] - pts[2];
                float diffY = pts[1] - pts[3];
                view.userMatrix.preTranslate(diffX, diffY);
                view.constrainMatrix(0.5F, 0.5F);
                view.invalidate();
                view.postOnAnimation(this);
            }
        }
    }
}
