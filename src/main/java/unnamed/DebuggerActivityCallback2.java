/*
 * Runs when an activity is created, handing a stored mediation debugger item, the SDK object and
 * the new activity to a static helper in d; the selector fixed at construction picks the helper
 * and the expected activity class.
 */
package unnamed;

import android.app.Activity;

import com.applovin.mediation.MaxDebuggerAdUnitDetailActivity;
import com.applovin.mediation.MaxDebuggerAdUnitWaterfallsListActivity;

public final class DebuggerActivityCallback2 implements com.applovin.impl.sdk.utils.b_2.a_2 {
    public final int type;
    public final com.applovin.impl.mediation.debugger.b.a.a_2 debuggerItem;
    public final com.applovin.impl.sdk.o sdk;

    public DebuggerActivityCallback2(com.applovin.impl.mediation.debugger.b.a.a_2 item, com.applovin.impl.sdk.o sdk, int i) {
        this.type = i;
        this.debuggerItem = item;
        this.sdk = sdk;
    }

    @Override
    public final void onActivityCreated(Activity activity) {
        com.applovin.impl.sdk.o sdk = this.sdk;
        com.applovin.impl.mediation.debugger.b.a.a_2 item = this.debuggerItem;
        switch (this.type) {
            case 0:
                // Selector 0 expects a MaxDebuggerAdUnitDetailActivity; any other value expects
                // the waterfalls list activity, and a mismatch throws ClassCastException.
                com.applovin.impl.mediation.debugger.ui.a.d.b(item, sdk, (MaxDebuggerAdUnitDetailActivity) activity);
                return;
            default:
                com.applovin.impl.mediation.debugger.ui.a.d.d(item, sdk, (MaxDebuggerAdUnitWaterfallsListActivity) activity);
                return;
        }
    }
}
