/*
 * Receives activity-created notifications for two debugger screens and hands the new activity to a
 * static method on a.c, with the state, view and sdk objects captured at construction. The
 * activity is cast without a check, so the kind must match the activity actually created or a
 * ClassCastException results.
 */
package unnamed;

import android.app.Activity;

import com.applovin.mediation.MaxDebuggerAdUnitDetailActivity;
import com.applovin.mediation.MaxDebuggerWaterfallKeywordsActivity;

public final class DebuggerActivityCallback implements com.applovin.impl.sdk.utils.b_2.a_2 {
    public final com.applovin.impl.mediation.debugger.b.a.a_2 state;
    public final com.applovin.impl.mediation.debugger.ui.d.a_2 view;
    public final com.applovin.impl.sdk.o sdk;
    public final int kind;

    public DebuggerActivityCallback(com.applovin.impl.mediation.debugger.b.a.a_2 state,
            com.applovin.impl.mediation.debugger.ui.d.a_2 view, com.applovin.impl.sdk.o sdk, int kind) {
        this.kind = kind;
        this.state = state;
        this.view = view;
        this.sdk = sdk;
    }

    @Override
    public final void onActivityCreated(Activity activity) {
        int kind = this.kind;
        com.applovin.impl.mediation.debugger.ui.d.a_2 view = this.view;
        com.applovin.impl.mediation.debugger.b.a.a_2 state = this.state;
        com.applovin.impl.sdk.o sdk = this.sdk;
        // Only 0 takes the ad-unit detail path through c; every other value takes the waterfall
        // keywords path through b.
        switch (kind) {
            case 0:
                com.applovin.impl.mediation.debugger.ui.a.c.c(state, view, sdk, (MaxDebuggerAdUnitDetailActivity) activity);
                return;
            default:
                com.applovin.impl.mediation.debugger.ui.a.c.b(state, view, sdk, (MaxDebuggerWaterfallKeywordsActivity) activity);
                return;
        }
    }
}
