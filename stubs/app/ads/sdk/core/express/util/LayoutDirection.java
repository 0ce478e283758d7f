// Stand-in for app.ads.sdk.core.express.util.LayoutDirection (an ad SDK's helpers; no source in the
// tree and no registry serves it).
package app.ads.sdk.core.express.util;

import android.content.Context;
import android.view.View;

public final class LayoutDirection {
    private LayoutDirection() {
    }

    /** Whether the context's configuration lays out right to left. */
    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
