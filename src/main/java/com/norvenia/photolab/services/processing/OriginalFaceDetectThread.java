/*
 * Background thread that checks whether any of the given images shows a face, leaving the answer
 * in faceFound. run walks the models in order and stops when the thread is interrupted, the shared
 * CoroutineOrThread is cancelled, or a face is found. For an image with no crop or rotation, a
 * result stored in FacesSource is used when present, and each such source URI is looked up only
 * once. Otherwise FaceFinderService runs detection with the model's crop and rotation. Errors are
 * logged and leave faceFound unchanged.
 */
package com.norvenia.photolab.services.processing;

import android.content.Context;
import android.net.Uri;

import com.norvenia.photolab.db.FacesSource;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.services.FaceFinderService;
import com.norvenia.photolab.utils.CoroutineOrThread;
import com.norvenia.photolab.utils.SupportArrays;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.HashSet;

public class OriginalFaceDetectThread extends Thread {

    public final Context context;
    public final CoroutineOrThread coroutineOrThread;
    public final CropNRotateModel[] models;
    /**
     * Written only by run and read by the thread's owner. Once true, the loop returns before the
     * next model.
     */
    public boolean faceFound;

    public OriginalFaceDetectThread(Context context, CoroutineOrThread coroutineOrThread, CropNRotateModel[] models) {
        super("VM-OrigFaceDete");
        this.context = context.getApplicationContext();
        this.coroutineOrThread = coroutineOrThread;
        this.models = SupportArrays.copyOfArray(models, models.length, CropNRotateModel[].class);
    }

    @Override
    public final void run() {
        try {
            final FacesSource facesSource = FacesSource.getInstance(context);
            HashSet<Uri> cache = new HashSet<>();
            for (CropNRotateModel model : models) {
                if (Thread.currentThread().isInterrupted() || coroutineOrThread.isCancelled()) {
                    return;
                }
                if (faceFound) {
                    return;
                }

                CropNRotateBase cropNRotate = model.cropNRotate;
                boolean isEmptyCropNRotate = cropNRotate.isEmpty();

                Uri uri = model.uriPair.source.getUri();

                // Repeated source URIs without crop or rotation are skipped entirely, whether the
                // first one was answered from the database or by detection.
                if (isEmptyCropNRotate) {
                    if (cache.contains(uri)) {
                        continue;
                    } else {
                        cache.add(uri);
                    }

                    try {
                        final FacesSource.FaceImage faceImage = facesSource.getFaceByUri(uri);
                        if (faceImage != null) {
                            // A stored answer, even a negative one, replaces detection for this
                            // image.
                            faceFound = faceImage.detected;
                            continue;
                        }
                    } catch (Throwable e) {
                        AnalyticsUtils.logBreadcrumbAlt("FacesSource.getFaceImage: " + e);
                        e.printStackTrace();
                    }
                }

                // Detection prefers the cached copy when its URI is non-empty, falling back to the
                // source URI.
                uri = !UtilsCommon.isEmptyUri(model.uriPair.cache) ? model.uriPair.cache : uri;

                try {
                    faceFound = FaceFinderService.hasFace(context, uri, cropNRotate);
                } catch (Throwable e) {
                    AnalyticsUtils.logBreadcrumbAlt("FaceFinderService.hasFace: " + e);
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
