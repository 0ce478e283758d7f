/*
 * Classifies media by extension string, URI, HTTP content type or raw bytes, mapping them onto
 * JPG, GIF, MP4, PNG, WEBP or OTHER. The extension checks ignore case and treat null as no match.
 * hasMediaExtension differs: it matches lowercase dotted suffixes only. The guessing methods fall
 * back to JPEG when nothing matches.
 */
package com.norvenia.stickers.utils;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;

import okhttp3.MediaType;

public class FileExtension {

    public enum Ext {JPG, GIF, MP4, PNG, WEBP, OTHER}

    /**
     * Case-sensitive, so "a.JPG" and "a.webp" both return false.
     */
    public static boolean hasMediaExtension(@Nullable final String u) {
        return u != null &&
                (u.endsWith(".jpg") || u.endsWith(".gif")
                        || u.endsWith(".mp4") || u.endsWith(".png"));
    }

    public static boolean isJpeg(@Nullable final String ext) {
        return "jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext);
    }

    public static boolean isGif(@Nullable final String ext) {
        return "gif".equalsIgnoreCase(ext);
    }

    public static boolean isMp4(@Nullable final String ext) {
        return "mp4".equalsIgnoreCase(ext);
    }

    /**
     * GIF and MP4 move; every other extension is a still picture.
     */
    public static boolean isAnimated(@Nullable final String ext) {
        return isGif(ext) || isMp4(ext);
    }

    /**
     * The picture formats the app shows: JPEG, PNG, WebP and GIF.
     */
    public static boolean isImage(@Nullable final String ext) {
        final Ext type = toExt(ext);
        return type == Ext.JPG || type == Ext.PNG || type == Ext.WEBP || type == Ext.GIF;
    }

    public static boolean isVideo(@Nullable final String ext) {
        return isMp4(ext);
    }

    public static String getExtension(@Nullable Uri uri) {
        // A null URI yields the empty string, so the caller can lowercase the result without a
        // null check.
        return uri == null ? "" : MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    }

    public static String guessFileExtension(@Nullable Uri uri, @Nullable MediaType rType) {
        final String rMime = rType != null ? rType.subtype() : null;
        final String oMime = FileExtension.getExtension(uri).toLowerCase();
        // A match in either the response subtype (for example "gif" from image/gif) or the URI
        // extension is enough. GIF wins over MP4, then PNG. Anything else becomes ".jpg", and that
        // includes WebP.
        if (isGif(rMime) || isGif(oMime)) {
            return ".gif";
        } else if (isMp4(rMime) || isMp4(oMime)) {
            return ".mp4";
        } else if ("png".equalsIgnoreCase(rMime) || "png".equalsIgnoreCase(oMime)) {
            return ".png";
        } else {
            return ".jpg";
        }
    }

    public static Ext toExt(@Nullable final String ext) {
        // Both "jpg" and "jpeg" map to JPG. Null or unknown text falls through to OTHER.
        return isJpeg(ext) ? Ext.JPG
                : "webp".equalsIgnoreCase(ext) ? Ext.WEBP
                : isMp4(ext) ? Ext.MP4
                : isGif(ext) ? Ext.GIF
                : "png".equalsIgnoreCase(ext) ? Ext.PNG
                : Ext.OTHER;
    }

    public static String guessImageExtension(byte[] data) {
        if (data == null || data.length == 0) {
            return "jpg";
        }

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Only the header is parsed to fill outMimeType, and no pixel buffer is allocated.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(opts.outMimeType);
            // The extension has no leading dot, for example "png" for image/png. If the lookup
            // gives nothing, "jpg" is returned.
            return TextUtils.isEmpty(ext) ? "jpg" : ext;
        } catch (Throwable e) {
            e.printStackTrace();
            return "jpg";
        }
    }
}
