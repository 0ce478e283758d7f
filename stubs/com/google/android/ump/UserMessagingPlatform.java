// Stand-in for com.google.android.ump.UserMessagingPlatform (User Messaging Platform SDK, not served by any registry).
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Entry point of the consent service. The stand-in has no consent server: an info update reports
 * consent as not required (after which ads may be requested) and no form is ever available.
 */
public final class UserMessagingPlatform {
    private static final int FORM_UNAVAILABLE = 3;

    private static ConsentInformation consentInformation;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) {
            consentInformation = new NotRequiredConsent();
        }
        return consentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       final OnConsentFormLoadFailureListener failureListener) {
        post(() -> failureListener.onConsentFormLoadFailure(
                new FormError(FORM_UNAVAILABLE, "No available form can be built.")));
    }

    public static void showPrivacyOptionsForm(Activity activity, final ConsentForm.OnConsentFormDismissedListener listener) {
        post(() -> listener.onConsentFormDismissed(
                new FormError(FORM_UNAVAILABLE, "Privacy options form is not required.")));
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Consent state when no consent is required: ads may be requested, no form is offered. */
    static final class NotRequiredConsent implements ConsentInformation {
        private int status = ConsentStatus.UNKNOWN;

        /** True once an update has reported that no consent is required. */
        @Override
        public synchronized boolean canRequestAds() {
            return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
        }

        @Override
        public synchronized int getConsentStatus() {
            return status;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return false;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             final OnConsentInfoUpdateSuccessListener successListener,
                                             OnConsentInfoUpdateFailureListener failureListener) {
            synchronized (this) {
                status = ConsentStatus.NOT_REQUIRED;
            }
            post(successListener::onConsentInfoUpdateSuccess);
        }

        @Override
        public synchronized void reset() {
            status = ConsentStatus.UNKNOWN;
        }
    }
}
