/*
 * Static wrappers around single Android API calls for performance points, window insets builders,
 * notification delegates and the WebView render process client; two setters pass fixed values
 * instead of caller data.
 */
package unnamed;

import android.app.NotificationManager;
import android.media.MediaCodecInfo;
import android.view.WindowInsets;
import android.webkit.WebView;

public final class PlatformApiHelper {
    /**
     * Arguments go in the PerformancePoint constructor's order: width, height, frame rate.
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint newPerformancePoint(int i, int i2, int i3) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3);
    }

    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static void noOp() {
    }

    public static void setGmsNotificationDelegate(NotificationManager notificationManager) {
        // Hands notification delegation to the package named by this fixed string;
        // clearNotificationDelegate undoes it by passing null.
        notificationManager.setNotificationDelegate("com.google.android.gms");
    }

    public static void clearWebViewRenderProcessClient(WebView webView) {
        webView.setWebViewRenderProcessClient(null);
    }

    public static void clearNotificationDelegate(NotificationManager notificationManager) {
        notificationManager.setNotificationDelegate(null);
    }
}
