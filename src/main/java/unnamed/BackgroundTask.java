/*
 * Function0 that runs one of three background jobs picked by kind, each taking its input from
 * payload and using context. Kind 0 imports combo templates from a CompositionAPI.Doc into the
 * database. Kind 1 saves a Bitmap as a JPEG temp file and wraps its Uri in a
 * ProcessingResultEvent. Any other kind turns a list into CropNRotateModel entries and records
 * each source Uri as recent. The first two jobs return failures rather than throw them: a
 * Throwable in the first, a StatedData error in the second.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.norvenia.photolab.activities.NeuroPortraitLayoutActivity;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.jvm.functions.Function0;

public final class BackgroundTask implements Function0 {

    public final int kind;

    public final Context context;

    /**
     * Input whose type must match kind: a CompositionAPI.Doc for 0, a Bitmap for 1, a List
     * otherwise.
     */
    public final Object payload;

    public BackgroundTask(int i, Context context, Object obj) {
        this.kind = i;
        this.context = context;
        this.payload = obj;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Context context = this.context;
        Object obj = this.payload;
        FileOutputStream fileOutputStream = null;
        switch (this.kind) {
            case 0:
                CompositionAPI.Doc doc = (CompositionAPI.Doc) obj;
                try {
                    // Returns null on success and the caught Throwable on failure, so a caller
                    // tells them apart by checking for null.
                    DbHelper.getInstance(context).initComboTemplates(doc, false);
                    return null;
                } catch (Throwable th) {
                    th.printStackTrace();
                    return th;
                }
            case 1:
                // Kind 1 needs context to be a NeuroPortraitLayoutActivity, or the cast throws
                // ClassCastException.
                NeuroPortraitLayoutActivity neuroPortraitLayoutActivity = (NeuroPortraitLayoutActivity) context;
                Bitmap bitmap = (Bitmap) obj;
                File file;
                try {
                    // The file name is fixed, so each run writes to the same path in the temp dir
                    // and replaces the previous image.
                    file = new File(UtilsCommon.getTempDir(neuroPortraitLayoutActivity), "pp_neuro_portrait_.jpg");
                    fileOutputStream = new FileOutputStream(file);
                    // Quality 80 on the 0 to 100 JPEG scale.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                } catch (Throwable th2) {
                    try {
                        AnalyticsUtils.recordCrash(neuroPortraitLayoutActivity, null, th2);
                        th2.printStackTrace();
                        return StatedData.Companion.error(th2);
                    } finally {
                        UtilsCommon.closeSilently(fileOutputStream);
                        bitmap.recycle();
                    }
                }
                UtilsCommon.closeSilently(fileOutputStream);
                // After recycle the bitmap can no longer be drawn, so callers must use the
                // returned file Uri instead.
                bitmap.recycle();
                Uri uriFromFile = Uri.fromFile(file);
                // The event gets a session id from BaseEvent.nextRandom, the IMAGE kind, the file
                // Uri, a random UUID string as result id, an empty step list and 0 as flags.
                ProcessingResultEvent processingResultEvent = new ProcessingResultEvent(BaseEvent.nextRandom(), ProcessingResultEvent.Kind.IMAGE, uriFromFile, null, UUID.randomUUID().toString(), new ArrayList<CompositionStep>(0), 0);
                return StatedData.Companion.success(processingResultEvent);
            default:
                List list = (List) obj;
                ArrayList<CropNRotateModel> arrayListCreateListFrom = CropNRotateModel.createListFrom(list);
                // An empty model list skips all database work and is returned as is.
                if (!UtilsCommon.isEmpty(arrayListCreateListFrom)) {
                    RecentImageSource recentImageSource = RecentImageSource.getInstance(context);
                    for (CropNRotateModel cropNRotateModel : arrayListCreateListFrom) {
                        Uri uri = cropNRotateModel.uriPair.source.getUri();
                        // When insertRecent returns false, the Uri is added as a workspace
                        // instead.
                        if (!recentImageSource.insertRecent(uri, null, null)) {
                            recentImageSource.addWorkspace(uri, null);
                        }
                    }
                }
                return arrayListCreateListFrom;
        }
    }

    /**
     * Fixes kind at 2, which is handled by the default list job.
     */
    public BackgroundTask(Context context, ArrayList arrayList) {
        this.kind = 2;
        this.payload = arrayList;
        this.context = context;
    }
}
