/*
 * Reports the outcome of consent-form loading into one LiveData. A preloaded form is published as
 * a success value. A form-load failure and a consent-info update failure are both published as an
 * error that wraps the FormError message, and each outcome is also logged under the consent
 * manager's tag. From the value alone, observers cannot tell the two kinds of failure apart.
 */
package unnamed

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.norvenia.photolab.livedata.StatedData
import com.norvenia.photolab.utils.GoogleMobileAdsConsentManager

class ConsentFormCallbacks(
    val preloadFormLiveData: MutableLiveData<StatedData<ConsentForm>>,
) : ConsentInformation.OnConsentInfoUpdateFailureListener,
    UserMessagingPlatform.OnConsentFormLoadSuccessListener,
    UserMessagingPlatform.OnConsentFormLoadFailureListener {
    override fun onConsentFormLoadFailure(formError: FormError) {
        Log.w(GoogleMobileAdsConsentManager.TAG, "loadConsentForm formError $formError")
        preloadFormLiveData.setValue(StatedData.error(Exception(formError.message)))
    }

    override fun onConsentFormLoadSuccess(form: ConsentForm) {
        Log.i(GoogleMobileAdsConsentManager.TAG, "form preloaded $form")
        preloadFormLiveData.setValue(StatedData.success(form))
    }

    override fun onConsentInfoUpdateFailure(formError: FormError) {
        Log.w(GoogleMobileAdsConsentManager.TAG, "requestConsentError $formError")
        preloadFormLiveData.setValue(StatedData.error(Exception(formError.message)))
    }
}
