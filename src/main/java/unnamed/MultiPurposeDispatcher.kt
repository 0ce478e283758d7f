/*
 * Implements several unrelated library callback interfaces in one class, and only then() reads
 * mode. It supplies an ExtractorsFactory that yields a single MPEG-TS extractor, a DynamicColors
 * precondition that excludes four activity types, an ad-ID callback that registers the ID as a
 * test device, and a Task continuation that returns fixed codes. invoke and release have no
 * effect.
 */
package unnamed

import android.app.Activity
import android.net.Uri
import android.text.TextUtils

import androidx.media3.common.FlagSet
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.TsExtractor

import com.facebook.ads.AdSettings
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.color.DynamicColors
import com.google.common.collect.ImmutableList
import com.norvenia.photolab.sdkeyboard.activities.KbdBaseActivity
import com.norvenia.photolab.sdvideo.SdVideoActivity
import com.norvenia.photolab.sdvideo.SdVideoShareActivity
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.sdkeyboard.activities.SdKeyboardPhotoChooserActivity


class MultiPurposeDispatcher (public val mode:Int): Continuation<Any?, Any?>, DynamicColors.Precondition, KtUtils.OnPostExecute<String?>,ListenerSet.IterationFinishedEvent<AnalyticsListener?>,DrmSessionManager.DrmSessionReference,ExtractorsFactory{

    /**
     * Accepts analytics load-event details but keeps only mode; the other arguments are discarded.
     */
    constructor(
        time: AnalyticsListener.EventTime,
        errorCode: String?,
        totalLoadTime: Long,
        totalBytesLoaded: Long,
        mode: Int
    ):this(mode=mode)
    override fun invoke(p1: AnalyticsListener, p2: FlagSet) {
        p1 as AnalyticsListener

    }

    /**
     * The URI and response headers are ignored, so every source gets the same extractor list.
     */
    override fun createExtractors(uri: Uri, responseHeaders: MutableMap<String, MutableList<String>>): Array <Extractor> {
        return createExtractors()

    }


    override fun createExtractors(): Array <Extractor>{
        // MODE_SINGLE_PMT reads one program map table only, TimestampAdjuster(0) uses a first
        // sample timestamp of zero, and flags 0 with an empty closed-caption format list leave the
        // payload reader factory at its defaults.
        return arrayOf<Extractor>(
            TsExtractor(
                TsExtractor.MODE_SINGLE_PMT, TimestampAdjuster(0),
                DefaultTsPayloadReaderFactory(0, ImmutableList.of()),
                TsExtractor.DEFAULT_TIMESTAMP_SEARCH_BYTES
            )
        )
    }

    override fun onResult(p0: String?) {
        val adId = p0
        // TextUtils.isEmpty treats both null and a zero-length string as empty, so only a real ID
        // is registered.
        if (!TextUtils.isEmpty(adId)) {
            AdSettings.addTestDevice(adId)
        }
    }

    override fun release() {
    }

    override fun shouldApplyDynamicColors(activity: Activity, theme: Int): Boolean {
        // Returns true for every activity except the four listed video and keyboard types, which
        // therefore keep their theme colors.
        return activity !is SdVideoActivity &&
                activity !is SdVideoShareActivity &&
                activity !is KbdBaseActivity &&
                activity !is SdKeyboardPhotoChooserActivity
    }

    override fun then(p0: Task<Any?>): Any? {
        // The task argument is never read: mode 2 yields -1, mode 1 yields 403, and any other mode
        // throws.
        when(mode){
            2->{
                return -1
                        }
            1->{
                return 403
            }
            // Mode 4 and the other modes, lambdas of Firebase ML model downloader internals, are kept in
            // MultiPurposeDispatcherLibraryBranches.
            else -> throw IllegalArgumentException("mode $mode")
        }

    }


}
