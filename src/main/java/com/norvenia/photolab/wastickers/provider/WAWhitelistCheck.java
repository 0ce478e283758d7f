package com.norvenia.photolab.wastickers.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * Asks the WhatsApp apps (consumer and business) whether they are installed and whether they
 * already hold this app's sticker pack.
 */
public class WAWhitelistCheck {

    public static final String CONSUMER_PACKAGE_NAME = "com.whatsapp";
    public static final String SMB_PACKAGE_NAME = "com.whatsapp.w4b";

    // The single pack that WAContentFileParser builds and WAExportActivity asks to enable.
    private static final String PACK_IDENTIFIER = "pl_sticker_tab_pack";

    public static boolean isWhatsAppInstalled(PackageManager packageManager) {
        return isPackageInstalled(packageManager, CONSUMER_PACKAGE_NAME)
                || isPackageInstalled(packageManager, SMB_PACKAGE_NAME);
    }

    /**
     * True when the package is installed and enabled.
     */
    public static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Queries the app's whitelist provider for this app's pack. An app that is not installed or
     * has no such provider gives false.
     */
    public static boolean isWhitelisted(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        if (!isPackageInstalled(packageManager, packageName)) {
            return false;
        }
        String providerAuthority = packageName + ".provider.sticker_whitelist_check";
        if (packageManager.resolveContentProvider(providerAuthority, PackageManager.GET_META_DATA) == null) {
            return false;
        }
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(providerAuthority)
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", WAWhatsAppStickerContentProvider.authority)
                .appendQueryParameter("identifier", PACK_IDENTIFIER)
                .build();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
            }
        }
        return false;
    }
}
