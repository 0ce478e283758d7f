/*
 * Sets system bar behavior and light or dark bar appearance through a WindowInsetsController, and
 * reads the SDK extension version for API 30. Each call sits in its own DoNotInline static method.
 */
package unnamed;

import android.os.Build;
import android.os.ext.SdkExtensions;
import android.view.WindowInsetsController;

import androidx.annotation.DoNotInline;
import androidx.annotation.NonNull;

public final class WindowInsetsHelper {
    @DoNotInline
    public static void setSwipeTransientBars(@NonNull WindowInsetsController windowInsetsController) {
        // Bars hidden by the app reappear for a short time on a swipe from the screen edge, then
        // hide again on their own.
        windowInsetsController
                .setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @DoNotInline
    public static void setLightStatusBars(@NonNull WindowInsetsController windowInsetsController) {
        // setSystemBarsAppearance changes only the bits set in the mask, its second argument;
        // passing the flag as both value and mask turns on light status bars, which are drawn with
        // dark icons.
        windowInsetsController
                .setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    @DoNotInline
    public static void clearLightStatusBars(@NonNull WindowInsetsController windowInsetsController) {
        // A value of 0 with the same mask clears only that flag and leaves the navigation bar
        // appearance untouched.
        windowInsetsController
                .setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    @DoNotInline
    public static void setLightNavigationBars(@NonNull WindowInsetsController windowInsetsController) {
        // Uses the same mask rule as for the status bars; the navigation bar is then drawn with
        // dark icons.
        windowInsetsController
                .setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    @DoNotInline
    public static void clearLightNavigationBars(@NonNull WindowInsetsController windowInsetsController) {
        // Clears only the light navigation bar flag and leaves the status bar appearance as it is.
        windowInsetsController
                .setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    @DoNotInline
    public static int getSdkExtensionVersion() {
        // Reads the SDK extension version for the R (API 30) platform level.
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    }
}
