/*
 * Loads image search results page by page and joins them into one SearchResult. A load with empty
 * text returns an empty result. Otherwise retryLoad selects continuing from the previous result's
 * nextOffset, and the earlier items are prepended to the new page. endReached is set when a page
 * is empty or the offset does not advance; after that, paging returns the saved items without a
 * request.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.text.TextUtils;

import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Response;

public class ImageSearchLoader extends RetrofitLoader<ImageSearchAPI.SearchResult, ImageSearchAPI> {

    public static final Long pageSize = 40L;

    /**
     * Page size rounded down to a multiple of the requested alignment, or null when none was
     * requested; passed as the page size of each search call.
     */
    public final Long pageAlignment;

    public String query;
    public String text;
    public boolean retryLoad;
    public boolean endReached;

    public ImageSearchLoader(Context context, ImageSearchAPI imageSearchAPI, String query, String text, int pageAlignment) {
        super(context, imageSearchAPI, null);
        this.query = query;
        this.text = text;

        // Example: alignment 3 gives 40 - (40 % 3) = 39, alignment 7 gives 35, and 0 or a negative
        // value gives null.
        this.pageAlignment = pageAlignment > 0 ? pageSize - (pageSize % pageAlignment) : null;
    }

    @Override
    public final ImageSearchAPI.SearchResult loadData(ImageSearchAPI data) throws IOException {
        if (TextUtils.isEmpty(text)) return new ImageSearchAPI.SearchResult();

        final ImageSearchAPI.SearchResult oldResult = getLastResult();

        // Offset 0 means a first page; the old result's offset is used only for a paging request.
        long oldNextOffsetId = 0;
        if (retryLoad && oldResult != null) {
            oldNextOffsetId = oldResult.nextOffset;
        }
        retryLoad = false;

        ArrayList savedList = null;
        // Earlier items are kept only when paging from a positive offset, and once the end is
        // reached they are returned without a request.
        if (oldResult != null && !UtilsCommon.isEmpty(oldResult.value) && oldNextOffsetId > 0) {
            savedList = new ArrayList<>(oldResult.value);
            if (endReached) {
                ImageSearchAPI.SearchResult result = new ImageSearchAPI.SearchResult();
                result.value = savedList;
                return result;
            }
        }

        endReached = false;

        // Zero becomes null, so a first page is requested without an offset.
        Long searchOffset = oldNextOffsetId != 0 ? (Long) oldNextOffsetId : null;
        retrofit2.Response<ImageSearchAPI.SearchResult> response;
        response = data.search(this.query, text, pageAlignment, null, searchOffset).execute();

        if (!response.isSuccessful()) {
            if (response.raw().code() == 401) {
                throw new UnauthorizedResponse(response);
            }
            throw new ErrorServerResponse(response);
        }
        ImageSearchAPI.SearchResult result = response.body();
        if (result == null) {
            throw new IllegalServerAnswer();
        }

        // The end is also reached when nextOffset does not move past the requested offset, for
        // example requesting 40 and getting back 40.
        endReached = UtilsCommon.isEmpty(result.value) || oldNextOffsetId >= result.nextOffset;

        // The saved items go first, so the returned list holds every page in order; an empty new
        // page returns the saved items alone.
        if (!UtilsCommon.isEmpty(savedList)) {
            if (UtilsCommon.isEmpty(result.value)) {
                result.value = savedList;
            } else {
                result.value.addAll(0, savedList);
            }
        }

        return result;
    }
}
