/*
 * Loads the comment feed of one post through CompositionAPI. A positive pendingLimit makes the
 * next load request that limit and keep the already loaded comments ahead of the new ones. Until
 * it succeeds, each load also fetches the post's comment count and posts a sticky
 * CommentsCountChangedEvent when the count differs. endReached tracks whether further appending
 * loads can be skipped.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.net.Uri;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.CompositionAPI.Comment;
import com.norvenia.photolab.client.CompositionAPI.CommentFeed;
import com.norvenia.photolab.events.CommentsCountChangedEvent;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class CommentsLoader extends RetrofitLoader {
    /**
     * Collapses runs of newlines into one, so "a\n\n\nb" becomes "a\nb".
     */
    public final Pattern newlinePattern = Pattern.compile("\n+");
    public static final Uri commentsUri = Utils.getContentUri("comments");

    public final long postId;
    public int commentsCount;
    public boolean needsCommentsCount = true;
    public boolean endReached;
    // 0 loads from scratch, any other value is passed to the request and the new comments are added after the loaded ones
    public int pendingLimit = 0;

    public CommentsLoader(Context context, CompositionAPI api, long postId, int commentsCount) {
        super(context, api, commentsUri);
        this.postId = postId;
        this.commentsCount = commentsCount;
    }

    @Override
    public final Object loadData(Object apiObject) throws IOException {
        final CompositionAPI api = (CompositionAPI) apiObject;
        // pendingLimit is read and reset, so each value applies to a single load.
        final int limit = pendingLimit;
        pendingLimit = 0;
        final CommentFeed oldData = (CommentFeed) getData();
        // Old comments are kept only when a non-empty feed exists and limit is above 0; otherwise
        // the feed is loaded from scratch.
        final ArrayList<Comment> oldComments = oldData == null || UtilsCommon.isEmpty(oldData.comments) || limit <= 0 ? null : new ArrayList<>(oldData.comments);
        // Once the end has been reached, an appending load returns the held feed without a
        // request.
        if (oldComments != null && endReached) return oldData;
        endReached = false;

        final retrofit2.Response<CommentFeed> response = (limit == 0 ? api.comments(postId) : api.comments(postId, limit)).execute();
        if (!response.isSuccessful()) {
            // A 401 status raises UnauthorizedResponse, and any other unsuccessful status raises
            // ErrorServerResponse.
            if (response.raw().code() == 401) {
                throw new UnauthorizedResponse(response);
            }
            throw new ErrorServerResponse(response);
        }

        final CommentFeed feed = response.body();
        if (feed == null) {
            throw new IllegalServerAnswer();
        }

        // Failures of the count fetch are only printed; needsCommentsCount stays true, so the next
        // load tries again.
        if (needsCommentsCount) {
            try {
                final retrofit2.Response<CompositionAPI.Doc> docResponse = api.fetchDoc(postId).execute();
                final int fetchedCommentsCount = docResponse.body().amountComments;
                if (fetchedCommentsCount != commentsCount) {
                    commentsCount = fetchedCommentsCount;
                    EventBus.getDefault().postSticky(new CommentsCountChangedEvent(postId, commentsCount));
                }
                needsCommentsCount = false;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // An empty page means no more comments.
        boolean endReached = UtilsCommon.isEmpty(feed.comments);
        for (Comment comment : feed.comments) {
            comment.text = newlinePattern.matcher(comment.text).replaceAll("\n");
        }
        if (!UtilsCommon.isEmpty(oldComments)) {
            // An empty page keeps the old list; otherwise the old comments are placed first. For
            // example, 20 held plus 10 new gives 30 with the held ones first.
            if (endReached) {
                feed.comments = oldComments;
            } else {
                feed.comments.addAll(0, oldComments);
            }
        }

        // The end is also reached when feed.getCount() equals commentsCount, for example 30 of 30.
        this.endReached = endReached || feed.getCount() == commentsCount;

        return feed;
    }
}
