/*
 * Serves two callback roles behind one class: a post-execute result handler and a consent-info
 * success listener. The four untyped constructor values mean something different on each path, so
 * callers must pass them in the order that path casts them. With kind 2, onResult forwards a
 * face-check result to the camera chooser; with any other kind, it finishes a portrait processing
 * request. onConsentInfoUpdateSuccess reports the consent status to analytics. It then either
 * publishes a success without a form or loads the consent form into the shared LiveData.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import androidx.lifecycle.MutableLiveData
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.camera.activities.CameraPhotoChooserActivity
import com.norvenia.photo.opeapi.exceptions.NoFace
import com.norvenia.photolab.activities.NeuroPortraitLayoutActivity
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.fragments.NeuroPortraitLayoutViewFragment
import com.norvenia.photolab.livedata.StatedData
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.utils.ErrorLocalization
import com.norvenia.photolab.utils.GDPRChecker
import com.norvenia.photolab.utils.GoogleMobileAdsConsentManager
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper

// kind selects which of the merged callbacks this instance serves
class MixedCallback(
    val target: Any?,
    val holder: Any?,
    val data: Any?,
    val extra: Any?,
    val kind: Int,
) : KtUtils.OnPostExecute<Any?>,
    ConsentInformation.OnConsentInfoUpdateSuccessListener {

    override fun onResult(result: Any?) {
        // Only kind 2 is special. Every other value, 0 and 1 included, takes the portrait branch
        // and throws ClassCastException if the stored values don't fit its casts.
        when (kind) {
            2 -> {
                CameraPhotoChooserActivity.onFaceCheckResult(
                    target as CameraPhotoChooserActivity,
                    holder as List<CropNRotateModel>, extra as Context, result as NoFace?
                )
            }

            else -> {
                (target as NeuroPortraitLayoutViewFragment).apply {
                    val activity = holder as NeuroPortraitLayoutActivity
                    val uri = data as String
                    val request_id = extra as String
                    val statedData = result as StatedData<*>
                    // This local data shadows the constructor property inside apply. A null
                    // payload counts as failure, whatever the error holds.
                    val data = (statedData.data as ProcessingResultEvent?)
                    if (data == null) {
                        // On failure, startTime is reset to 0 before the error is shown.
                        processingStats.startTime = 0L
                        ErrorLocalization.logAndShowError(
                            activity,
                            NeuroPortraitLayoutViewFragment.TAG,
                            statedData.error
                        )
                    } else {
                        // The lock frame is hidden only on success. On failure it keeps its
                        // current visibility.
                        this.lockFrame.visibility = View.GONE
                        startShare(activity, data, uri, request_id)
                    }
                }
            }
        }
    }

    override fun onConsentInfoUpdateSuccess() {
        // These bare casts smart-cast the properties for the rest of the method. A wrong argument
        // throws here, before any event is sent.
        target as Context
        holder as GoogleMobileAdsConsentManager
        data as MutableLiveData<StatedData<ConsentForm>>
        extra as Activity
        // The event is sent before the ads decision, so it is logged on both branches. is_eu goes
        // out as 1 or 0, and type is always 2.
        holder.consentStatus().let { statusVal ->
            val isEu = if (GDPRChecker.isGdprApplicable(target)) 1 else 0
            val manager = AnalyticsWrapper.getManager(target)
            val builder = EventParams.builder()
            builder.putString("status", statusVal)
            builder.putInt(isEu, "is_eu")
            builder.putInt(2, "type")
            manager.sendEvent("consent_status_received", builder.build(), false)
        }

        // If ads may already be requested, observers get a success holding a null form, so they
        // carry on without showing one.
        if (holder.consentInformation.canRequestAds()) {
            holder.consentStatus().let { status ->
                data.setValue(StatedData.success<ConsentForm?>(null) as StatedData<ConsentForm>)
            }
        } else {
            Log.i(GoogleMobileAdsConsentManager.TAG, "ConsentInfoUpdate loadConsentForm ${holder.consentStatus()}")
            // Two ConsentFormCallbacks instances wrap the same LiveData, one as the load-success
            // listener and one as the failure listener, so both outcomes reach data.
            UserMessagingPlatform.loadConsentForm(extra,
                ConsentFormCallbacks(data),
                ConsentFormCallbacks(data)
            )
        }
    }
}
