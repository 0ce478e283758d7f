package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.norvenia.photolab.db.RecentImageSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Sums up the recent photos table for the photo chooser: whether any recent photo is shown,
 * whether any was uploaded, and the upload url of each recent photo. Reloads when the recents
 * change.
 */
public class RecentSummaryLoader extends BasicCursorDataLoader<RecentSummaryLoader.Data> {

    public static class Data {
        public final Boolean hasRecent;
        public final Boolean onNetwork;
        public final List<RecentItem> recentItems;

        public Data(Boolean hasRecent, Boolean onNetwork, List<RecentItem> recentItems) {
            this.hasRecent = hasRecent;
            this.onNetwork = onNetwork;
            this.recentItems = recentItems;
        }
    }

    /**
     * A recent photo: its local source uri and the url it was uploaded to.
     */
    public static class RecentItem {
        public final String localUri;
        public final String remoteUrl;

        public RecentItem(String localUri, String remoteUrl) {
            this.localUri = localUri;
            this.remoteUrl = remoteUrl;
        }
    }

    public RecentSummaryLoader(Context context) {
        super(context);
    }

    @Override
    public final Cursor queryCursor() {
        RecentImageSource source = RecentImageSource.getInstance(getContext());
        Cursor cursor = source.db.getReadableDatabase().query("recent",
                new String[]{"_id", "uri", "is_hidden"}, null, null, null, null, "date DESC");
        cursor.setNotificationUri(getContext().getContentResolver(), RecentImageSource.recentUiUri);
        return cursor;
    }

    @Override
    public final Data convertCursor(Cursor cursor) {
        boolean hasRecent = false;
        boolean onNetwork = false;
        List<RecentItem> items = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                boolean hidden = cursor.getInt(2) != 0;
                String remoteUrl = cursor.getString(1);
                hasRecent |= !hidden;
                if (!TextUtils.isEmpty(remoteUrl)) {
                    onNetwork |= !hidden;
                    items.add(new RecentItem(cursor.getString(0), remoteUrl));
                }
            } while (cursor.moveToNext());
        }
        return new Data(hasRecent, onNetwork, items);
    }
}
