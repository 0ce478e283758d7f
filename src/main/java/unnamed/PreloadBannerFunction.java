/*
 * Three-argument Kotlin function that receives a banner, a HashMap and a coroutine Continuation,
 * checks whether the banner may be preloaded, and if so delegates to the network source's
 * placement loader.
 */
package unnamed;

import com.norvenia.photolab.domain.usecase.placement.PreloadPlacementUC;
import com.norvenia.photolab.models.Banner;

import java.util.HashMap;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function3;

public final class PreloadBannerFunction implements Function3 {
    public final PreloadPlacementUC preloadPlacementUC;

    public PreloadBannerFunction(PreloadPlacementUC preloadPlacementUC) {
        this.preloadPlacementUC = preloadPlacementUC;
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object first, Object second, Object third) {
        Banner banner = (Banner) first;
        HashMap hashMap = (HashMap) second;
        Continuation continuation = (Continuation) third;
        PreloadPlacementUC preloadPlacementUC = this.preloadPlacementUC;
        // Banners not active for preload in the use case's context return null, so the loader is
        // skipped.
        if (!banner.isActiveToPreload(preloadPlacementUC.context)) {
            return null;
        }
        // The continuation is passed through, so load's result comes back as is.
        return preloadPlacementUC.loadPlacementUC.getNetworkSource().getPlacementLoader().load(banner, hashMap, true, continuation);
    }
}
