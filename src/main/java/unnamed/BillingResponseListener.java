/*
 * Collects Play Billing SKU details from one or more query callbacks and reports the outcome of a
 * consume. For SKU queries, payload is an accumulating ArrayList and extra is a CountDownLatch,
 * both shared by every callback of one request. Each call logs its code and adds any results when
 * the code is 0. The last pending callback publishes a map keyed by SKU, and every call then
 * counts down. For consumes, payload and extra are two strings sent to analytics, and a successful
 * consume triggers a new inventory query on the wrapper.
 */
package unnamed;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.inapp.SkuDetailsLite;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

public final class BillingResponseListener implements ConsumeResponseListener, SkuDetailsResponseListener {
    public final BillingWrapper billingWrapper;
    public final Serializable payload;
    public final Object extra;

    /**
     * One class fills both listener roles, so what payload and extra hold depends on which
     * callback runs: an ArrayList and a CountDownLatch for SKU details, two Strings for consumes.
     * A mismatched pair throws ClassCastException at the casts.
     */
    public BillingResponseListener(BillingWrapper billingWrapper, Serializable serializable, Object obj) {
        this.billingWrapper = billingWrapper;
        this.payload = serializable;
        this.extra = obj;
    }

    @Override
    public final void onSkuDetailsResponse(BillingResult billingResult, java.util.List arrayList) {
        ArrayList arrayList2 = (ArrayList) this.payload;
        CountDownLatch countDownLatch = (CountDownLatch) this.extra;
        boolean loaded = BillingWrapper.countryLoaded;
        this.billingWrapper.getClass();
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        // Codes -1 and 2 to 6 log at error level, 1 logs at info, and any unlisted code goes
        // through Log.wtf. Only code 0 (BillingResponseCode.OK) adds its details to the shared
        // list.
        switch (responseCode) {
            case -1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                Log.e("BillingWrapper", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case 0:
                Log.i("BillingWrapper", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                if (!UtilsCommon.isEmpty(arrayList)) {
                    arrayList2.addAll(arrayList);
                    break;
                }
                break;
            case 1:
                Log.i("BillingWrapper", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                Log.wtf("BillingWrapper", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
        }
        // This check runs before countDown, so a count of 1 means this is the last outstanding
        // callback. For example, with a latch of 2 the first reply sees count 2 and skips
        // publishing, and the second sees count 1 and publishes. Nothing is published if the list
        // is still empty and this last reply failed.
        if (countDownLatch.getCount() <= 1 && (!UtilsCommon.isEmpty(arrayList2) || responseCode == 0)) {
            if (UtilsCommon.isEmpty(arrayList2)) {
                // Reached only when the last reply had code 0 but no call added any details, so
                // listeners receive null instead of an empty map.
                BillingWrapper.publishSkuDetails(null);
                StringBuilder sb = new StringBuilder(200);
                sb.append("onSkuDetailsResponse: Expected ");
                sb.append(this.billingWrapper.retryCount);
                sb.append(", Found null SkuDetails. Check to see if the SKUs you requested are correctly published in the Google Play Console.");
                Log.e("BillingWrapper", sb.toString());
            } else {
                // The TreeMap orders entries by SKU string and keeps one entry per SKU, so a SKU
                // returned twice counts once in size below. The static skuDetailsMap keeps the
                // full SkuDetails under the same keys.
                TreeMap treeMap = new TreeMap();
                Iterator it = arrayList2.iterator();
                while (it.hasNext()) {
                    SkuDetails skuDetails = (SkuDetails) it.next();
                    treeMap.put(skuDetails.getSku(), new SkuDetailsLite(skuDetails));
                    BillingWrapper.skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                }
                BillingWrapper.publishSkuDetails(treeMap);
                int size = treeMap.size();
                // Logged as success only when the number of distinct SKUs equals retryCount. For
                // example, retryCount 5 with 4 SKUs found logs an error that names both numbers.
                if (size == this.billingWrapper.retryCount) {
                    StringBuilder sb2 = new StringBuilder(83);
                    sb2.append("onSkuDetailsResponse: Found ");
                    sb2.append(size);
                    sb2.append(" SkuDetails");
                    Log.i("BillingWrapper", sb2.toString());
                } else {
                    StringBuilder sb3 = new StringBuilder(200);
                    sb3.append("onSkuDetailsResponse: Expected ");
                    sb3.append(this.billingWrapper.retryCount);
                    sb3.append(", Found ");
                    sb3.append(size);
                    sb3.append(" SkuDetails. Check to see if the SKUs you requested are correctly published in the Google Play Console.");
                    Log.e("BillingWrapper", sb3.toString());
                }
            }
        }
        // Counted down on every path, errors included, so a thread waiting on the latch is
        // released once all replies have arrived.
        countDownLatch.countDown();
    }

    public final void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        BillingWrapper billingWrapper = this.billingWrapper;
        String str2 = (String) this.payload;
        String str3 = (String) this.extra;
        boolean loaded = BillingWrapper.countryLoaded;
        billingWrapper.getClass();
        int responseCode = billingResult.getResponseCode();
        // On code 0 the success is logged and queryInventoryAsync(true) runs, and the method
        // returns before reaching the failure path.
        if (responseCode == 0) {
            AnalyticsEvent.logConsume(billingWrapper.context, str3, str2, BillingWrapper.bannerId, BillingWrapper.placement, true, null);
            billingWrapper.queryInventoryAsync(true);
            return;
        }
        // On failure the analytics event carries the readable code text, and a warning starting
        // with the payload string is logged.
        String describeResponseCode = BillingWrapper.describeResponseCode(responseCode);
        AnalyticsEvent.logConsume(billingWrapper.context, str3, str2, BillingWrapper.bannerId, BillingWrapper.placement, false, describeResponseCode);
        StringBuilder sb = new StringBuilder();
        sb.append(str2);
        sb.append(" consume failed ");
        sb.append(describeResponseCode);
        Log.w("BillingWrapper", sb.toString());
    }
}
