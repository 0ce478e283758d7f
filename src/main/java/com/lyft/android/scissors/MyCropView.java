/*
 * An image view for cropping. It loads a picture by uri through Glide with the current rotation
 * and flip already applied, and draws it through an image matrix that MyTouchManager computes. It
 * darkens everything outside a centered viewport and forwards every touch to the manager for
 * panning and pinching. Rotation, flip and uri are kept across view recreation through the
 * generated state saver. writeCropState turns the current transform back into a crop rectangle in
 * image coordinates.
 */
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.evernote.android.state.State;
import com.evernote.android.state.StateSaver;
import com.informe.barbify.R;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.utils.Utils.FlipAndRotateTransformation;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

public class MyCropView extends AppCompatImageView {

    public final Paint overlayPaint = new Paint();
    /**
     * Reset and refilled on every updateImageMatrix call before it is installed as the image
     * matrix.
     */
    public final Matrix matrix = new Matrix();

    public MyTouchManager touchManager;
    /**
     * Rotation in degrees, applied when the image is loaded; rotate advances it by 90, wrapping
     * 270 back to 0.
     */
    @State
    int angle;
    /**
     * Bit flags: bit 2 mirrors along x and bit 1 along y, as writeCropState's preScale shows.
     */
    @State
    int flip;
    @State
    Uri uri;

    public MyCropView(Context context) {
        super(context);
        init(context, null);
    }

    public MyCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs) {
        // The matrix set in updateImageMatrix only takes effect with the MATRIX scale type.
        setScaleType(ImageView.ScaleType.MATRIX); // draw with full control
        CropViewConfig config = CropViewConfig.a(context, attrs);
        touchManager = new MyTouchManager(config);
        int overlayColor = getResources().getColor(R.color.photoChooserOverlayColor);
        overlayPaint.setColor(overlayColor);
    }

    public RequestListener<Bitmap> requestListener;

    public void setRequestListener(RequestListener<Bitmap> requestListener) {
        this.requestListener = requestListener;
    }

    public final void loadImage(boolean noCache) {
        // With no uri nothing is requested, and the current drawable stays in place.
        if (UtilsCommon.isEmpty(uri)) {
            return;
        }

        Context context = getContext();
        RequestManager glide = Glide.with(context);
        RequestBuilder loadRequest = glide.asBitmap().load(uri);

        // The transformation builds rotation and flip into the loaded bitmap, so the touch manager
        // only ever sees an image that is already oriented.
        loadRequest = (RequestBuilder) GlideUtils.applyDefaultOptions(context, loadRequest)
                .transform(new FlipAndRotateTransformation(angle, flip));
        loadRequest = loadRequest.addListener(requestListener);

        if (noCache) {
            // additionally load the image fresh, bypassing the caches
            RequestBuilder freshLoadRequest = glide.asBitmap().load(uri);

            freshLoadRequest = ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) freshLoadRequest
                    .format(UtilsCommon.getGlideOption(context)))
                    .skipMemoryCache(true))
                    .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .sizeMultiplier(1f))
                    .addListener(requestListener);

            // Attaching the fresh request as the thumbnail makes both requests run, and both
            // report to the same listener.
            loadRequest.thumbnail(freshLoadRequest);
        }

        // Once the bitmap is set on this view, setImageDrawable recomputes the viewport and
        // applies the stored scale and position.
        loadRequest.into(this);
    }

    public void setImage(CropNRotateModel model, boolean noCache) {
        // The cached copy is used when there is one; otherwise the source uri is used.
        uri = UtilsCommon.isEmpty(model.uriPair.cache) ? model.uriPair.source.getUri() : model.uriPair.cache;
        // Without saved crop data, the current angle, flip, ratio, scale and position are kept.
        if (model.cropNRotate != null) {
            angle = model.cropNRotate.rotateDegrees;
            flip = model.cropNRotate.flip;

            setViewportRatio(model.cropNRotate.aspect);

            // These three values are applied only later, in setImageDrawable, once the loaded
            // bitmap arrives.
            savedPosition = model.cropNRotate.pointF;
            scale = model.cropNRotate.scale;
            minimumScale = model.cropNRotate.minimumScale;
        }
        loadImage(noCache);
    }

    @Override
    public void setImageURI(Uri uri) {
        this.uri = uri;
        // A new uri starts unrotated and unflipped, but the stored scale and savedPosition are
        // left unchanged.
        this.angle = 0;
        this.flip = 0;
        loadImage(false);
    }

    @Override
    public void setImageResource(int resId) {
        // The resource is decoded on the calling thread and shown directly, so uri, angle and flip
        // are not updated.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), resId);
        setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The viewport must be recomputed from the new intrinsic size first, because minScale and
        // the offsets depend on it. Only then are the stored scale and position applied.
        updateViewport();
        // When savedPosition is null, applyManualScale restores the last manual point, or the view
        // centre if there is none.
        touchManager.applyManualScale(scale, savedPosition);
        updateImageMatrix();
        invalidate();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateViewport();
        updateImageMatrix();
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(StateSaver.restoreInstanceState(this, state));
        // Only uri, angle and flip are restored, so the image is reloaded to rebuild the drawable.
        loadImage(false);
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        return StateSaver.saveInstanceState(this, super.onSaveInstanceState());
    }

    @Override
    public final boolean canScrollHorizontally(int direction) {
        return true;
    }

    @Override
    public final boolean canScrollVertically(int direction) {
        return true;
    }

    public float getImageRatio() {
        Drawable drawable = getDrawable();

        if (drawable == null) {
            return 0.0F;
        }

        // For example, a 1200x800 drawable gives 1.5. With no drawable the result is 0, which
        // callers treat as following the image.
        return (float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
    }

    public int getViewportWidth() {
        return touchManager.viewportWidth;
    }

    public int getViewportHeight() {
        return touchManager.viewportHeight;
    }

    public float getViewportRatio() {
        return touchManager.viewportRatio;
    }

    public void setViewportRatio(float ratio) {
        // A ratio of 0 means "use the image's own ratio". If there is no drawable yet, it stays 0,
        // and update later falls back to the image's ratio anyway.
        if (Float.compare(ratio, 0.0F) == 0) {
            ratio = getImageRatio();
        }
        touchManager.viewportRatio = ratio;
        CropViewConfig config = touchManager.config;
        // Negative ratios are stored in the config as 0. update copies config.a back into
        // touchManager.viewportRatio, so the raw value only lasts until the next update.
        config.a = ratio <= 0 ? 0 : ratio;
        updateViewport();
        updateImageMatrix();
        invalidate();
    }

    public void setViewportRatio(float ratio, float extraBottomSpace) {
        // Runs the same steps as the single-argument overload.
        if (Float.compare(ratio, 0.0F) == 0) {
            ratio = getImageRatio();
        }
        touchManager.viewportRatio = ratio;
        CropViewConfig config = touchManager.config;
        config.a = ratio <= 0 ? 0 : ratio;
        updateViewport();
        updateImageMatrix();
        invalidate();
    }

    public final void updateViewport() {
        Drawable drawable = getDrawable();
        boolean noDrawable = drawable == null;

        int iwidth =  noDrawable ? 0 : drawable.getIntrinsicWidth();
        int iheight = noDrawable ? 0 : drawable.getIntrinsicHeight();

        // With no drawable, both sizes are 0, and update stops after sizing the viewport, leaving
        // scale and position unchanged.
        touchManager.update(getWidth(), getHeight(),iwidth, iheight);
    }

    public final void updateImageMatrix() {
        if (touchManager == null || getDrawable() == null) {
            return; // not initialized yet
        }
        Matrix matrix = this.matrix;
        // The reset is needed because applyTransform only post-concatenates onto the matrix it is
        // given.
        matrix.reset();
        touchManager.applyTransform(matrix);
        setImageMatrix(matrix);
    }

    public final void reset() {
        // Clearing savedPosition makes this call, and later setImageDrawable calls, take
        // applyManualScale's null-point path.
        savedPosition = null;
        scale = -1f;
        updateViewport();
        touchManager.applyManualScale(scale, savedPosition);
        updateImageMatrix();
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) return; // nothing to draw

        int vw = touchManager.viewportWidth;
        int vh = touchManager.viewportHeight;
        // The viewport is centered. For example, a 1080x1920 view with a 1040x1040 viewport gives
        // left 20 and top 440.
        float left = (getWidth() - vw) / 2.0F;
        float top = (getHeight() - vh) / 2.0F;
        // darken everything outside the viewport
        canvas.drawRect(0, top, left, getHeight() - top, overlayPaint);
        canvas.drawRect(0, 0, getWidth(), top, overlayPaint);
        canvas.drawRect(getWidth() - left, top, getWidth(), getHeight() - top, overlayPaint);
        canvas.drawRect(0, getHeight() - top, getWidth(), getHeight(), overlayPaint);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // The superclass result is ignored and true is returned, so this view consumes every event
        // it receives. The matrix is refreshed after each one.
        super.dispatchTouchEvent(event);
        MyTouchManager touchManager = this.touchManager;

        touchManager.handleTouchEvent(event);
        updateImageMatrix();
        invalidate();
        return true;
    }

    public final void rotate() {
        angle = (angle + 90) % 360;
        // Reorienting reloads the image. Zoom falls back to minimumScale, and the manual point is
        // cleared to -1,-1, so restorePosition recentres on the next layout.
        setFutureManualScaleAndPosition(scale = minimumScale, null);
        loadImage(false);
    }

    public final void flipHorizontal(){
        // Once the image is rotated by 90 or 270 degrees, a screen-horizontal flip acts on the
        // other image axis. For example, at angle 90 this toggles bit 1 instead of bit 2.
        flip ^= (angle % 180 == 0 ? 2 : 1);
        setFutureManualScaleAndPosition(scale = minimumScale, null);
        loadImage(false);
    }

    public final void flipVertical() {
        flip ^= (angle % 180 == 0 ? 1 : 2);
        setFutureManualScaleAndPosition(scale = minimumScale, null);
        loadImage(false);
    }

    /**
     * scale, minimumScale and savedPosition carry values from setImage or reset until
     * setImageDrawable hands them to the touch manager. minimumScale is also the zoom that rotate
     * and flip fall back to.
     */
    public float scale;
    public float minimumScale;
    public PointF savedPosition;


    public void setFutureManualScaleAndPosition(float futureScale, PointF futurePor) {
        // At the next update, updateScale uses this value unless it is below minScale.
        touchManager.lastManualScale = futureScale;
        PointF lastPoint = touchManager.lastManualPoint;
        // The point -1,-1 is the "no saved point" marker that restorePosition and writeCropState
        // check for.
        if(futurePor == null) lastPoint.set(-1f,-1f);
        else lastPoint.set(futurePor);
    }
    public final void writeCropState(CropNRotateBase cropNRotate) {
        cropNRotate.rotateDegrees = angle;
        cropNRotate.flip = flip;
        cropNRotate.aspect = getViewportRatio();
        Drawable drawable = getDrawable();

        // Without a drawable, only orientation and aspect are written, and the crop fields keep
        // whatever the object already held.
        if (drawable == null) return;

        MyTouchManager touchManager = this.touchManager;
        TouchPoint position = touchManager.position;

        cropNRotate.pointF = new PointF(position.a,position.b);
        cropNRotate.minimumScale = minimumScale;
        cropNRotate.lastManualScale = touchManager.lastManualScale;

        {
            PointF points = touchManager.lastManualPoint;
            // The -1 marker becomes null in the model.
            if(points.x == -1f || points.y == -1f)points = null;
            cropNRotate.lastManualPoint = points;
        }

        cropNRotate.scale = touchManager.scale;


        int viewportWidth = getViewportWidth();
        int viewportHeight = getViewportHeight();

        // Builds the mapping from the unit square to view pixels. It mirrors and rotates about the
        // square's centre, scales to intrinsic pixels, then applies the touch manager's centring,
        // zoom and pan.
        Matrix matrix = new Matrix();
        matrix.preScale(
                (flip & 2) == 0 ? 1 : -1,
                (flip & 1) == 0 ? 1 : -1 , .5f, .5f);

        matrix.postRotate(angle, .5f, .5f);
        matrix.postScale(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        touchManager.applyTransform(matrix);

        // move the origin to the viewport's top-left corner
        matrix.postTranslate((viewportWidth - getWidth()) / 2, (viewportHeight - getHeight()) / 2);
        // After inversion, viewport pixels map back into the unit square. The crop comes out as
        // fractions of the image before flip and rotation, for example 0..1 when the viewport
        // exactly covers the image.
        matrix.invert(matrix);

        RectF crop = new RectF(0, 0, viewportWidth, viewportHeight);
        // mapRect stores the bounding box of the mapped corners, so the result is always
        // axis-aligned.
        matrix.mapRect(crop);
        cropNRotate.cropRect = crop;
    }
}
