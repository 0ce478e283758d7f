/*
 * Derives file types from URIs and files through Android's MimeTypeMap. On any exception both
 * methods print and report it through AnalyticsHelper, then return null.
 */
package com.norvenia.stickers.utils;

import android.content.ContentResolver;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

public class MimeUtils {

    /**
     * Despite the name, this returns an extension such as "jpg", not a MIME type. Content URIs map
     * the resolver's MIME type back to an extension, file and resource URIs take it from the path,
     * and other schemes give null.
     */
    public static String getMimeType(ContentResolver contentResolver, Uri uri) {
        String type = null;
        try {
            String scheme = uri.getScheme();
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                type = mime.getExtensionFromMimeType(contentResolver.getType(uri));
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                type = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
            } else if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
                type = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            }
        }
        catch (Throwable ex){
            ex.printStackTrace();
            AnalyticsHelper.reportError(ex);
        }

        return type;
    }

    /** getMimeTypeFromFile
     * @param file the file from which to get mime type
     * @return mime type like 'image/jpeg' or another as recognized by Android system or null if type was
     * not recognized
     */
    public static String getMimeTypeFromFile(File file){
        String mimeType = null;
        try {
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            if (extension != null) {
                // Lower-cased first because MimeTypeMap lookups are keyed by lower-case
                // extensions, so "PHOTO.JPG" still resolves to image/jpeg.
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            AnalyticsHelper.reportError(ex);
        }
        return mimeType;
    }
}
