/*
 * Resolves sticker groups to separately installed packages and works with their resources.
 * Drawable names become android.resource URIs. Installation is checked by looking the package up
 * and then searching its "groups" string array for a name. Opening a group is handed to the
 * Application's StickerMarket intent.
 */
package com.norvenia.stickers.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import com.norvenia.stickers.models.StickersGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import unnamed.CameraPreviewHelper;

/**
 * Maps a sticker group to a separately installed package named "com.norvenia.stickers_group." plus
 * the group, and builds URIs to that package's resources.
 */
public class RemoteResources {
    public static HashMap<String,String> resourceCache;

    public static String getApkPackageName(String group) {
        return CameraPreviewHelper.concat2("com.norvenia.stickers_group.", group);
    }

    public static Uri getDrawableUri(String group, String drawableName) {
        // Each hyphen, space or ampersand becomes one underscore and the result is lowercased with
        // Locale.US, so "Sun & Sea-1" becomes "sun___sea_1", matching Android's lowercase
        // resource-name rule.
        drawableName = drawableName.replaceAll("[- &]","_").toLowerCase(Locale.US);
        return Uri.parse(String.format(Locale.US, "android.resource://%s/drawable/%s", getApkPackageName(group), drawableName));
    }

    public static void startStickersGroup(Activity context, StickersGroup group) {
        // Paid groups open the shared "pro_pack" package only when the "composite_pack" preference
        // is stored as false; otherwise the group's own suffix is used.
        String groupName = group.paid && StickSettings.isSettingDisabled(context, "composite_pack") ? "pro_pack" : group.getApkIdSuffix();

        String groupPackage = getApkPackageName(groupName);
        if (context.getApplication() instanceof StickerMarket) {
            context.startActivity(((StickerMarket) context.getApplication()).getStickerIntent(context, groupPackage));
        } else {
            new RuntimeException("Application must implement StickerMarket interface");
        }
    }


    public static boolean isGroupInstalled(Context context, String group, String name) {

        String packageName = getApkPackageName(group);

        // A missing package ends the check with false before any resources are read.
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        try {
            Resources res = context.getPackageManager().getResourcesForApplication(packageName);
            // getIdentifier gives 0 when the array is absent; the failing lookup that follows,
            // like any other error here, is caught and reported as not installed.
            int id = res.getIdentifier("groups", "array", packageName);
            String[] names = res.getStringArray(id);
            return Arrays.asList(names).contains(name);
        } catch (Throwable e) {
            return false;
        }
    }
}
