/*
 * Builds one row of the recent-photos list from a database cursor, reading each column through the
 * given index set and tolerating columns the query left out. areItemTheSame decides list identity
 * by source uri alone, while equals and hashCode compare all six fields. A diff can therefore see
 * the same photo with changed contents.
 */
package com.norvenia.photolab.models;

import android.database.Cursor;
import android.text.TextUtils;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.diffutil.SameItem;
import com.norvenia.stickers.models.Size;

import java.util.Objects;

/**
 * A recently used photo: its source uri, the local cache copy and the uploaded copy with their
 * sizes, and the celebrity name when it came from a celebrity search.
 */
public class RecentData implements SameItem {

    public final String sourceUri;
    public final String cacheFile;
    public final String remoteUri;
    public final String celebrity;
    public final Size originalSize;
    public final Size uploadSize;

    public RecentData(Cursor cursor, ColumnIndex.RecentPublic column) {
        sourceUri = getString(cursor, column.idIndex);
        cacheFile = getString(cursor, column.fileIndex);
        remoteUri = getString(cursor, column.uriIndex);
        celebrity = getString(cursor, column.celebrityIndex);
        originalSize = getSize(cursor, column.originalWidthIndex, column.originalHeightIndex);
        uploadSize = getSize(cursor, column.uploadWidthIndex, column.uploadHeightIndex);
    }

    /**
     * A negative column index means the column is absent from the cursor, which yields null
     * instead of a read.
     */
    private static String getString(Cursor cursor, int index) {
        return index >= 0 ? cursor.getString(index) : null;
    }

    /**
     * Both size columns must be present and both values positive; for example 1080 by 0 gives
     * null, so a stored zero reads as an unknown size.
     */
    private static Size getSize(Cursor cursor, int widthIndex, int heightIndex) {
        if (widthIndex < 0 || heightIndex < 0) {
            return null;
        }
        int width = cursor.getInt(widthIndex);
        int height = cursor.getInt(heightIndex);
        return width > 0 && height > 0 ? new Size(width, height) : null;
    }

    @Override
    public boolean areItemTheSame(Object other) {
        // TextUtils.equals treats two null source uris as equal.
        return other instanceof RecentData && TextUtils.equals(sourceUri, ((RecentData) other).sourceUri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RecentData that = (RecentData) o;
        return Objects.equals(sourceUri, that.sourceUri) && Objects.equals(cacheFile, that.cacheFile)
                && Objects.equals(remoteUri, that.remoteUri) && Objects.equals(celebrity, that.celebrity)
                && Objects.equals(originalSize, that.originalSize) && Objects.equals(uploadSize, that.uploadSize);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceUri, cacheFile, remoteUri, celebrity, originalSize, uploadSize);
    }
}
