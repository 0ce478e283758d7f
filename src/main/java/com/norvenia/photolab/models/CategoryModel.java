package com.norvenia.photolab.models;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.utils.Utils;

/**
 * A category (group) cell of a content list, read from a groups row. A category whose only
 * content is a feed screen keeps that screen's options as extras and opens as a feed.
 */
public class CategoryModel extends TypedContent implements Parcelable {

    private static final String TYPE = "category";
    /**
     * The screen id of a feed, as Tab.findTabType reads screen ids.
     */
    private static final int SCREEN_FEED = 15;

    /**
     * JSON text of the localized title.
     */
    public final String title;
    public final String legacyId;
    /**
     * The group type from the config, such as "pro".
     */
    public final String innerType;
    public final int newCount;
    public final String preview;
    public final float previewAspect;
    /**
     * JSON of the screen options for a feed category, else null.
     */
    public final String extras;

    public CategoryModel(Cursor cursor, ColumnIndex.Category column) {
        super(cursor.getLong(column.idIndex), TYPE);
        title = getString(cursor, column.titleIndex);
        legacyId = getString(cursor, column.legacyIdIndex);
        innerType = getString(cursor, column.typeIndex);
        newCount = column.newCountIndex >= 0 ? cursor.getInt(column.newCountIndex) : 0;
        preview = getString(cursor, column.previewIndex);
        previewAspect = column.previewAspIndex >= 0 && !cursor.isNull(column.previewAspIndex)
                ? cursor.getFloat(column.previewAspIndex) : 0f;
        extras = getString(cursor, column.extrasIndex);
    }

    private static String getString(Cursor cursor, int index) {
        return index >= 0 ? cursor.getString(index) : null;
    }

    /**
     * A screen may stand for a whole category only as a feed with a url; else this throws
     * IllegalArgumentException and the category is left out.
     */
    public static void checkScreen(Context context, Content.Screen screen) {
        if (screen.id != SCREEN_FEED) {
            throw new IllegalArgumentException("Unsupported category screen: " + screen.id);
        }
        if (screen.options == null || TextUtils.isEmpty(screen.options.url)) {
            throw new IllegalArgumentException("Category screen without url: " + screen.id);
        }
    }

    /**
     * A usable cell aspect: the given one when sane, else square.
     */
    public static float getPreviewAspect(float aspect) {
        return Utils.sanitizeScale(aspect);
    }

    public float getPreviewAspect() {
        return getPreviewAspect(previewAspect);
    }

    public boolean isFeedScreen() {
        return !TextUtils.isEmpty(extras);
    }

    @Override
    public boolean isValid() {
        return super.isValid() && !TextUtils.isEmpty(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(legacyId);
        dest.writeString(innerType);
        dest.writeInt(newCount);
        dest.writeString(preview);
        dest.writeFloat(previewAspect);
        dest.writeString(extras);
    }

    protected CategoryModel(Parcel in) {
        super(in.readLong(), TYPE);
        title = in.readString();
        legacyId = in.readString();
        innerType = in.readString();
        newCount = in.readInt();
        preview = in.readString();
        previewAspect = in.readFloat();
        extras = in.readString();
    }

    public static final Creator<CategoryModel> CREATOR = new Creator<CategoryModel>() {
        @Override
        public CategoryModel createFromParcel(Parcel source) {
            return new CategoryModel(source);
        }

        @Override
        public CategoryModel[] newArray(int size) {
            return new CategoryModel[size];
        }
    };
}
