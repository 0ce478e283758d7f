package com.norvenia.stickers.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.norvenia.stickers.utils.UriHelper;

/**
 * A concrete {@link ImageSource} instance which represents stickers defined in this application.
 */
public class StickerImpl extends ImageSource {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Queries the sticker collection.
     *
     * @param context The {@see android.content.Context} to use.
     * @param args    Bundle of parameters for cursor creating, may hold the group name.
     * @return Cursor of the sticker collection for the given group.
     */
    @Override
    public final Cursor query(Context context, @Nullable Bundle args) {
        // With no args, or no "sticks_group_name" key, a null group is passed on to queryGroups.
        String group = args != null ? args.getString("sticks_group_name") : null;
        return new StickerCollectionSource(context).queryGroups(group);
    }

    /**
     * Finds URI of element in the cursor.
     *
     * @param cursor The cursor.
     * @return URI built from the cursor columns.
     */
    @Override
    public final Uri getUri(Cursor cursor) {
        // Reads by fixed column index: column 0 is the package and column 2 the name. Reordering
        // the query's columns breaks this.
        final String stickerPackage = cursor.getString(0),
                stickerName = cursor.getString(2);

        return UriHelper.stickerUri(stickerName, stickerPackage);
    }

    /**
     * Stickers are always local.
     *
     * @return Always true.
     */
    @Override
    public final boolean isLocal() {
        return true;
    }

    /**
     * Records the use of the sticker when {@code statistic} is set.
     *
     * @param stickerUri The URI of the sticker.
     * @return {@see false} if the use was recorded, {@see true} otherwise.
     */
    @Override
    public final boolean canSelect(Context context, Uri stickerUri, boolean statistic) {
        // The result is inverted: recording a use makes this return false, and true comes back
        // only when nothing was recorded.
        if (statistic) {
            new RecentSticker(context).recordUse(stickerUri);
            return false;
        }

        return true;
    }
}
