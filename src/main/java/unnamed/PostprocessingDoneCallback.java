package unnamed;

import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.utils.KtUtils;

/**
 * Hands the applied postprocessing result back to ResultActivity, with the start time of the
 * apply so the processing time can be logged.
 */
public final class PostprocessingDoneCallback implements KtUtils.OnPostExecute<Object> {

    public final ResultActivity activity;
    public final long startTime;
    public final ResultInfo resultInfo;
    public final Postprocessing.Kind kind;

    public PostprocessingDoneCallback(ResultActivity activity, long startTime, ResultInfo resultInfo, Postprocessing.Kind kind) {
        this.activity = activity;
        this.startTime = startTime;
        this.resultInfo = resultInfo;
        this.kind = kind;
    }

    @Override
    public final void onResult(Object result) {
        ResultActivity.onPostprocessingResult(activity, startTime, resultInfo, kind, (StatedData<?>) result);
    }
}
