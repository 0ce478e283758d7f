package com.norvenia.stickers.models;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Chooses the photos for image stickers, up to a limit. The first cell of the photo grid is the
 * camera, under IMAGE_CAPTURE_ACTION.
 */
public interface ImageSelector {

    Uri IMAGE_CAPTURE_ACTION = Uri.parse("stickers://image_capture");

    ArrayList<Uri> getSelectedImages();

    boolean isSelectedImage(Uri imageUri);

    /**
     * True, after telling the user, when no more photos may be added.
     */
    boolean maxImageStickers();

    /**
     * Adds the photo, or removes it when it was selected; true when it was added.
     */
    boolean toggleImageUri(Uri imageUri);

    void onCaptureImage();
}
