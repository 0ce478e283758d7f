/*
 * Forwards to the rewarded video ad API's builders for load and show configuration and returns
 * each builder for the caller to configure.
 */
package unnamed;

import com.facebook.ads.Ad;
import com.facebook.ads.FullScreenAd;
import com.facebook.ads.internal.api.RewardedVideoAdApi;

public final class RewardedVideoAdConfigs {

    public static Ad.LoadConfigBuilder buildLoadConfig(RewardedVideoAdApi api) {
        return api.buildLoadAdConfig_2();
    }

    public static FullScreenAd.ShowConfigBuilder buildShowConfig(RewardedVideoAdApi api) {
        return api.buildShowAdConfig_2();
    }

}
