/*
 * Base cursor loader for the templates of one group. Each query asks the subclass for the content
 * ids and keeps them in contentIds. It then queries the database for the templates with those ids
 * within groupId.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.TypedContent;

import java.util.List;

/*package-private*/abstract class TemplatesListCursorLoader<TC extends TypedContent>
        extends BasicCursorDataLoader<List<TC>> {

    public final int groupId;
    public int[] contentIds;

    public TemplatesListCursorLoader(Context context, int groupId) {
        super(context);
        this.groupId = groupId;
    }

    @Override
    public final Cursor queryCursor() {
        // contentIds is overwritten on every query, so it always holds the ids behind the latest
        // cursor.
        contentIds = getContent();
        return DbHelper.getInstance(getContext()).queryTemplatesByIds(contentIds, null, groupId);
    }

    protected abstract int[] getContent();
}
