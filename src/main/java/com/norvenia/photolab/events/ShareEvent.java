package com.norvenia.photolab.events;

import android.content.Intent;
import android.net.Uri;

import com.norvenia.photolab.models.AppShareItem;

/**
 * The files for a share are rendered: imageUri is the still image, fileUri the video (if any).
 * saveToGallery marks the watermark-free pair. intent and shareItem are the share target the
 * files were rendered for.
 */
public class ShareEvent extends BaseEvent {

    public final Uri imageUri;
    public final Uri fileUri;
    public final boolean saveToGallery;
    public final Intent intent;
    public final AppShareItem shareItem;

    public ShareEvent(double sessionId, Uri imageUri, Uri fileUri, boolean saveToGallery, Intent intent, AppShareItem shareItem) {
        super(sessionId);
        this.imageUri = imageUri;
        this.fileUri = fileUri;
        this.saveToGallery = saveToGallery;
        this.intent = intent;
        this.shareItem = shareItem;
    }
}
