/*
 * Wraps single calls to newer platform APIs in DoNotInline static methods. These set a
 * BottomAppBar's two outline shadow colors to zero, check an image source type, and create a
 * tracing config builder.
 */
package unnamed;

import android.graphics.ImageDecoder;
import android.webkit.TracingConfig;

import androidx.annotation.DoNotInline;
import androidx.annotation.NonNull;

import com.google.android.material.bottomappbar.BottomAppBar;

public final class ViewShadowHelper {
    @DoNotInline
    public static void setAmbientShadowColorZero(BottomAppBar bottomAppBar) {
        // Color 0 is fully transparent, so the ambient part of the outline shadow draws nothing.
        bottomAppBar.setOutlineAmbientShadowColor(0);
    }

    @DoNotInline
    public static void checkImageSource(@NonNull Object imageSource) {
        // Throws ClassCastException unless the object is an ImageDecoder.Source.
        ImageDecoder.Source source = (ImageDecoder.Source) imageSource;
    }

    @DoNotInline
    public static void createTracingConfigBuilder() {
        new TracingConfig.Builder();
    }

    @DoNotInline
    public static void setSpotShadowColorZero(BottomAppBar bottomAppBar) {
        // Color 0 is fully transparent, so the spot part of the outline shadow draws nothing.
        bottomAppBar.setOutlineSpotShadowColor(0);
    }
}
