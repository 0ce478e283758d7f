/*
 * Dispatches taps on the repost, comment and like buttons for the composition currently held by
 * NewPhotoChooserActivity. Repost and comment each open a portrait screen with the composition as
 * an extra and the activity's theme applied, and comment also sends a "comments_tapped" analytics
 * event. Like sends the user to login when there is no user token. Otherwise it logs a like or
 * unlike event and enqueues the matching REST call, whose CompositionLikeCallback refetches the
 * composition once the server answers.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;
import android.view.View;

import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.portrait.CompositionCommentsActivityPortrait;
import com.norvenia.photolab.activities.portrait.CompositionRepostsActivityPortrait;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

class NewPhotoChooserActionClickListener implements View.OnClickListener {
    public final NewPhotoChooserActivity activity;

    public NewPhotoChooserActionClickListener(final NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        final NewPhotoChooserActivity activity = this.activity;
        // Taps can land while the activity is closing, and starting screens then would act on a
        // dead activity.
        if (UtilsCommon.isFinishingOrDestroyed(activity)) {
            return;
        }
        // Every branch below reads the composition, so a tap before it is loaded does nothing.
        if (activity.composition == null) {
            return;
        }
        // Resource ids are distinct, so although this check is a separate if, at most one branch
        // runs for a tap.
        if (view.getId() == R.id.btn_repost) {
            final CompositionModel composition = activity.composition;
            final Intent intent = new Intent(activity, CompositionRepostsActivityPortrait.class);
            intent.putExtra(TemplateModel.EXTRA, composition);
            activity.withExtraTheme(intent);
            activity.startActivity(intent);
        }
        if (view.getId() == R.id.btn_comment) {
            final String analyticId = activity.composition.getAnalyticId();
            final VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(activity);
            final EventParams.Builder builder = EventParams.newBuilder();
            builder.putString("compositionId", AnalyticsEvent.formatParam(analyticId));
            manager.sendEvent("comments_tapped", builder.params, false);
            final CompositionModel composition2 = activity.composition;
            final Intent intent = new Intent(activity, CompositionCommentsActivityPortrait.class);
            intent.putExtra(TemplateModel.EXTRA, composition2);
            activity.withExtraTheme(intent);
            activity.startActivity(intent);
        }
        else if (view.getId() == R.id.btn_like) {
            final CompositionModel composition3 = activity.composition;
            // The id is captured before the asynchronous call so the callback works on this
            // composition and not on whatever the activity holds when the reply arrives.
            final long id = composition3.id;
            if (!UserToken.hasToken(activity.getApplicationContext())) {
                // Without a token, nothing is logged or sent; the login screen is opened for a
                // like of this id, and its result returns to the activity under request code
                // 51735.
                final Intent intent = CompositionLoginActivity.createIntent(activity, CompositionLoginActivity.From.Like, id, false);
                activity.withExtraTheme(intent);
                activity.startActivityForResult(intent, 51735);
            }
            else {
                // meLiked selects both the analytics event and the REST call: true sends unlike
                // and "composition_unlike", false sends like and "composition_like".
                final boolean meLiked = composition3.meLiked;
                if (meLiked) {
                    final String analyticId = activity.composition.getAnalyticId();
                    final VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(activity);
                    final EventParams.Builder builder = EventParams.newBuilder();
                    builder.putString("compositionId", AnalyticsEvent.formatParam(analyticId));
                    manager.sendEvent("composition_unlike", builder.params, false);
                }
                else {
                    final String analyticId = activity.composition.getAnalyticId();
                    final String source = composition3.source;
                    final String tag = composition3.tag;
                    final int noAdPosition = composition3.noAdPosition;
                    final VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(activity);
                    final EventParams.Builder builder = EventParams.newBuilder();
                    builder.putString("compositionId", AnalyticsEvent.formatParam(analyticId));
                    // The value comes first and the key second in this builder call.
                    builder.putInt(noAdPosition, "position");
                    // The source is lower-cased with the default locale before formatting and is
                    // sent as tabLegacyId.
                    builder.putString("tabLegacyId", AnalyticsEvent.formatParam(source.toLowerCase()));
                    builder.putString("tag", tag);
                    manager.sendEvent("composition_like", builder.params, false);
                }
                (meLiked ? RestClient.getClient(activity).unlike(id) : RestClient.getClient(activity).like(id))
                        .enqueue(new CompositionLikeCallback(this, activity, id, composition3));
            }
        }
    }
}
