/*
 * Loads the typed content of a tab or group from DbHelper for one of four content types. It reads
 * the rows into TypedContent, applies ads repeat models from settings and sorts them. queryCursor
 * stores repeatModels and sort in fields that convertCursor reads, so the two must run in that
 * order, which loadInBackground does.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.RepeatModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.config.Sort;
import com.norvenia.photolab.utils.Sorter;

import java.util.ArrayList;
import java.util.List;

// Loads the typed content of a tab or group and applies ads repeat models and sort to it
public class ContentCursorLoader extends BasicCursorDataLoader<List<TypedContent>> {

    public final int contentType;
    public final int id;
    public ArrayList<RepeatModel> repeatModels;
    public Sort sort;
    public final String settingsKey;

    public ContentCursorLoader(Context context, int contentType, int id, String settingsKey) {
        super(context);

        this.contentType = contentType;
        this.id = id;
        this.settingsKey = settingsKey;
    }

    @Override
    public final Cursor queryCursor() {
        final DbHelper db = DbHelper.getInstance(getContext());

        // Content type 2300000 reads its repeat models under the key "effects"; every other type
        // uses settingsKey.
        final String repeatKey = (contentType == 2300000 ? "effects" : settingsKey);
        repeatModels = Settings.getAdsRepeatModels(getContext(), repeatKey);

        final Cursor cursor;
        switch (contentType) {
            // Types 2200000, 2400000 and 2500000 share one path and pass false to both getSort and
            // queryTabOrGroupContent, while 2300000 passes true; any other type throws.
            case 2200000:
            case 2400000:
            case 2500000:
                sort = db.getSort(id, false);
                cursor = db.queryTabOrGroupContent(id, false);
                break;
            case 2300000:
                sort = db.getSort(id, true);
                cursor = db.queryTabOrGroupContent(id, true);
                break;
            default:
                throw new IllegalArgumentException("Unknown ContentType: " + contentType);
        }
        return cursor;
    }

    @Override
    public final List<TypedContent> convertCursor(Cursor cursor) {
        final ArrayList<TypedContent> listData = DbHelper.readTypedContents(getContext(), cursor);
        // Repeat models are applied before sorting, with 0 as the starting argument.
        RepeatModel.fillContentList(listData, repeatModels, 0);
        Sorter.sortContent(getContext(), listData, sort, settingsKey);
        return listData;
    }
}
