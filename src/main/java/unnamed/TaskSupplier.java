/*
 * Function0 whose invoke runs one of six small jobs chosen by an integer, casting a stored target
 * and argument to the types that job needs. Jobs 0 to 4 do the following in turn: mark which map
 * keys name existing files, look up a category, rename a processing result file, build a launch
 * intent from the trending feed with a random free template fallback, and copy a Uri into a temp
 * video file. Any other value asks a Banner whether it is active for a Context. Jobs 0 to 4 catch
 * Throwable around their main work and return null, an error state or the input instead of
 * throwing.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ShortcutActivity;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.services.Share;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.MediaStoreHelper;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import kotlin.jvm.functions.Function0;

import retrofit2.Response;

public final class TaskSupplier implements Function0 {
    @Override
    public final Object invoke() {
        Object value = null;
        switch(this.kind) {
            // Any kind other than 0 to 4 lands here; the boolean result is boxed into the Object
            // return.
            default: {
                Banner banner = (Banner)this.target;
                Context context = (Context)this.argument;
                return banner.isActiveToShow(context);
            }
            case 0: {
                ConstructorActivity constructorActivity = (ConstructorActivity)this.target;
                // The map is updated in place with file paths as keys. A value becomes true when
                // its path names an existing regular file, and other values are left as they were,
                // so a true is never reset to false. For example, {"/a.jpg": false} becomes
                // {"/a.jpg": true} if /a.jpg exists.
                Map map = (Map)this.argument;

                String key;
                Throwable th;
                // The labeled block separates two exits: a normal loop end returns the map
                // directly, while a failure breaks out to record the crash first, after which the
                // partly updated map is still returned.
                check: {
                    try {
                        Set keys = map.entrySet();
                        Iterator iterator = keys.iterator();

                        while(iterator.hasNext()) {
                            Map.Entry entry = (Map.Entry) iterator.next();
                            // A non-String key throws ClassCastException, and a map that rejects
                            // setValue throws too; both are recorded like any other failure.
                            key = (String) entry.getKey();
                            File file = new File(key);
                            if (file.isFile()) {
                                entry.setValue(true);
                            }
                        }
                    } catch (Throwable e) {
                        th = e;
                        break check;
                    }

                    return map;
                }

                AnalyticsUtils.recordCrash(constructorActivity.getApplicationContext(), (String)null, th);
                return map;
            }
            case 1: {
                NewPhotoChooserActivity category = (NewPhotoChooserActivity)this.target;
                Integer categoryId = (Integer)this.argument;
                category.getClass();
                // A failed lookup is logged with the template id and yields null; a successful one
                // returns whatever findCategory gave.
                try {
                    DbHelper dbHelper = DbHelper.getInstance(category);
                    value = dbHelper.findCategory(category.template.id, categoryId);
                } catch (Throwable t) {
                    String message = "Group not found. templateId : " + category.template.id;
                    Log.e(NewPhotoChooserActivity.LOG_TAG, message);
                }
                return value;
            }
            case 2: {
                ProcessingResultEvent banner = (ProcessingResultEvent)this.target;
                Uri context = (Uri)this.argument;

                try {
                    // Moves the file at resultUri's path to the target Uri's path. renameTo
                    // reports failure by returning false rather than throwing, so a false result
                    // is turned into CouldNotOpenImageException.
                    String templateId = banner.resultUri.getPath();
                    File t = new File(templateId);
                    templateId = context.getPath();
                    File target = new File(templateId);
                    if (t.renameTo(target)) {
                        // The new event is built from the old event's fields plus the target Uri.
                        ProcessingResultEvent result = new ProcessingResultEvent(banner.sessionId, banner.sourceUri,
                                context, banner.remoteUri, banner.trackingInfo, banner.cached, banner.info);
                        return StatedData.Companion.success(result);
                    }

                    throw new CouldNotOpenImageException();
                } catch (Throwable t) {
                    // Any failure, including a null path or a failed rename, becomes an error
                    // state instead of propagating.
                    StatedData.Companion companion = StatedData.Companion;
                    return companion.error(t);
                }
            }
            case 3: {
                ShortcutActivity banner = (ShortcutActivity)this.target;
                Context success = (Context)this.argument;
                banner.getClass();

                Throwable error;
                try {
                    CompositionAPI client = RestClient.getClient(success);
                    // execute() is a blocking Retrofit call, so this job must run off the main
                    // thread.
                    Response response = client.trendingFeed(null).execute();
                    boolean successful = response.isSuccessful();
                    okhttp3.Response raw = response.raw();
                    if (successful) {
                        // Feed listeners are notified as soon as the response is successful, even
                        // if an empty body then sends the job to the fallback.
                        FeedLoader.notifyFeedChanged((Context)banner);
                        List docs = (List)response.body();
                        if (docs.isEmpty()) {
                            throw new IllegalServerAnswer();
                        }

                        // A uniformly random document is chosen: with 5 documents, nextInt(5)
                        // yields 0 to 4. Its combo templates are initialized in the database
                        // before the intent is built.
                        Random random = new Random();
                        int idx = random.nextInt(docs.size());
                        CompositionAPI.Doc target = (CompositionAPI.Doc)docs.get(idx);
                        DbHelper t = DbHelper.getInstance(success);
                        t.initComboTemplates(target, true);
                        CompositionModel compositionModel = new CompositionModel(success, target, "shortcut");
                        Intent result = NewPhotoChooserActivity.newDeepLinkIntent(success, compositionModel);
                        // setFlags replaces any flags already on the intent with CLEAR_TOP alone.
                        result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        return result;
                    } else {
                        // When the parsed server error is null or empty, the HTTP reason phrase is
                        // used instead; the status code goes into HttpException either way.
                        String message = ErrorHandler.parseServerError(response);
                        Integer code = raw.code();
                        String message2 = message;
                        if (TextUtils.isEmpty((CharSequence)message2)) {
                            message2 = raw.message();
                        }

                        throw new HttpException(code, message2);
                    }
                } catch (Throwable t){
                    error = t;
                }


                // Every failure above lands here, whether HTTP error, empty body or parsing. The
                // fallback opens a random free template, and if that also fails the job returns
                // null.
                error.printStackTrace();

                try {
                    DbHelper dbHelper = DbHelper.getInstance(success);
                    Intent result = NewPhotoChooserActivity.newDeepLinkIntent(success, dbHelper.getRandomFreeTemplate());
                    result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    value = result;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return value;
            }
            case 4: {
                Context category = (Context)this.target;
                Uri context = (Uri)this.argument;
                try {
                    // The name is a fixed prefix plus a timestamp from MediaStoreHelper, placed in
                    // the app temp directory. On any failure the trace is printed and null is
                    // returned, so callers must handle a null Uri.
                    String fileName = "DollMe_Video_" + MediaStoreHelper.createTimestampName() + ".mp4";
                    File dir = UtilsCommon.getTempDir(category);
                    File result = new File(dir, fileName);
                    Share.saveUriToFile(category, context, result);
                    return Uri.fromFile(result);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return null;
            }
        }
    }

    /**
     * Target and argument types must match kind; for example, kind 2 needs a ProcessingResultEvent
     * and a Uri. A mismatch throws ClassCastException out of invoke, since every job casts them
     * before its try block.
     */
    public TaskSupplier(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }
    public final Object target;
    public final Object argument;
    public final int kind;
}
