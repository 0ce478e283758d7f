// Stand-in for app.ads.sdk.core.express.util.DimensionUtils (an ad SDK's helpers; no source in the tree
// and no registry serves it).
package app.ads.sdk.core.express.util;

import android.content.Context;
import android.content.res.Resources;

public final class DimensionUtils {
    private DimensionUtils() {
    }

    /** dp to pixels with the context's density (the system density when context is null). */
    public static float dpToPx(Context context, float dp) {
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return dp * res.getDisplayMetrics().density;
    }
}
