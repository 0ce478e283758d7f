/*
 * Loads pages of effects for the current user, another user or the community. Setting offset
 * before a reload asks for the next page. loadData consumes the offset, resets it to zero, and
 * puts the already loaded list in front of the new page. isLastPage stops further requests once a
 * short page arrives. The content URI given to the base loader depends on type and userId.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.net.Uri;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.fragments.UserEffectsFragment;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class UserEffectsLoader extends RetrofitLoader<List<Effect>, CompositionAPI> {
    public static final Uri meEffectsUri = Utils.getContentUri("me/effects");
    public static final Uri communityEffectsUri = Utils.getContentUri("community-effects");

    public final UserEffectsFragment.Type type;
    public final int userId;
    /**
     * offset is read and cleared by each loadData call, so a reload without setting it again
     * fetches the first page.
     */
    public int offset = 0;
    public boolean isLastPage;

    public UserEffectsLoader(Context context, CompositionAPI client, UserEffectsFragment.Type type, int userId) {
        super(context, client, getTypeUri(type, userId));
        this.type = type;
        this.userId = userId;
    }

    private static Uri getTypeUri(UserEffectsFragment.Type type, int userId) {
        switch (type) {
            case ME:
                return meEffectsUri;
            case USER:
                // The user URI embeds the id; for example, userId 42 gives "effects/user/42".
                return Utils.getContentUri("effects/user/" + userId);
            case COMMUNITY:
                return communityEffectsUri;
            default:
                throw new IllegalArgumentException("type");
        }
    }

    @Override
    public final List<Effect> loadData(CompositionAPI client) throws IOException {

        int offset = this.offset;
        this.offset = 0;

        List<Effect> oldResult = getData();
        List<Effect> previousResult = null;
        // Earlier pages are kept only when paging, meaning offset is greater than 0 and data
        // exists. If the last page was already reached, the copy is returned without any request.
        if (!UtilsCommon.isEmpty(oldResult) && offset > 0) {
            previousResult = new ArrayList<>(oldResult);
            if (isLastPage) {
                return previousResult;
            }
        }

        isLastPage = false;

        Call<List<Effect>> call = null;
        switch (type) {
            case ME:
                // An offset of 0 uses the overload without an offset.
                call = offset == 0 ? client.meEffects() : client.meEffects(offset);
                break;
            case USER:
                // A userId of 0 or less leaves call null, which leads to the
                // IllegalArgumentException below.
                if (userId > 0) {
                    call = offset == 0 ? client.userEffects(userId) : client.userEffects(userId, offset);
                }
                break;
            case COMMUNITY:
                call = offset == 0 ? client.communityEffects() : client.communityEffects(offset);
                break;
        }

        if (call == null) {
            throw new IllegalArgumentException("Bad FeedType");
        }

        retrofit2.Response<List<Effect>> response = call.execute();
        if(!response.isSuccessful()) {
            if(response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new UnauthorizedResponse(response);
            } else {
                throw new ErrorServerResponse(response);
            }
        }

        List<Effect> result = response.body();

        if(result == null) {
            throw new IllegalServerAnswer();
        }

        // a page with fewer than 100 items is the last one
        isLastPage = UtilsCommon.isEmpty(result) || result.size() < 100;

        // For example, 100 loaded items followed by a page of 40 gives 140 items with the old ones
        // first, and isLastPage becomes true.
        if (!UtilsCommon.isEmpty(previousResult)) {
            result.addAll(0, previousResult);
        }

        return result;
    }
}
