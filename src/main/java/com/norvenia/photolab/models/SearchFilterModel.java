/*
 * A list item of type "search_filter" that wraps a SearchFilterInfo with its localized title and a
 * mutable effect count. It is parcelled by filter name and the title's JSON, and it is rebuilt by
 * looking the name up again with SearchFilterInfo.fromName.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.models.config.LocalizedString;

/**
 * A search filter suggestion in the effect search list: its title and how many effects it finds.
 */
public class SearchFilterModel extends TypedContent implements Parcelable {

    private static final String TYPE = "search_filter";

    public final SearchFilterInfo filterInfo;
    public final String filterName;
    public final LocalizedString text;
    /**
     * The constructor does not set this; it starts at 0 and is set afterwards, and the parcel
     * carries it.
     */
    public int count;

    public SearchFilterModel(long id, SearchFilterInfo filterInfo, LocalizedString text) {
        super(id, TYPE);
        this.filterInfo = filterInfo;
        this.filterName = filterInfo.name;
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(filterName);
        dest.writeString(text != null ? text.getJson() : null);
        dest.writeInt(count);
    }

    public static final Creator<SearchFilterModel> CREATOR = new Creator<SearchFilterModel>() {
        @Override
        public SearchFilterModel createFromParcel(Parcel source) {
            // All four values are read before the null check, so the reads follow the write order.
            // An unknown filter name then yields null instead of a model.
            long id = source.readLong();
            SearchFilterInfo info = SearchFilterInfo.fromName(source.readString());
            LocalizedString text = LocalizedString.fromJson(source.readString());
            int count = source.readInt();
            if (info == null) {
                return null;
            }
            SearchFilterModel model = new SearchFilterModel(id, info, text);
            model.count = count;
            return model;
        }

        @Override
        public SearchFilterModel[] newArray(int size) {
            return new SearchFilterModel[size];
        }
    };
}
