/*
 * Photo chooser for the sticker flow, built on the camera chooser; its hooks only report analytics
 * for screen views, chosen photos and the no-face case. The isChange flag, read from the launching
 * intent in onCreate, is sent with every photo-selection event.
 */
package com.norvenia.photolab.wastickers.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.norvenia.camera.activities.CameraPhotoChooserActivity;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WAPhotoChooserActivity extends CameraPhotoChooserActivity {
    static {
        UtilsCommon.getTag("WAPhotoChooserActivity");
    }

    public static final int DEFAULT_CODE = 0;
    public boolean isChange;

    public final void logScreenEvent(boolean first) {
        AnalyticsEvent.trackScreenView(this, "select_photo");
    }

    @Override
    public final void onPhotoSelected(Uri uri, String source) {
        // Any source other than "camera" counts as gallery. The front-facing flag is sent only for
        // camera photos and is null otherwise.
        boolean isGallery = !"camera".equals(source);
        // Time in the device's default zone with milliseconds, formatted with the US locale so the
        // digits stay ASCII whatever the device language.
        String timepoint = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        Boolean front = !isGallery ? isLastFacingFront() : null;
        // The URI string goes through Utils.getMd5OrNull rather than being sent as raw text.
        AnalyticsEvent.trackPhotoSelected(getApplicationContext(), isGallery, timepoint, front, isChange, Utils.getMd5OrNull(uri.toString()));
    }

    @Override
    public final void onNoFaceDetected(Context mContext) {
        AnalyticsEvent.trackProcessingError(mContext, "no_face", null, AnalyticsEvent.ProcessingStage.Check, null, null, "start");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves isChange false.
            isChange = intent.getBooleanExtra("isChange", false);
        }
    }
}
