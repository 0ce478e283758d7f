/*
 * Fetches the tag list of one tab through the search client, synchronously on the loader's
 * background thread, and turns any non-successful or empty reply into an exception, which
 * RetrofitLoader hands back as the response's error instead of data.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;

import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

/**
 * Loads the search tags of one image search tab.
 */
public class ImageTagLoader extends RetrofitLoader<List<ImageSearchAPI.Tag>, ImageSearchAPI> {

    public final String tab;

    public ImageTagLoader(Context context, ImageSearchAPI imageSearchAPI, String tab) {
        // With a null content uri no content observer is registered, so this loader reloads only
        // when it is forced or first started.
        super(context, imageSearchAPI, null);
        this.tab = tab;
    }

    @Override
    public final List<ImageSearchAPI.Tag> loadData(ImageSearchAPI client) throws IOException {
        retrofit2.Response<? extends List<ImageSearchAPI.Tag>> response = client.tags(tab).execute();
        if (!response.isSuccessful()) {
            // Checked first so that a 401 is reported as UnauthorizedResponse; every other non-2xx
            // code ends in ErrorServerResponse.
            if (response.raw().code() == 401) {
                throw new UnauthorizedResponse(response);
            }
            throw new ErrorServerResponse(response);
        }
        List<ImageSearchAPI.Tag> tags = response.body();
        // A successful reply whose body did not parse is treated as a bad answer, so null is never
        // delivered as the tag list.
        if (tags == null) {
            throw new IllegalServerAnswer();
        }
        return tags;
    }
}
