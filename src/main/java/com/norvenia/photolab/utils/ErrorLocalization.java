/*
 * Maps a throwable to a localized message and can show it as an error toast. getErrorMessage first
 * unwraps a plain RuntimeException or ExecutionException to its cause. It then walks a fixed chain
 * of type checks, from specific subtypes down to a generic unknown-error text. logAndShowError
 * logs the throwable under the caller's tag before showing the message.
 */
package com.norvenia.photolab.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.load.engine.GlideException;
import com.informe.barbify.R;
import com.norvenia.photo.opeapi.exceptions.OpeApiException;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.exceptions.CameraAppNotFoundException;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.exceptions.GalleryAppNotFoundException;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.InvalidImageException;
import com.norvenia.photolab.exceptions.LicenceException;
import com.norvenia.photolab.exceptions.NoPhotoUploadedException;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.xmlpull.v1.XmlPullParserException;

public class ErrorLocalization {

    public static void logAndShowError(Context context, String tag, Throwable t) {
        Log.e(tag, "error", t);
        String msg = getErrorMessage(context, t);
        Utils.showToastText(context, msg, ToastType.ERROR);
    }

    public static String getErrorMessage(Context context, Throwable throwable) {
        // Only these exact classes are unwrapped, not their subclasses, and only one level deep.
        // An ExecutionException wrapping a RuntimeException that wraps an IOException stops at the
        // RuntimeException and gets the unknown-error text.
        if (throwable != null && (throwable.getClass() == RuntimeException.class
            || throwable.getClass() == ExecutionException.class) && throwable.getCause() != null) {
            throwable = throwable.getCause();
        }

        // context must not be null, since its resources are read before any branch.
        Resources res = context.getResources();
        // Within the IOException branch the specific subclasses are tested first;
        // FileNotFoundException shares the could-not-open-photo text.
        if (throwable instanceof IOException) {
            if (throwable instanceof ExternalStorageAbsent) {
                return res.getString(R.string.error_io_absent_external);
            } else if (throwable instanceof CouldNotOpenImageException) {
                return res.getString(R.string.error_io_could_not_open_photo);
            } else if (throwable instanceof InvalidImageException) {
                return res.getString(R.string.error_no_image);
            } else if (throwable instanceof FileNotFoundException) {
                return res.getString(R.string.error_io_could_not_open_photo);
            } else {
                String message = throwable.getMessage();
                if (TextUtils.isEmpty(message)) {
                    // An IOException without a message is formatted with "0" as the argument.
                    message = "0";
                }
                return res.getString(R.string.error_io, message);
            }
        } else if (throwable instanceof ActivityNotFoundException) {
            if (throwable instanceof GalleryAppNotFoundException) {
                return res.getString(R.string.error_gallery_app_not_found);
            } else if (throwable instanceof CameraAppNotFoundException) {
                return res.getString(R.string.error_camera_app_not_found);
            } else {
                return res.getString(R.string.error_activity_not_found);
            }
        } else if (throwable instanceof GlideException) {
            // When online, Glide failures report the first root cause's message, or the
            // exception's own message if it lists no root causes; when offline they report no
            // connection.
            if (UtilsCommon.isOnline(context)) {
                List<Throwable> causes = ((GlideException) throwable).getRootCauses();
                final String msg = UtilsCommon.isEmpty(causes) ? throwable.getMessage() : causes.get(0).getMessage();
                return res.getString(R.string.error_io, msg);
            } else {
                return res.getString(R.string.no_connection);
            }
        } else if (throwable instanceof NoPhotoUploadedException) {
            return res.getString(R.string.error_no_photo_uploaded);
        } else if (throwable instanceof OpeApiException) {
            // The message is returned unchanged, so the result can be null here.
            return throwable.getMessage();
        } else if (throwable instanceof OutOfMemoryError || throwable instanceof IllegalServerAnswer) {
            return res.getString(R.string.error_can_not_process_now);
        } else if (throwable instanceof XmlPullParserException) {
            return res.getString(R.string.no_connection);
        } else if (BillingWrapper.loadProState(context) && BuildConfig.market == Market.Play &&
            throwable instanceof LicenceException) {
            return res.getString(R.string.error_licence);
        } else {
            if (throwable != null) throwable.printStackTrace();
            // A null throwable also ends up here and is formatted with the literal "null".
            return res.getString(R.string.error_unknown, throwable == null ? "null" : throwable.getMessage());
        }
    }
}
