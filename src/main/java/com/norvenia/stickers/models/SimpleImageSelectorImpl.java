/*
 * Keeps the chosen image URIs, with a capacity of maxStickers minus reservedCount. By default
 * nothing is reserved and maxStickers is one more than Utils.getBlurRadius(context).
 * toggleImageUri removes a URI that is already chosen, or adds a new one if there is room.
 * Reaching capacity shows a toast and logs an analytics event. The callback is told after each
 * toggle and each list replacement.
 */
package com.norvenia.stickers.models;

import android.content.Context;
import android.net.Uri;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.IStickerAnalyticsTracker;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;

public class SimpleImageSelectorImpl implements ImageSelector {

    private final int mMaxImages;

    private ArrayList<Uri> mSelectedImages = new ArrayList<>();

    private Context mContext;
    private Callback mCallback;

    public SimpleImageSelectorImpl(Context context, Callback callback) {
        this(context, 0, callback);
    }

    public SimpleImageSelectorImpl(Context context, int reservedCount, Callback callback) {
        this(context, reservedCount, Utils.getBlurRadius(context) + 1, callback);
    }

    public SimpleImageSelectorImpl(Context context, int reservedCount, int maxStickers, Callback callback) {
        mContext = context;

        // If reservedCount is at least maxStickers, this is zero or less and every add is refused.
        mMaxImages = maxStickers - reservedCount;

        setCallback(callback);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public Callback getCallback() {
        return mCallback;
    }

    public int getCount() {
        return mSelectedImages.size();
    }

    public int getLimitTextRes() {
        return R.string.error_max_stickers_reached;
    }

    public void setSelectedImages(ArrayList<Uri> selectedImages) {
        // Keeps the given list itself, so later changes the caller makes to that list show here.
        mSelectedImages = selectedImages;

        if (mCallback != null) {
            mCallback.onSelectedImagesChanged();
        }
    }

    @Override
    public ArrayList<Uri> getSelectedImages() {
        return mSelectedImages;
    }

    @Override
    public boolean isSelectedImage(Uri imageUri) {
        return mSelectedImages.contains(imageUri);
    }

    @Override
    public boolean maxImageStickers() {
        // Not a pure query: each call at capacity shows the toast and sends the event.
        if (mSelectedImages.size() >= mMaxImages) {

            Utils.showToast(mContext, getLimitTextRes(), ToastType.MESSAGE);

            IStickerAnalyticsTracker tracker = AnalyticsHelper.getTracker(mContext);
            EventParams.Builder builder = EventParams.builder();
            builder.putInt(mMaxImages, "mMaxImages");
            tracker.trackEvent(mContext, "max_image_stickers_reached", builder.build());

            return true;
        }
        return false;
    }

    @Override
    public boolean toggleImageUri(Uri imageUri) {
        // remove returns true when the URI was present, so addRemove starts true only for a new
        // URI. The result is true only when a URI was added; removals and refused adds return
        // false, but the callback still fires.
        boolean addRemove = !mSelectedImages.remove(imageUri);
        if (addRemove && !maxImageStickers()) {
            mSelectedImages.add(imageUri);
        }
        else {
            addRemove = false;
        }

        if (mCallback != null) {
            mCallback.onSelectedImagesChanged();
        }

        return addRemove;
    }

    @Override
    public void onCaptureImage() {
    }

    public interface Callback {
        void onSelectedImagesChanged();
    }
}
