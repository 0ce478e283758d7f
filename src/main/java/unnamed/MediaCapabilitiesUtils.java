/*
 * Thin static wrappers over newer platform calls for media, display and the package manager; each
 * forwards its arguments and fills in any fixed values.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.media.ApplicationMediaCapabilities;
import android.media.metrics.PlaybackMetrics;
import android.view.Display;
import android.view.RoundedCorner;

import com.google.android.gms.internal.ads.zzauz;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;

public final class MediaCapabilitiesUtils {

    public static ApplicationMediaCapabilities.Builder newMediaCapabilitiesBuilder() {
        return new ApplicationMediaCapabilities.Builder();
    }

    public static PlaybackMetrics.Builder withPlayerVersion(PlaybackMetrics.Builder builder) {
        // Every builder passed through gets the same hard-coded player version string.
        return builder.setPlayerVersion("1.2.0-beta01");
    }

    public static RoundedCorner getRoundedCornerAt(int position, Display display) {
        // The position is one of the RoundedCorner position constants; the display returns null
        // when it has no information for that corner.
        return display.getRoundedCorner(position);
    }

    public static void requestPackageChecksums(PackageManager packageManager, String packageName, ArrayList trustedInstallers, zzauz resultReceiver) throws PackageManager.NameNotFoundException, CertificateEncodingException {
        // Splits are excluded and the checksum type mask is fixed. Results arrive asynchronously
        // through the listener argument, and a missing package throws NameNotFoundException.
        packageManager.requestChecksums(packageName, false, 8, trustedInstallers, resultReceiver);
    }

}
