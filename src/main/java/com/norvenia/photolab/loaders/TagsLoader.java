/*
 * Loads the tag chips for a feed screen from the server. On the first load it reads the screen's
 * stored options from the database into tags and searchTags. It then requests either a custom tag
 * search or the trending list. Analytics events record the request, the success and the failure.
 * tagsLoaded limits the options read to once per content change, and onContentChanged clears it.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.adapters.TagChipAdapter;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.Tags;
import com.norvenia.photolab.models.gson.Helper;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.List;

public class TagsLoader extends RetrofitLoader<List<CompositionAPI.Tag>, CompositionAPI> {

    public final Integer screenId;
    public Tags tags;
    public Tags searchTags;
    public boolean tagsLoaded;

    public TagsLoader(Context context, CompositionAPI camera, Integer screenId) {
        super(context, camera, null);
        this.screenId = screenId;
    }

    @Override
    public final List loadData(CompositionAPI client) throws IOException {

        // When screenId is null, tagsLoaded is never set, so tags and searchTags are cleared again
        // on every call.
        if (!tagsLoaded) {
            if(screenId == null) {
                tags = null;
                searchTags = null;
            } else {
                String options = DbHelper.getInstance(getContext()).getTabExtras(screenId);
                // When no options are stored, tags and searchTags keep their previous values, yet
                // tagsLoaded is still set to true.
                if(options != null) {
                    Content.Screen.Options configScreenOptions = Helper.getConfigGson()
                                .fromJson(options, Content.Screen.Options.class);
                    tags = configScreenOptions != null ? configScreenOptions.tags : null;
                    searchTags = configScreenOptions != null ? configScreenOptions.search : null;
                }
                tagsLoaded = true;
            }
        }

        VMAnalyticManager tagsAnalyticManager = AnalyticsWrapper.getManager(getContext());
        EventParams.Builder eventBuilder = EventParams.newBuilder();
        eventBuilder.putString("from", "feed");
        // "tags_requested" is sent on every call, even when the data already loaded is returned
        // without any request.
        tagsAnalyticManager.sendEvent("tags_requested", eventBuilder.getEventParams(), false);

        List result = (List) getData();
        // Data already loaded and non-empty is returned as it is, so the server is asked only when
        // nothing has been loaded yet.
        if(UtilsCommon.isEmpty(result)) {
            retrofit2.Response response = null;
            try {
                // A valid tags config selects its own search URL, and otherwise the trending
                // endpoint is used.
                if (Tags.Companion.isValid(this.tags)) {
                    response = client.searchCustom(tags.getCorrectUrl(getContext())).execute();
                } else {
                    response = client.searchTrending().execute();
                }

                // A 401 maps to UnauthorizedResponse and any other unsuccessful code maps to
                // ErrorServerResponse. Both land in the catch below before being rethrown.
                if(!response.isSuccessful()) {
                    if(response.code() == 401) {
                        throw new UnauthorizedResponse(response);
                    } else {
                        throw new ErrorServerResponse(response);
                    }
                }

                result = (List) response.body();

                if(result == null) {
                    throw new IllegalServerAnswer();
                }

                // The "more" chip is appended only when tags came back and the search config is
                // valid. The chip is added straight into the list returned as the response body.
                if (!UtilsCommon.isEmpty(result)
                        && Tags.Companion.isValid(this.searchTags)) {
                    result.add(TagChipAdapter.moreTag);
                }

                tagsAnalyticManager = AnalyticsWrapper.getManager(getContext());
                eventBuilder = EventParams.newBuilder();
                eventBuilder.putString("from", "feed");
                tagsAnalyticManager.sendEvent("tags_received", eventBuilder.getEventParams(), false);

            } catch (Throwable e) {
                tagsAnalyticManager = AnalyticsWrapper.getManager(getContext());
                eventBuilder = EventParams.newBuilder();
                eventBuilder.putString("from", "feed");
                // If the call failed before any response arrived, such as a network IOException,
                // statusCode is -1 and desc is the exception text. After a non-2xx response, the
                // real code and message are recorded instead.
                eventBuilder.putString("statusCode", String.valueOf(response != null ? response.code() : -1));
                eventBuilder.putString("desc", response != null ? response.message() : e.toString());
                tagsAnalyticManager.sendEvent("tags_received_fail", eventBuilder.getEventParams(), false);
                // The exception is rethrown after logging, so the loader still reports the
                // failure.
                throw e;
            }
        }
        return result;
    }

    @Override
    public final void onContentChanged() {
        // The flag is reset before super, so the load that follows the content change re-reads the
        // screen options.
        tagsLoaded = false;
        super.onContentChanged();
    }
}
