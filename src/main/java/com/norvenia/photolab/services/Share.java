/*
 * Static helpers for saving and sharing results: a progress notification, copying a local or
 * remote URI into a file, preparing the file to share or download, and providing a sticker image
 * in a cache subfolder. prepareShareFile is the main path. It picks the source extension, decides
 * whether post-processing is needed, and writes the source bytes either straight to shareFile or
 * to a temporary file. When processing is needed, it runs ResultProcessorService to write the
 * final output into shareFile and then deletes the temporary file. GIF and video are copied raw
 * through saveUriToFile, while other images go through Glide and are re-encoded as JPEG.
 */
package com.norvenia.photolab.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.portrait.ShareActivityPortrait;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.utils.NotificationUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.network.OkHttpUtils;
import com.norvenia.stickers.models.TargetSizeStrategy;
import com.norvenia.stickers.service.ProgressCallback;
import com.norvenia.stickers.service.ResultProcessorService;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Share {

    public static final String
            LOG_TAG = UtilsCommon.createLogTag("Share");

    /**
     * Tapping the notification reopens ShareActivityPortrait, reusing an existing instance at the
     * top of the task, and marks the launch with the from_foreground_notification extra. The
     * notification shows an indeterminate bar at maximum priority, stays ongoing, and times out
     * after NotificationUtils.DEFAULT_TIMEOUT_MILLIS.
     */
    public static Notification buildNotification(Context context) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, ShareActivityPortrait.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("from_foreground_notification", true),
                PendingIntent.FLAG_IMMUTABLE);
        String ticker = context.getString(R.string.share_notification_title);
        NotificationCompat.Builder builder = NotificationUtils.createBuilder(context, R.string.share_notification_channel, "saving_and_sharing");
        builder.setContentIntent(pendingIntent);
        builder.setTicker(ticker);
        builder.setContentTitle(ticker);
        builder.setSmallIcon(R.drawable.ic_notification_processing);
        builder.setWhen(System.currentTimeMillis());
        builder.setProgress(100, 0, true);
        builder.setCategory("progress");
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setTimeoutAfter(NotificationUtils.DEFAULT_TIMEOUT_MILLIS);
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        return builder.build();
    }

    /**
     * Local URIs are opened through the ContentResolver. Remote ones are fetched with a GET on the
     * shared OkHttp client, and a non-2xx status throws HttpException with the code and message.
     * Both paths end in one buffered copy into file, and the finally closes every stream, body and
     * response that was opened.
     */
    public static void saveUriToFile(Context context, Uri uri, File file) throws IOException {
        boolean isRemote = UtilsCommon.isRemote(uri);
        InputStream in = null;
        BufferedInputStream bin = null;
        Response response = null;
        ResponseBody body = null;
        try {
            if (!isRemote) {
                in = context.getContentResolver().openInputStream(uri);
            } else {
                String url = uri.toString();
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                Request request = builder.build();

                OkHttpClient okHttpClient = OkHttpUtils.getClient(context);
                response = okHttpClient.newCall(request).execute();
                if (!response.isSuccessful()) {
                    throw new HttpException(response.code(), response.message());
                }
                body = response.body();
                in = body.byteStream();
            }
            bin = new BufferedInputStream(in);
            UtilsCommon.copyToFile(bin, file);
        } finally {
            UtilsCommon.closeSilently(in);
            UtilsCommon.closeSilently(bin);
            UtilsCommon.closeSilently(body);
            UtilsCommon.closeSilently(response);
        }
    }

    /**
     * When isNeedProcess is set, the source goes through ResultProcessorService with extras and
     * shareFile is then used as the output path. Otherwise the source is written directly into
     * shareFile. isShare only picks the temporary file name, so a share and a download don't write
     * to the same source file.
     */
    public static void prepareShareFile(final Context context, boolean isNeedProcess, Uri imageUri, Bundle extras, @Nullable File shareFile, boolean isShare) throws IOException, ExecutionException, InterruptedException {
        String ext = FileExtension.getExtension(imageUri);
        // When no extension is found, "jpg" is assumed, so the Glide path is taken and any
        // temporary file ends in .jpg.
        if (TextUtils.isEmpty(ext)) {
            ext = "jpg";
        }
        boolean isGif = FileExtension.isGif(ext);
        boolean isVideo = FileExtension.isMp4(ext);

        // A local video with no processing planned is checked for length. One shorter than 3000
        // ms, for example 2500 ms, is switched to processing. Any failure while reading metadata
        // is swallowed and leaves isNeedProcess unchanged.
        if (isVideo && !isNeedProcess && !UtilsCommon.isRemote(imageUri)) {
            Log.i(LOG_TAG, "Video has no stickers, check 3sec. duration");
            try {
                MediaMetadataRetriever m = new MediaMetadataRetriever();
                try {
                    m.setDataSource(context, imageUri);
                    long dur = Long.parseLong(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    Log.i(LOG_TAG, "Video duration ms: " + dur);
                    if (dur < 3000) {
                        isNeedProcess = true;
                        Log.i(LOG_TAG, "Video too short, looping");
                    }
                } finally {
                    // release runs in finally, so the retriever is freed even when parsing throws,
                    // for example NumberFormatException from a null duration.
                    m.release();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // The temporary source goes into the cache folder and is overwritten on each call of the
        // same kind.
        File srcFile = isNeedProcess ?
                new File(UtilsCommon.getCacheFolder(context) + File.separator + (isShare ? "share_src_temp." + ext : "download_src_temp." + ext))
                : shareFile;

        if (isGif || isVideo) {
            saveUriToFile(context, imageUri, srcFile);
        } else {
            // DiskCacheStrategy.NONE bypasses Glide's disk cache for this load, and the bitmap is
            // written as JPEG.
            GlideUtils.saveImageToFile(context, imageUri, srcFile, DiskCacheStrategy.NONE, Bitmap.CompressFormat.JPEG, false);
        }

        if (isNeedProcess) {
            Bundle resultBundle = new Bundle(extras);
            resultBundle.putParcelable("image_uri", Uri.fromFile(srcFile));

            // Output is written to shareFile's path with the background-size strategy. Progress
            // and completion callbacks are ignored, while onError rethrows as a RuntimeException
            // with the no-image message.
            ResultProcessorService.process(context, resultBundle, shareFile.toString(), TargetSizeStrategy.USE_BACKGROUND_SIZE, new ProgressCallback() {
                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onComplete(String result) {
                }

                @Override
                public void onError(Throwable t) {
                    Log.e(LOG_TAG, "Processing result: Error", t);
                    throw new RuntimeException(context.getString(R.string.error_no_image), t);
                }
            });

            // The temporary source is deleted only after process returns normally, and the result
            // of delete is not checked.
            srcFile.delete();
        }
    }

    /**
     * Creates the sticker subfolder on demand and throws IOException when mkdirs fails.
     */
    public static File getStickerDir(Context context) throws IOException {
        File stickerDir = new File(UtilsCommon.getCacheFolder(context), "snapchat_sticker");
        if (!stickerDir.isDirectory()) {
            if (!stickerDir.mkdirs())
                throw new IOException("Can't create folder");
        }
        return stickerDir;
    }

    /**
     * Copies a bundled PNG asset into the sticker folder once and reuses that copy on later calls.
     * On any failure, including failure to create the folder, it records the crash and returns
     * null.
     */
    @Nullable
    public static File copySwipeUpSticker(ToolbarActivity activity) {
        File copyTo = null;
        InputStream is = null;
        try {
            copyTo = new File(getStickerDir(activity), "snapchat_sticker_swipe_up.png");
            if (copyTo.isFile()) {
                return copyTo;
            }
            is = activity.getAssets().open("snapchat_sticker_swipe_up.png");
            UtilsCommon.copyToFile(is, copyTo);
        } catch (Throwable e) {
            copyTo = null;
            e.printStackTrace();
            AnalyticsUtils.recordCrash(activity, null, e);
        } finally {
            UtilsCommon.closeSilently(is);
        }
        return copyTo;
    }
}
