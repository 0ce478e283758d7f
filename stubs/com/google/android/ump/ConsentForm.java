// Stand-in for com.google.android.ump.ConsentForm (User Messaging Platform SDK, not served by any registry).
package com.google.android.ump;

import android.app.Activity;

/** A consent form loaded from the consent service. */
public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        /** formError is null when the form closed without error. */
        void onConsentFormDismissed(FormError formError);
    }
}
