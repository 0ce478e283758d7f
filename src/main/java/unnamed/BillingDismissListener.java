/*
 * Turns the dismissal of a billing dialog into a BillingCancelledEvent, so subscribers on the
 * default EventBus learn of the cancellation; the listener holds the BillingWrapper it was built
 * with.
 */
package unnamed;

import android.content.DialogInterface;

import com.norvenia.photolab.events.BillingCancelledEvent;
import com.norvenia.photolab.inapp.BillingWrapper;

import org.greenrobot.eventbus.EventBus;

public final class BillingDismissListener implements DialogInterface.OnDismissListener {
    public final BillingWrapper billingWrapper;

    public BillingDismissListener(BillingWrapper billingWrapper) {
        this.billingWrapper = billingWrapper;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        boolean z = BillingWrapper.countryLoaded;
        // getClass here dereferences the wrapper, so a null billingWrapper throws
        // NullPointerException before anything is posted.
        this.billingWrapper.getClass();
        // Every dismissal, whatever its cause, posts a new BillingCancelledEvent on the bus
        // returned by EventBus.getDefault().
        EventBus.getDefault().post(new BillingCancelledEvent());
    }
}
