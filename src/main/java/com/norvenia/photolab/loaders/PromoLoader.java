package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.gson.Helper;

/**
 * The promo of a promo tab, read from the tab's content extras; null when the tab has none or
 * they fail to parse. Reloads when the tabs change.
 */
public class PromoLoader extends BasicCursorDataLoader<PromoLoader.PromoModel> {

    /**
     * What a promo shows and where its button leads: an in-app sku, an app package or a url.
     */
    public static class PromoModel {
        @SerializedName("image_url")
        public String imageUrl;
        @SerializedName("sku")
        public String sku;
        @SerializedName("package_name")
        public String packageName;
        @SerializedName("url")
        public String url;
    }

    public final int contentId;

    public PromoLoader(Context context, int contentId) {
        super(context);
        this.contentId = contentId;
    }

    @Override
    public final Cursor queryCursor() {
        return DbHelper.getInstance(getContext()).queryTabContent(contentId);
    }

    @Override
    public final PromoModel convertCursor(Cursor cursor) {
        String extras = DbHelper.getFirstString(cursor);
        if (TextUtils.isEmpty(extras)) {
            return null;
        }
        try {
            return Helper.getConfigGson().fromJson(extras, PromoModel.class);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
}
