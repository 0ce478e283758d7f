/*
 * Runs after a composition document has been loaded and opens the screen that fits the user
 * activity that led to it. It hides the activity's progress indicator and builds a
 * CompositionModel with an analytics origin and user id. It then chooses an intent and starts it
 * from the ProfileInfoFragment held by the listener, with that fragment's extra theme applied.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;

import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.portrait.CompositionCommentsActivityPortrait;
import com.norvenia.photolab.activities.portrait.CompositionRepostsActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

public final class OpenCompositionCallback implements KtUtils.OnPostExecute {
    public final ProfileInfoFragment.SimpleOpenListener listener;
    public final CompositionAPI.Doc doc;
    public final ToolbarActivity activity;
    public final CompositionAPI.UserActivity.Type activityType;

    public final CompositionAPI.User user;
    public final Context context;
    public final int mode;
    public final CompositionAPI.Comment comment;

    public OpenCompositionCallback(ProfileInfoFragment.SimpleOpenListener listener,
                            CompositionAPI.Doc doc, ToolbarActivity activity,
                            CompositionAPI.UserActivity.Type activityType,
                            CompositionAPI.User user, Context context,
                            int mode, CompositionAPI.Comment comment) {
        this.listener = listener;
        this.doc = doc;
        this.activity = activity;
        this.activityType = activityType;
        this.user = user;
        this.context = context;
        this.mode = mode;
        this.comment = comment;
    }

    @Override
    public void onResult(Object objectT) {
        CompositionAPI.Doc doc = this.doc;
        // Invalid template models hide the progress indicator and return here.
        if (doc.isInvalidTemplateModels()) {
            activity.setProgressVisible(false);
            return;
        }

        activity.setProgressVisible(false);

        Context context = this.context;

        String from = activityType.getAnalyticsName();
        // Without a user, the analytics id is derived from the document id.
        String userId = user != null ? Integer.toString(user.uid) : CompositionAPI.Doc.createAnonAnalyticName(doc.id);
        CompositionModel model = new CompositionModel(context, doc, from, userId, -1);

        Intent intent;
        // mode icon2 takes priority over the activity type, so a REPOST with that mode still opens
        // the photo chooser; only this branch logs the template-selected event.
        if (mode == android.R.id.icon2 || activityType == CompositionAPI.UserActivity.Type.LIKE) {
            AnalyticsEvent.logCompositionTemplateSelected(context, model.getAnalyticId(), -1, from, userId);
            intent = NewPhotoChooserActivity.newIntent(activity, model);
        } else if (activityType == CompositionAPI.UserActivity.Type.NEW_COMMENT) {
            intent = new Intent(context, CompositionCommentsActivityPortrait.class);
            intent.putExtra(TemplateModel.EXTRA, model);
            // The comment is passed as Gson JSON and the extra marks the comments screen as opened
            // from a deep link.
            intent.putExtra("comment_json", RestClient.getGson().toJson(comment));
            intent.putExtra("from_deep_link", true);
        } else if (activityType == CompositionAPI.UserActivity.Type.REPOST) {
            intent = new Intent(context, CompositionRepostsActivityPortrait.class);
            intent.putExtra(TemplateModel.EXTRA, model);
        } else {
            // Any other activity type opens nothing; the progress indicator has already been
            // hidden.
            return;
        }

        ProfileInfoFragment fragment = listener.outer;
        // The theme is added to the intent before it is started so the new activity receives it.
        fragment.withExtraTheme(intent);
        fragment.startActivity(intent);
    }
}
