/*
 * Retrofit description of the image search service, plus the Gson models it returns. tags lists
 * the tags for a tab. search pages through images using count and offset and returns nextOffset
 * for the next page. Celebrity holds an optional social account or, when none is given, a raw text
 * query, and converts to and from JSON with validation on both sides. SearchItem gives identity by
 * content URL for list diffing, and full equality over its three fields.
 */
package com.norvenia.photolab.client;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.diffutil.SameItem;
import com.norvenia.photolab.models.gson.Helper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ImageSearchAPI {
    String TAG = UtilsCommon.getTag("ImageSearchAPI");

    @GET("tags")
    Call<ArrayList<Tag>> tags(
            @Query("tab") String id
    );

    @GET("images/search")
    Call<SearchResult> search(
            @Query("tab") String id,
            @Query("q") String query,
            @Query("count") Long count,
            @Query("imageContent") String imageContent,
            @Query("offset") Long offset
    );

    class SearchResult {
        public ArrayList<SearchItem> value;

        /**
         * Primitive, so a field missing from the response reads as 0.
         */
        @SerializedName("nextOffset")
        public int nextOffset;

        @SerializedName("socialAccount")
        public Celebrity socialAccount;
    }

    class SearchItem implements SameItem {
        @SerializedName("contentUrl")
        public String contentUrl;
        @SerializedName("accentColor")
        public String accentColor;
        @SerializedName("thumbnailUrl")
        public String thumbnailUrl;

        @Override
        public boolean areItemTheSame(Object other) {
            // Two items are the same when their classes and content URLs match, even if thumbnail
            // or colour differ; equals then decides whether the contents changed.
            return getClass() == other.getClass()
                    && TextUtils.equals(contentUrl, ((SearchItem) other).contentUrl);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SearchItem that = (SearchItem) o;

            return TextUtils.equals(contentUrl, that.contentUrl)
                    && TextUtils.equals(thumbnailUrl, that.thumbnailUrl)
                    && TextUtils.equals(accentColor, that.accentColor);
        }
    }

    class Celebrity {
        public static final String TYPE_QUERY = "text_query";
        @SerializedName("value")
        public String value;
        @SerializedName("_type")
        public String type;

        public static boolean isValid(Celebrity celebrity) {
            return celebrity != null && !TextUtils.isEmpty(celebrity.value);
        }

        /**
         * When the account is missing or has an empty value, a non-empty imageQuery is wrapped as
         * a text_query entry. If both are empty, the result is null.
         */
        public static String toJson(Celebrity celebrity, String imageQuery) {
            if (!Celebrity.isValid(celebrity) && !TextUtils.isEmpty(imageQuery)) {
                celebrity = new Celebrity();
                celebrity.type = TYPE_QUERY;
                celebrity.value = imageQuery;
            }

            if (!Celebrity.isValid(celebrity)) {
                return null;
            }

            return Helper.getGson().toJson(celebrity);
        }

        public static Celebrity fromJson(String json) {
            // Empty input, a parse failure, or a parsed entry with an empty value all give null.
            if (TextUtils.isEmpty(json)) return null;

            try {
                Celebrity celebrity = Helper.getGson().fromJson(json, Celebrity.class);

                if (Celebrity.isValid(celebrity)) {
                    return celebrity;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return null;
        }

        public static String getValue(Celebrity celebrity) {
            return isValid(celebrity) ? celebrity.value : null;
        }

        /**
         * True only for entries built from a plain query, such as those toJson creates from
         * imageQuery.
         */
        public boolean isRawQuery() {
            return TYPE_QUERY.equals(type);
        }
    }

    class Tag {
        @SerializedName("tag")
        public String tag;
    }

}
