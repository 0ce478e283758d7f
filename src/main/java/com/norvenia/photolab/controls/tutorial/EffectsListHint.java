/*
 * Builds a tutorial hint for one template. It shows a dialog frame with the template's original
 * and result images side by side just above a target view, and an enlarged thumbnail laid over the
 * target. The thumbnail starts at the target's size and grows to full size once it loads. The
 * constructor does all the sizing: it measures the inflated layout at display width, fits the
 * image row into both the width and the height above the target, then sizes the frames and starts
 * the loads. The dialog frame's final margins wait for a one-shot global layout pass, because they
 * need the frame's laid-out height.
 */
package com.norvenia.photolab.controls.tutorial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.util.Executors;
import com.informe.barbify.R;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.gif.GifDrawable;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.UtilsCommon;

@SuppressLint("ViewConstructor")
public class EffectsListHint extends FrameLayout {
    /**
     * 14dp in pixels, converted once at class load. It is added to the thumbnail's width and
     * height, so the thumbnail overhangs the target by half of it on each side.
     */
    public static final int hintOffset = UtilsCommon.dpToPx(14);

    public EffectsListHint(Context context, RequestManager requestManager, View target, TemplateModel item, int offset) {
        super(context);

        // Passing this as the parent attaches the inflated layout and returns this view, so every
        // findViewById below searches those inflated children.
        View root = View.inflate(context, R.layout.effects_list_hint, this);

        setId(R.id.tutorial_root);

        TextView title = root.findViewById(R.id.effects_list_hint_title);
        // A null or empty title hides the title view instead of showing blank text.
        if (TextUtils.isEmpty(item.title)) {
            title.setVisibility(GONE);
        } else {
            title.setText(LocalizedString.getLocalized(context, item.title));
        }

        ImageView itemImage = root.findViewById(R.id.itemImage);

        // target location
        int[] location = new int[2];
        target.getLocationInWindow(location);
        // Moves the target's window y up by offset. Every later step treats this adjusted y as the
        // target's top edge, both for the dialog frame and for the thumbnail.
        location[1] -= offset;

        final Point display = UtilsCommon.getDisplaySize(context);

        final View frame = root.findViewById(R.id.effects_list_hint_dialog_frame);

        CompatibilityHelper.tintProgressBar(root.findViewById(R.id.effects_list_hint_original_progress));
        CompatibilityHelper.tintProgressBar(root.findViewById(R.id.effects_list_hint_result_progress));

        final View divider = root.findViewById(R.id.effects_list_hint_divider);
        // A measure pass with the exact display width and unbounded height gives the divider width
        // and title height before any real layout. The size math below depends on both values.
        root.measure(View.MeasureSpec.makeMeasureSpec(display.x, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int dividerWidth = divider.getMeasuredWidth();

        int frameWidth = display.x - frame.getPaddingLeft() - frame.getPaddingRight();
        // The height left for the image row: the target's top, minus the frame's vertical padding
        // and the title.
        int frameHeight = (location[1] - frame.getPaddingTop()) - title.getMeasuredHeight() - frame.getPaddingBottom();

        float originalAspect = Utils.sanitizeScale(item.originalAspect);
        float resultAspect = Utils.sanitizeScale(item.resultAspect);

        frameWidth -= dividerWidth;

        // Picks the row height at which both images, at their aspect ratios, fill the width. The
        // sum is float, so the division is float and the result is truncated. Example: frameWidth
        // 1072, divider 8, both aspects 1.0 gives (1072 - 8) / 2 = 532.
        int imageHeight = (int) ((frameWidth - dividerWidth) / (originalAspect + resultAspect));
        // If the row is too tall for the space above the target, height wins and the width shrinks
        // to fit. Example: available height 400 gives a width of 400 * 2 + 8 = 808. Otherwise the
        // frame height drops to the row height, so after this step imageHeight and frameHeight are
        // always equal.
        if (imageHeight > frameHeight) {
            imageHeight = frameHeight;

            frameWidth = (int) (imageHeight * (originalAspect + resultAspect));

            frameWidth += dividerWidth;
        } else if (imageHeight < frameHeight) {
            frameHeight = imageHeight;
        }

        // frame.getHeight() is only known after layout, so the frame's margins are set from a
        // global layout listener rather than here.
        ViewTreeObserver vto = frame.getViewTreeObserver();
        if (vto != null) {
            final int finalFrameWidth = frameWidth;
            final ViewTreeObserver finalOnGlobalLayoutListener = vto;
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewGroup.LayoutParams originalParams = frame.getLayoutParams();

                    if (originalParams instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) originalParams;
                        // Placing the frame's top one frame height above the target's top makes
                        // the frame's bottom edge touch the target.
                        params.topMargin = location[1] - frame.getHeight();
                        // Centres the frame horizontally: half of what is left of the display
                        // width after the row width and the frame padding.
                        params.leftMargin = (display.x - finalFrameWidth - frame.getPaddingLeft() - frame.getPaddingRight()) >> 1;
                        frame.setLayoutParams(params);
                    }

                    // The listener hands itself to the helper once the margins are applied, so
                    // that later layout passes do not move the frame again.
                    CompatibilityHelper.removeLayoutListener(frame, finalOnGlobalLayoutListener, this);
                }
            });
        }
        View imageFrame = root.findViewById(R.id.effects_list_hint_image_frame);
        ViewGroup.LayoutParams params = imageFrame.getLayoutParams();
        if (params != null) {
            params.width = frameWidth;
            params.height = frameHeight;
            imageFrame.setLayoutParams(params);
        }

        int originalImageWidth = (int) (imageHeight * originalAspect);
        View originalFrame = root.findViewById(R.id.effects_list_hint_original_frame);
        params = originalFrame.getLayoutParams();
        if (params != null) {
            params.width = originalImageWidth;
            params.height = frameHeight;
            originalFrame.setLayoutParams(params);
        }

        ImageView originalImage = root.findViewById(R.id.effects_list_hint_original_image);
        loadImage(item.originalUrl, requestManager, originalImage);

        int resultImageWidth = (frameWidth - dividerWidth) - originalImageWidth;
        View resultFrame = root.findViewById(R.id.effects_list_hint_result_frame);
        params = resultFrame.getLayoutParams();
        if (params != null) {
            params.width = resultImageWidth;
            params.height = frameHeight;
            resultFrame.setLayoutParams(params);
        }

        ImageView resultImage = root.findViewById(R.id.effects_list_hint_result_image);
        loadImage(item.resultUrl, requestManager, resultImage);

        int targetWidth = target.getWidth();
        int targetHeight = target.getHeight();

        String imageUrl = item.getThumbnailUrl(context);
        Uri uri = Utils.parseUriOrNull(imageUrl);

        // The thumbnail grows by hintOffset in both dimensions. The scale factor is width-based:
        // for a 200px target and a 42px offset, it is 200 / 242 ≈ 0.83, so the thumbnail first
        // appears at the target's size.
        final int hintWidth = targetWidth + hintOffset;
        final int hintHeight = targetHeight + hintOffset;
        final float scale = (float) targetWidth / hintWidth;
        params = itemImage.getLayoutParams();
        if (params != null) {
            params.width = hintWidth;
            params.height = hintHeight;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) params;
                // Subtracting half of the extra size centres the enlarged thumbnail on the target.
                mParams.leftMargin = location[0] - ((hintWidth - targetWidth) >> 1);
                mParams.topMargin = location[1] - ((hintHeight - targetHeight) >> 1);
            }
            itemImage.setLayoutParams(params);
        }

        // The GIF check uses only the URL's file extension. GIFs load as GifDrawable; everything
        // else loads as a bitmap limited to the effect side size.
        if (FileExtension.isGif(MimeTypeMap.getFileExtensionFromUrl(imageUrl))) {
            RequestBuilder<GifDrawable> builder = requestManager
                    .as(GifDrawable.class)
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .error(R.drawable.no_photo_themed)
                    .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT);
            builder.into(new ImageViewTarget<GifDrawable>(itemImage) {
                @Override
                public void setResource(GifDrawable resource) {
                    View view = this.view;

                    // The load may finish after the view is gone. A destroyed view gets no
                    // drawable and no animation.
                    if (UtilsCommon.isDestroyed(view)) {
                        return;
                    }

                    ((ImageView) view).setImageDrawable(resource);

                    // The scale animation runs only when an image actually arrives. A null
                    // resource gets no animation.
                    if (resource != null) {
                        animateScale(scale, view);
                    }
                }
            });
        } else {
            int sideSize = context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);
            RequestBuilder<Bitmap> builder = com.norvenia.stickers.utils.GlideUtils.createBitmapRequest(requestManager, uri)
                    .format(UtilsCommon.getPlaceholder(context))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontTransform()
                    .override(sideSize)
                    .error(R.drawable.no_photo_themed)
                    .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT);
            builder.into(new BitmapImageViewTarget(itemImage) {
                @Override
                public void setDrawable(Drawable drawable) {
                    View view = this.view;

                    if (UtilsCommon.isDestroyed(view)) {
                        return;
                    }

                    // The base target sets the drawable first; the scale animation is then applied
                    // to the view that now holds it.
                    super.setDrawable(drawable);

                    if (drawable != null) {
                        animateScale(scale, view);
                    }
                }
            });
        }

        // FrameLayout skips its own drawing by default; clearing this flag lets this view draw.
        setWillNotDraw(false);
    }

    /**
     * Shrinks the view to the given scale at once, then animates it back to full size over one
     * second, slowing toward the end.
     */
    public static void animateScale(float scale, View view) {
        view.setScaleX(scale);
        view.setScaleY(scale);

        view.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(1000)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Loads an image into a view, choosing GIF or bitmap decoding from the URL extension. Both
     * paths cache the fetched source data on disk and show the themed no-photo drawable on error.
     * The bitmap path also turns off transition animation and transformation.
     */
    public static void loadImage(String url, RequestManager rqm, ImageView view) {
        Uri uri = Utils.parseUriOrNull(url);

        if (FileExtension.isGif(MimeTypeMap.getFileExtensionFromUrl(url))) {
            rqm
                    .as(GifDrawable.class)
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .error(R.drawable.no_photo_themed)
                    .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT)
                    .into(view);
        } else {
            com.norvenia.stickers.utils.GlideUtils.createBitmapRequest(rqm, uri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate()
                    .dontTransform()
                    .error(R.drawable.no_photo_themed)
                    .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT)
                    .into(view);
        }
    }
}
