/*
 * Static wrappers that set charging and device-idle conditions on a DownloadManager.Request and
 * look up a Long key in a raw Map.
 */
package unnamed;

import android.app.DownloadManager;

import java.util.Map;

public final class DownloadRequestHelper {

    // Request.setRequiresCharging
    public static void applyChargingRequirement(DownloadManager.Request request, boolean requires) {
        request.setRequiresCharging(requires);
    }

    // Request.setRequiresDeviceIdle
    public static void applyDeviceIdleRequirement(DownloadManager.Request request, boolean requires) {
        request.setRequiresDeviceIdle(requires);
    }

    // Map.getOrDefault with default null
    public static Object lookupOrNull(Map map, Long key) {
        // A missing key and a key mapped to null both return null, so the result alone cannot tell
        // them apart.
        return map.getOrDefault(key, null);
    }

}
