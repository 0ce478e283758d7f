package com.norvenia.photolab.activities.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import com.norvenia.photolab.activities.CompositionRepostsActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.UserProfileActivity;
import com.norvenia.photolab.activities.portrait.CategoryActivityPortrait;
import com.norvenia.photolab.activities.portrait.CompositionCommentsActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The per-type part of a deep link that needs the database or the server: it finds what the link
 * names (category, template, tab, composition, user, reposts, comment, neuro portraits) and builds
 * the intents to open, the main screen first. An async job publishes them through its LiveData for
 * the waiting observer; otherwise nobody waits and the job starts them itself.
 */
public final class DeepLinkJob {
    private static final String TAG = UtilsCommon.getTag("DeepLinkJob");

    private DeepLinkJob() {
    }

    /**
     * Runs on a background thread (DeepLinkJobLauncher). The LiveData gets PROCESS, then OK with the
     * intents (async only); a link whose item fails opens the main screen alone.
     */
    public static void process(@NonNull Context context, @NonNull DeepLinkJobInputData input,
                               @NonNull MutableLiveData<StatedData<Intent[]>> data) {
        data.postValue(StatedData.Companion.loading(0));
        final MutableLiveData<StatedData<Intent[]>> jobData = input.async ? data : null;
        final AnalyticsEvent.DeeplinkType type = input.getAnalyticsType() != null
                ? input.getAnalyticsType() : AnalyticsEvent.DeeplinkType.OTHER;
        final Uri uri = input.getUri();
        final int id = input.getId();
        try {
            Intent target;
            switch (input.getLinkType()) {
                case Category: {
                    CategoryModel category = DbHelper.getInstance(context).findCategory(0, id);
                    if (category == null) {
                        throw new IllegalArgumentException("Category not found: " + id);
                    }
                    target = new Intent(context, CategoryActivityPortrait.class);
                    target.putExtra("category", category);
                    break;
                }
                case Template: {
                    TemplateModel template = DbHelper.getInstance(context).getTemplate(id);
                    if (template == null) {
                        throw new IllegalArgumentException("Template not found: " + id);
                    }
                    target = NewPhotoChooserActivity.newDeepLinkIntent(context, template);
                    break;
                }
                case Tab:
                    // The tab is shown by the main screen itself.
                    report(context, input, type);
                    start(context, new Intent[]{MainActivity.createIntent(context, id, null,
                            AnalyticsEvent.CategorySelectedFrom.DEEPLINK)}, input.getInForeground(), jobData);
                    return;
                case Combo:
                    target = NewPhotoChooserActivity.newDeepLinkIntent(context, fetchComposition(context, id));
                    break;
                case Related:
                    target = CompositionRepostsActivity.createDeepLinkIntent(context, fetchComposition(context, id));
                    break;
                case Comment: {
                    // The comment id is the link's id, its composition the parent id.
                    CompositionModel composition = fetchComposition(context, input.getParentId());
                    CompositionAPI.Comment comment = execute(RestClient.getClient(context)
                            .getComment(input.getParentId(), id));
                    target = new Intent(context, CompositionCommentsActivityPortrait.class);
                    target.putExtra(TemplateModel.EXTRA, composition);
                    target.putExtra("comment_json", RestClient.getGson().toJson(comment));
                    target.putExtra("from_deep_link", true);
                    break;
                }
                case User: {
                    CompositionAPI.UserResult userResult = execute(RestClient.getClient(context).user(id));
                    if (userResult.user == null) {
                        throw new IllegalServerAnswer();
                    }
                    // The callback starts the intents, reports the open and releases the latch.
                    CountDownLatch latch = new CountDownLatch(1);
                    UserProfileActivity.openProfile(context, null, userResult.user, false, null,
                            new DeepLinkIntentCallback(context, input.getInForeground(), jobData, uri, type,
                                    input.getInstallTime(), latch));
                    if (!latch.await(30, TimeUnit.SECONDS)) {
                        throw new IllegalStateException("User profile intent timeout");
                    }
                    return;
                }
                case NeuroPortraits:
                    target = NeuroPortraitHelper.builtEntryPointIntent(context);
                    if (target == null) {
                        throw new IllegalStateException("No neuro portrait style");
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported link type: " + input.getLinkType());
            }
            report(context, input, type);
            start(context, new Intent[]{MainActivity.createIntent(context), target}, input.getInForeground(), jobData);
        } catch (Throwable e) {
            Log.e(TAG, "Deep link job failed: " + uri, e);
            DeepLinkAnalytics.reportDeepLink(context, input.getInForeground(), input.getV1(), input.getV2(),
                    input.getAction(), e.toString(), input.getLinkType().name(), uri, type, input.getInstallTime());
            // What the link names is not to be had: the user lands on the main screen, handed to
            // the waiting observer as any result is (it acts on no error but a web one).
            start(context, new Intent[]{MainActivity.createIntent(context)}, input.getInForeground(), jobData);
        }
    }

    /**
     * Hands the intents to the waiting observer through jobData, or starts them when there is none.
     */
    public static void start(@NonNull Context context, @NonNull Intent[] intents, boolean inForeground,
                             @Nullable MutableLiveData jobData) {
        if (jobData != null) {
            jobData.postValue(StatedData.Companion.success(intents));
        } else {
            startIntents(context, intents, inForeground);
        }
    }

    /**
     * Starts the intents from an activity as one back stack, the last one on top.
     */
    public static void startIntents(@NonNull Activity activity, @NonNull Intent[] intents) {
        if (UtilsCommon.isArrayEmpty(intents)) return;
        if (!ContextCompat.startActivities(activity, intents, null)) {
            activity.startActivity(intents[intents.length - 1]);
        }
    }

    /**
     * From a non-activity context the intents need a new task; an app in the background also gets
     * its old task cleared, as the links activity does.
     */
    private static void startIntents(@NonNull Context context, @NonNull Intent[] intents, boolean inForeground) {
        if (context instanceof Activity) {
            startIntents((Activity) context, intents);
            return;
        }
        if (UtilsCommon.isArrayEmpty(intents)) return;
        intents[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | (inForeground ? Intent.FLAG_ACTIVITY_CLEAR_TOP : Intent.FLAG_ACTIVITY_CLEAR_TASK));
        if (!ContextCompat.startActivities(context, intents, null)) {
            Intent last = new Intent(intents[intents.length - 1]);
            last.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(last);
        }
    }

    private static void report(Context context, DeepLinkJobInputData input, AnalyticsEvent.DeeplinkType type) {
        DeepLinkAnalytics.reportDeepLinkOpen(context, input.getUri(), type, null, input.getInstallTime());
    }

    private static CompositionModel fetchComposition(Context context, long id) throws Exception {
        CompositionAPI.Doc doc = execute(RestClient.getClient(context).fetchDoc(id));
        DbHelper.getInstance(context).initComboTemplates(doc, true);
        return new CompositionModel(context, doc, "deeplink");
    }

    /**
     * The body of a successful call; an HTTP error becomes HttpException, an empty body
     * IllegalServerAnswer.
     */
    private static <T> T execute(Call<T> call) throws Exception {
        Response<T> response = call.execute();
        if (!response.isSuccessful()) {
            String message = ErrorHandler.parseServerError(response);
            if (TextUtils.isEmpty(message)) {
                message = response.raw().message();
            }
            throw new HttpException(response.code(), message);
        }
        T body = response.body();
        if (body == null) {
            throw new IllegalServerAnswer();
        }
        return body;
    }
}
