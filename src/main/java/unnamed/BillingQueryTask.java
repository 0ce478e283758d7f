/*
 * Starts SKU detail queries for subscription and in-app products through the wrapper's
 * BillingClient. With no client, it counts the latch down at once instead. Both queries report to
 * one shared BillingResponseListener, which receives the wrapper, a fresh result list and the
 * latch. The wrapper's retryCount is set to the total SKU count before any query is sent.
 */
package unnamed;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsParams;
import com.norvenia.photolab.inapp.BillingWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class BillingQueryTask implements Runnable {

    public final BillingWrapper wrapper;

    /**
     * Counted down here only when there is no client; otherwise it is handed to the response
     * listener.
     */
    public final CountDownLatch latch;
    public final int count;
    public final int subsCount;
    public final int inappCount;
    public final List subsSkus;
    public final List inappSkus;

    public BillingQueryTask(final BillingWrapper wrapper, final CountDownLatch latch, final int count, final int subsCount, final int inappCount, final List subsSkus, final List inappSkus) {
        this.wrapper = wrapper;
        this.latch = latch;
        this.count = count;
        this.subsCount = subsCount;
        this.inappCount = inappCount;
        this.subsSkus = subsSkus;
        this.inappSkus = inappSkus;
    }

    @Override
    public final void run() {
        final BillingWrapper wrapper = this.wrapper;
        final BillingClient billingClient = wrapper.billingClient;
        final CountDownLatch latch = this.latch;
        if (billingClient == null) {
            latch.countDown();
            // For example, count 2 lowers the latch by two, while count 1 or 0 lowers it by one.
            if (this.count > 1) {
                latch.countDown();
            }
            return;
        }
        // Example: 3 subscription SKUs and 2 in-app SKUs give retryCount 5, which also sets the
        // capacity of the shared list.
        wrapper.retryCount = this.subsCount + this.inappCount;
        final ArrayList list = new ArrayList<>(wrapper.retryCount);
        final BillingResponseListener billingResponseListener = new BillingResponseListener(wrapper, list, latch);
        // A zero count skips that query, so with both counts at 0 no query is sent and the
        // listener is never called.
        if (this.subsCount > 0) {
            final SkuDetailsParams.Builder subsBuilder = SkuDetailsParams.newBuilder();
            subsBuilder.setType("subs");
            // The SKU list is copied into a new ArrayList, so later changes to the caller's list
            // do not alter the built params.
            subsBuilder.setSkusList(new ArrayList<>(this.subsSkus));
            billingClient.querySkuDetailsAsync(subsBuilder.build(), billingResponseListener);
        }
        if (this.inappCount > 0) {
            final SkuDetailsParams.Builder inappBuilder = SkuDetailsParams.newBuilder();
            inappBuilder.setType("inapp");
            inappBuilder.setSkusList(new ArrayList<>(this.inappSkus));
            billingClient.querySkuDetailsAsync(inappBuilder.build(), billingResponseListener);
        }
    }
}
