package com.norvenia.photolab.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.reflect.TypeToken;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.deeplink.DeepLinksActivity;
import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.gson.Helper;
import com.norvenia.photolab.utils.UrlOpener;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;
import java.util.Map;

/**
 * A link banner cell: a preview image (in the user's language), an optional title and the deep
 * link or web url it opens, shown to the devices its rules match.
 */
public class LinkModel extends TypedContent implements Parcelable {

    public static final String TAG = UtilsCommon.getTag("LinkModel");

    /**
     * JSON text of the localized title, or null.
     */
    public final String title;
    public final String preview;
    /**
     * Width / height of the banner; 0 when unknown.
     */
    public final float asp;
    public final String url;
    private final Map<String, List<String>> rules;

    public LinkModel(Context context, Content.Link link) {
        super(link.id, link.type != null ? link.type : Content.TYPE_LINK);
        title = link.title != null ? link.title.getJson() : null;
        preview = link.getPreview(context);
        asp = link.asp;
        url = link.url;
        rules = link.rules;
    }

    /**
     * The link entry stored in a content row's extras, with the row's id and type; null when the
     * row has no extras or they do not parse.
     */
    public static Content.Link getLinkFromExtras(Cursor cursor, ColumnIndex.Link column) {
        String json = column.extrasIndex >= 0 ? cursor.getString(column.extrasIndex) : null;
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            Content.Link link = Helper.getConfigGson().fromJson(json, Content.Link.class);
            if (link == null) {
                return null;
            }
            if (column.idIndex >= 0) {
                link.id = cursor.getInt(column.idIndex);
            }
            if (column.typeIndex >= 0) {
                link.type = cursor.getString(column.typeIndex);
            }
            return link;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean matchRules(Context context) {
        return Rules.match(context, rules);
    }

    public float getAsp(float defaultAsp) {
        return asp > 0f ? asp : defaultAsp;
    }

    public void onClick(BaseActivity activity, Fragment fragment) {
        onClick(activity, fragment, false);
    }

    /**
     * Opens the link: an app deep link in the app, anything else in the browser. Unless
     * ignoreRules, a link whose rules no longer match does nothing.
     */
    public void onClick(BaseActivity activity, Fragment fragment, boolean ignoreRules) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        if (!ignoreRules && !matchRules(activity)) {
            return;
        }
        Uri uri = Utils.parseUriOrNull(url);
        if (uri == null) {
            return;
        }
        LifecycleOwner owner = fragment != null ? fragment : activity;
        try {
            if (!DeepLinksActivity.handleInternalLink(activity, owner, uri)) {
                UrlOpener.openUrl(activity, uri);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(preview);
        dest.writeFloat(asp);
        dest.writeString(url);
        dest.writeString(rules != null ? Helper.getConfigGson().toJson(rules) : null);
    }

    protected LinkModel(Parcel in) {
        super(in.readLong(), in.readString());
        title = in.readString();
        preview = in.readString();
        asp = in.readFloat();
        url = in.readString();
        String rulesJson = in.readString();
        rules = rulesJson == null ? null
                : Helper.getConfigGson().fromJson(rulesJson, new TypeToken<Map<String, List<String>>>() {
                }.getType());
    }

    public static final Creator<LinkModel> CREATOR = new Creator<LinkModel>() {
        @Override
        public LinkModel createFromParcel(Parcel source) {
            return new LinkModel(source);
        }

        @Override
        public LinkModel[] newArray(int size) {
            return new LinkModel[size];
        }
    };
}
