package com.norvenia.stickers.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;

public class UriHelper {

    public static final Uri defaultUri = Uri.parse("blurred_collage://default");

    /**
     * For pack "popular" and id "5" this gives the path sticker/popular/1000/5.png under the
     * assets; toCloudUri uses the same host/1000/id layout.
     */
    public static Uri toAssetUri(Uri uri) {
        return Uri.parse("file:///android_asset/sticker/" + uri.getHost() + "/1000/" + uri.getLastPathSegment() + ".png");
    }

    public static Uri toCloudUri(Uri uri) {
        return Uri.parse("http://stickers.example/stickers/" + uri.getHost() + "/1000/" + uri.getLastPathSegment() + ".png");
    }

    public static Uri stickerUri(String packageName, String id) {
        return Uri.parse("sticker://" + packageName + "/" + id);
    }

    public static File getStickerDir(Context context, String pack, boolean isPreview) {
        File dir = context.getExternalFilesDir(null);
        // Falls back to internal storage when external storage is unavailable.
        if (dir == null) dir = context.getFilesDir();

        dir = new File(dir, isPreview ? "sticker_preview" : "sticker");
        dir = new File(dir, pack);
        dir.mkdirs();

        return dir;
    }

    public static File getStickerFile(Context context, Uri uri) {
        return new File(getStickerDir(context, uri.getHost(), false), uri.getLastPathSegment() + ".png");
    }

    public static File getPreviewFile(Context context, Uri uri) {
        return new File(getStickerDir(context, uri.getHost(), true), uri.getLastPathSegment() + ".png");
    }

    /**
     * Non-sticker URIs pass through unchanged. Other URIs try, in order: the built-in asset,
     * resources of an installed app named by the cached entry for the host, the "pro_pack" group,
     * a local file, and finally the original URI.
     */
    public static Uri resolveStickerUri(Context context, Uri uri) {
        if (!isStickerUri(uri)) {
            return uri;
        }

        if (isBuiltInHost(uri.getHost())) {
            return toAssetUri(uri);
        }

        String host = uri.getHost();
        // The shared cache is created lazily here so the lookup below does not run on a null map.
        if (RemoteResources.resourceCache == null) {
            RemoteResources.resourceCache = new HashMap<>();
        }
        String apkPackage = RemoteResources.getApkPackageName(RemoteResources.resourceCache.get(host));
        PackageManager pm = context.getPackageManager();
        boolean isPackageExist = true;
        try {
            // A NameNotFoundException, meaning no such package is installed, is the only thing
            // that sends control past the installed-app branch.
            pm.getPackageInfo(apkPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            isPackageExist = false;
        }
        if (isPackageExist) {
            if (RemoteResources.resourceCache == null) {
                RemoteResources.resourceCache = new HashMap<>();
            }
            return RemoteResources.getDrawableUri(RemoteResources.resourceCache.get(uri.getHost()), uri.getLastPathSegment());
        }

        // Both the setting check and the group check must pass; this is reached only when that app
        // is missing.
        if (StickSettings.isSettingDisabled(context, "composite_pack")
                && RemoteResources.isGroupInstalled(context, "pro_pack", uri.getHost()))
        {
            return RemoteResources.getDrawableUri("pro_pack", uri.getLastPathSegment());
        }


        // Returns a file URI whether or not the file exists yet.
        if (StickSettings.isSettingDisabled(context, "locally_cached")) {
            return Uri.fromFile(getStickerFile(context, uri));
        }

        return uri;
    }

    public static Uri resolvePreviewUri(Context context, Uri uri) {
        if (uri != null && isBuiltInHost(uri.getHost())) {
            return Uri.parse("file:///android_asset/sticker/" + uri.getHost() + "/preview/" + uri.getLastPathSegment() + ".png");
        } else {
            // Packs that are not built in read previews from the sticker_preview folder instead of
            // the assets preview path.
            return Uri.fromFile(getPreviewFile(context, uri));
        }
    }

    public static boolean isStickerUri(Uri uri) {
        return uri != null && "sticker".equals(uri.getScheme());
    }

    public static boolean isColorUri(Uri uri) {
        return uri != null && "color".equals(uri.getScheme());
    }

    public static boolean isFileUri(Uri uri) {
        return uri != null && "file".equals(uri.getScheme());
    }

    public static boolean isPatternUri(Uri uri) {
        return uri != null && "patterns".equals(uri.getScheme());
    }

    public static boolean isBuiltInHost(String host) {
        return "popular".equals(host) || "watermark".equals(host);
    }

    /**
     * Built-in packs always count as present; other packs need a folder holding at least
     * minFileCount entries, so a minFileCount of 0 passes for any existing folder.
     */
    public static boolean hasStickerFiles(String host, Context context, boolean isPreview, int minFileCount) {
        if (isBuiltInHost(host)) {
            return true;
        }

        File dir = UriHelper.getStickerDir(context, host, isPreview);
        if (!dir.exists() || !dir.isDirectory()) return false;

        String[] files = dir.list();
        return files != null && files.length >= minFileCount;
    }

}
