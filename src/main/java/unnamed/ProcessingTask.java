/*
 * Function0 for two activity jobs chosen by kind. Kind 0 asks AsyncPhotoChooseProcessor whether
 * the image at uri has no face; if so, it notifies the CameraPhotoChooserActivity and returns a
 * NoFace, otherwise null. Any other kind moves a post-processing result file onto uri's path and
 * clears cached files for uri. It then returns a StatedData success holding a copy of the event
 * that points at uri, or a StatedData error carrying whatever was thrown.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.norvenia.camera.activities.CameraPhotoChooserActivity;
import com.norvenia.photo.opeapi.exceptions.NoFace;
import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.services.PostprocessingCacheCleanerService;
import com.norvenia.photolab.utils.AsyncPhotoChooseProcessor;

import java.io.File;

import kotlin.jvm.functions.Function0;

public final class ProcessingTask implements Function0 {

    public final int kind;

    public final Uri uri;

    /**
     * Must be a CameraPhotoChooserActivity for kind 0 and a PostprocessingActivity otherwise, or
     * the cast in invoke throws ClassCastException.
     */
    public final ToolbarActivity activity;

    // A Context for kind 0, a ProcessingResultEvent otherwise.
    public final Object payload;

    public ProcessingTask(ToolbarActivity toolbarActivity, Object obj, Uri uri, int i) {
        this.kind = i;
        this.activity = toolbarActivity;
        this.payload = obj;
        this.uri = uri;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Uri uri = this.uri;
        Object obj = this.payload;
        ToolbarActivity toolbarActivity = this.activity;
        switch (this.kind) {
            case 0:
                CameraPhotoChooserActivity cameraPhotoChooserActivity = (CameraPhotoChooserActivity) toolbarActivity;
                Context context = (Context) obj;
                cameraPhotoChooserActivity.getClass();
                if (AsyncPhotoChooseProcessor.Companion.isNoFaceFound(context, uri)) {
                    cameraPhotoChooserActivity.onNoFaceDetected(context);
                    // The NoFace is returned, not thrown, so callers must check the result type. A
                    // null result means the check did not report a missing face.
                    return new NoFace();
                }
                return null;
            default:
                PostprocessingActivity postprocessingActivity = (PostprocessingActivity) toolbarActivity;
                ProcessingResultEvent processingResultEvent = (ProcessingResultEvent) obj;
                postprocessingActivity.getClass();
                try {
                    // Both paths come from Uri.getPath. A null path makes the File constructor
                    // throw NullPointerException, which the catch turns into an error result.
                    File file = new File(processingResultEvent.resultUri.getPath());
                    File file2 = new File(uri.getPath());
                    // renameTo reports failure by returning false rather than throwing, for
                    // example across file systems. The false case is therefore turned into
                    // CouldNotOpenImageException.
                    if (!file.renameTo(file2)) {
                        throw new CouldNotOpenImageException();
                    }
                    // Runs only after a successful move. The null third argument is passed through
                    // as is.
                    PostprocessingCacheCleanerService.deleteCachedFiles(postprocessingActivity.getApplicationContext(), uri, null);
                    // Copies every field of the original event except the result Uri, which
                    // becomes uri.
                    ProcessingResultEvent processingResultEvent2 = new ProcessingResultEvent(processingResultEvent.sessionId, processingResultEvent.kind, uri, processingResultEvent.extra, processingResultEvent.resultId, processingResultEvent.steps, processingResultEvent.flags);
                    return StatedData.Companion.success(processingResultEvent2);
                } catch (Throwable th) {
                    // Catching Throwable turns any failure in the move or cleanup, the rename one
                    // included, into an error result instead of letting it propagate.
                    return StatedData.Companion.error(th);
                }
        }
    }
}
