/*
 * Collects the response of one Play Billing purchase query into shared lists and releases a latch,
 * logging how long the query took since startTime. The type tag only changes the log label:
 * "purchases" for 0 and "subscriptions" otherwise. In both cases the BillingResult goes into
 * purchases, the returned items go into results, and the latch is counted down once.
 */
package unnamed;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.norvenia.photolab.inapp.BillingWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class PurchaseQueryListener implements PurchasesResponseListener {

    public final int type;

    /**
     * Wall-clock milliseconds when the query began; for example, startTime 1000 and a callback at
     * 1250 log "250ms".
     */
    public final long startTime;
    /**
     * Receives the BillingResult of each callback.
     */
    public final List purchases;
    public final List results;
    public final CountDownLatch latch;

    public PurchaseQueryListener(final long startTime, final ArrayList purchases, final ArrayList results, final CountDownLatch latch, final int type) {
        this.type = type;
        this.startTime = startTime;
        this.purchases = purchases;
        this.results = results;
        this.latch = latch;
    }

    public final void onQueryPurchasesResponse(final BillingResult billingResult, final List list) {
        switch (this.type) {
            default:
                final boolean debug = BillingWrapper.DEBUG;
                final StringBuilder sb = new StringBuilder();
                sb.append("Querying subscriptions elapsed time: ");
                sb.append(System.currentTimeMillis() - this.startTime);
                sb.append("ms");
                Log.i("BillingWrapper", sb.toString());
                this.purchases.add(billingResult);
                this.results.addAll(list);
                // Counted down only after both lists are updated, so a thread returning from await
                // sees this response's entries.
                this.latch.countDown();
                break;
            case 0:
                final boolean debug2 = BillingWrapper.DEBUG;
                final StringBuilder sb2 = new StringBuilder();
                sb2.append("Querying purchases elapsed time: ");
                sb2.append(System.currentTimeMillis() - this.startTime);
                sb2.append("ms");
                Log.i("BillingWrapper", sb2.toString());
                this.purchases.add(billingResult);
                this.results.addAll(list);
                this.latch.countDown();
                break;
        }
    }
}
