/*
 * Reports free space on the volume holding the app's external cache directory, creating that
 * directory first when it is missing.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class Storage {

    /**
     * Returns available cache space.
     *
     * @return >= 0 - storage size in bytes
     * -1 - external cache directory is unavailable
     * -3 - failed to access external storage
     */
    public static long getAvailableExternalCacheBytes(Context context) {
        File cacheFile = null;
        if (UtilsCommon.isExternalStorageAvailable()) {
            cacheFile = context.getExternalCacheDir();
            // A path that is not a directory gets created; if mkdirs fails, the method returns -1.
            if (cacheFile != null && !cacheFile.isDirectory()) {
                if (!cacheFile.mkdirs()) {
                    cacheFile = null;
                }
            }
        }

        if (cacheFile == null) {
            return -1;
        }

        StatFs stats;
        long blockSize;
        long availableBlocks;
        try {
            stats = new StatFs(cacheFile.getPath());
            availableBlocks = stats.getAvailableBlocksLong();
            blockSize = stats.getBlockSizeLong();
        } catch (Exception e) {
            Log.i("CameraStorage", "Fail to access external storage", e);
            return -3;
        }
        // Long multiplication keeps large volumes exact: 1,000,000 free blocks of 4096 bytes give
        // 4,096,000,000, which is beyond int range.
        return availableBlocks * blockSize;
    }
}
