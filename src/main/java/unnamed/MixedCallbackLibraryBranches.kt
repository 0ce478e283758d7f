package unnamed

import android.app.Activity
import com.applovin.mediation.MaxDebuggerAdUnitDetailActivity

/**
 * Branches of MixedCallback that are lambdas of AppLovin (mediation debugger) internals; left out of the build
 * (see README): the served libraries hold the originals and no built code dispatches these ops.
 */
class MixedCallbackLibraryBranches(
    val target: Any?,
    val holder: Any?,
    val data: Any?,
    val extra: Any?,
    val kind: Int,
) : com.applovin.impl.sdk.utils.b_2.a_2,
    com.applovin.impl.mediation.debugger.ui.d.d.a_2 {

    /**
     * Maps the debugger screen to target, adUnit to holder, network to data and sdk to extra, and
     * fixes kind at 1.
     */
    constructor(
        screen: com.applovin.impl.mediation.debugger.ui.a.a_2,
        sdk: com.applovin.impl.sdk.o,
        adUnit: com.applovin.impl.mediation.debugger.b.a.a_2,
        network: com.applovin.impl.mediation.debugger.b.a.b_2
    ) : this(screen, adUnit, network, sdk, 1)

    override fun onActivityCreated(activity: Activity) {
        com.applovin.impl.mediation.debugger.ui.a.a_2.c(
            target as com.applovin.impl.mediation.debugger.ui.d.c,
            holder as com.applovin.impl.mediation.debugger.b.a.a_2,
            data as com.applovin.impl.mediation.debugger.b.a.b_2,
            extra as com.applovin.impl.sdk.o,
            activity as MaxDebuggerAdUnitDetailActivity
        )
    }

    /**
     * Casts assume the field layout set by the four-argument constructor; any other layout throws
     * ClassCastException.
     */
    override fun onClick(
        item: com.applovin.impl.mediation.debugger.ui.d.a_2,
        view: com.applovin.impl.mediation.debugger.ui.d.c
    ) {
        com.applovin.impl.mediation.debugger.ui.a.a_2.b(
            target as com.applovin.impl.mediation.debugger.ui.a.a_2,
            extra as com.applovin.impl.sdk.o,
            holder as com.applovin.impl.mediation.debugger.b.a.a_2,
            data as com.applovin.impl.mediation.debugger.b.a.b_2,
            item, view
        )
    }

}
