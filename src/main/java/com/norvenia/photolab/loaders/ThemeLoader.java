/*
 * Loads the toolbar theme for a group. During the query it reads the theme JSON from the groups
 * row whose _id is groupId and parses it into toolbarTheme. It then returns a cursor on the tab
 * content URI. convertCursor ignores that cursor's rows and returns the stored theme, which is
 * null when there is no theme.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.ToolbarTheme;
import com.norvenia.photolab.models.config.Theme;
import com.norvenia.photolab.models.gson.Helper;
import com.norvenia.stickers.utils.UtilsCommon;

public class ThemeLoader extends BasicCursorDataLoader<ToolbarTheme> {

    public final int defaultGroupId = 2300000;
    public final int groupId;
    public ToolbarTheme toolbarTheme;

    public ThemeLoader(Context context, int groupId) {
        super(context);
        this.groupId = groupId;
    }

    @Override
    public final Cursor queryCursor() {
        DbHelper db = DbHelper.getInstance(getContext());
        Theme theme = null;

        if(defaultGroupId == 2300000) {
            Cursor cursor = db.database.getReadableDatabase()
                    .query("groups", new String[]{"theme"}, "_id=?", new String[]{Integer.toString(groupId)},
                            null, null, null);
            if(cursor != null) {
                try {
                    // Only the first matching row is used. A missing row or an empty theme column
                    // leaves theme null.
                    if(cursor.moveToFirst()) {
                        String json = cursor.getString(0);
                        theme = TextUtils.isEmpty(json) ? null : Helper.getConfigGson().fromJson(json, Theme.class);
                    }
                } catch(Throwable e) {
                    e.printStackTrace();
                } finally {
                    UtilsCommon.closeSilently(cursor);
                }
            }
        }

        // toolbarTheme is set here rather than in convertCursor, because convertCursor receives
        // only the tab cursor and has no access to the groups row.
        toolbarTheme = theme != null ? new ToolbarTheme(theme) : null;

        return UtilsCommon.queryUri(getContext().getContentResolver(), DbHelper.tabUri);
    }

    @Override
    public final ToolbarTheme convertCursor(Cursor cursor) {
        return toolbarTheme;
    }
}
