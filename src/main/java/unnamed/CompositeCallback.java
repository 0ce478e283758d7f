/*
 * One object serves two unrelated callbacks, and the constructor used decides which role it can
 * play. The string constructor stores two strings, a time and StaticSessionData, which handle
 * passes to prepareNativeSession on the component the provider supplies. The ResultActivity
 * constructor stores the activity, a time, ResultInfo and a postprocessing kind, which onResult
 * forwards, together with the StatedData result, to ResultActivity.onPostprocessingResult.
 */
package unnamed;

import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponent;
import com.google.firebase.crashlytics.internal.model.StaticSessionData;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.utils.KtUtils;

public final class CompositeCallback implements Deferred.DeferredHandler, KtUtils.OnPostExecute {
    public final Object first;
    public final Object second;
    public final Object third;
    public final long time;

    public CompositeCallback(String str, String str2, long j, StaticSessionData staticSessionData) {
        this.first = str;
        this.second = str2;
        this.time = j;
        this.third = staticSessionData;
    }

    public CompositeCallback(ResultActivity resultActivity, long j, ResultInfo resultInfo, Postprocessing.Kind kind) {
        this.first = resultActivity;
        this.time = j;
        this.second = resultInfo;
        this.third = kind;
    }

    /**
     * Works only on an instance built by the ResultActivity constructor; on the other kind the
     * casts throw ClassCastException.
     */
    @Override
    public final void onResult(Object obj) {
        ResultActivity.onPostprocessingResult((ResultActivity) this.first, this.time, (ResultInfo) this.second, (Postprocessing.Kind) this.third, (StatedData) obj);
    }

    /**
     * Needs an instance from the string constructor and a provider whose get returns a
     * CrashlyticsNativeComponent, or a cast fails.
     */
    @Override
    public final void handle(Provider provider) {
        String str = (String) this.first;
        String str2 = (String) this.second;
        StaticSessionData staticSessionData = (StaticSessionData) this.third;
        ((CrashlyticsNativeComponent) provider.get()).prepareNativeSession(str, str2, this.time, staticSessionData);
    }
}
