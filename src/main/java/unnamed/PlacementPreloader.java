/*
 * Kotlin Function2 that takes a placement id string and a coroutine Continuation. It builds a
 * Banner for the id and, if the banner is active to preload, starts a load through the use case's
 * network placement loader and returns its result. Both kind values run the same steps.
 */
package unnamed;

import android.content.Context;

import com.norvenia.photolab.domain.usecase.placement.PreloadPlacementUC;
import com.norvenia.photolab.models.Banner;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public final class PlacementPreloader implements Function2 {

    public final int kind;

    public final PreloadPlacementUC useCase;

    public PlacementPreloader(PreloadPlacementUC preloadPlacementUC, int i) {
        this.kind = i;
        this.useCase = preloadPlacementUC;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // obj must be a String and obj2 a Continuation, or the casts throw ClassCastException.
        String str = (String) obj;
        Continuation continuation = (Continuation) obj2;
        Object objB = null;
        PreloadPlacementUC preloadPlacementUC = this.useCase;
        switch (this.kind) {
            case 0:
                // Throws NullPointerException here if the use case is null.
                preloadPlacementUC.getClass();
                Banner banner = new Banner(str, preloadPlacementUC.context);
                // An inactive banner returns null at once, without any network call.
                if (banner.isActiveToPreload(preloadPlacementUC.context)) {
                    // The load takes the Continuation, so the returned object may be the coroutine
                    // suspension marker rather than a finished result; the caller's coroutine
                    // machinery handles that.
                    objB = preloadPlacementUC.loadPlacementUC.getNetworkSource().getPlacementLoader().load(banner, null, true, continuation);
                    return objB;
                }
                return null;
            default:
                preloadPlacementUC.getClass();
                Banner banner2 = new Banner(str, preloadPlacementUC.context);
                if (banner2.isActiveToPreload(preloadPlacementUC.context)) {
                    objB = preloadPlacementUC.loadPlacementUC.getNetworkSource().getPlacementLoader().load(banner2, null, true, continuation);
                    return objB;
                }
                return null;
        }
    }
}
