/*
 * Helpers for the composition API. One starts an auth or migration call tagged with the device id.
 * The other two convert between a comma-separated list of fixed-property codes and a bit mask.
 * getFixedMask and getFixedPropsString share the same code-to-bit table, so for known codes they
 * undo each other.
 */
package com.norvenia.photolab.client;

import android.content.Context;
import android.text.TextUtils;

import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;

import java.util.ArrayList;

import retrofit2.Call;

public class ApiHelper {
    public static Call<CompositionAPI.AuthResult> auth(Context context, SocialProvider provider, String accessToken, boolean migrate) {
        // makes sure the device info is initialized before the static id is read
        AnalyticsDeviceInfo.getInstance(context, null);
        // deviceId is a static field, read only after the getInstance call above has run.
        String deviceId = AnalyticsDeviceInfo.deviceId;
        CompositionAPI client = RestClient.getClient(context);

        // Both paths send the provider name, token and device id; the flag only picks the
        // endpoint.
        if (migrate) {
            return client.migrate(provider.getName(), accessToken, deviceId);
        }

        return client.auth(provider.getName(), accessToken, deviceId);
    }

    public static int getFixedMask(String fixed) {
        // A string shorter than three characters cannot hold any code, so it gives 0.
        if(fixed == null || fixed.length() < 3) {
            return 0;
        }
        int mask = 0;
        // Codes must match exactly; unknown or padded entries such as " rot" are ignored. For
        // example, "pos,scl,del" gives 0x01 | 0x04 | 0x08 = 0x0D.
        String[] values = fixed.split(",");
        for(String value : values) {
            switch (value) {
                case "pos":
                    mask |= 0x01;
                    break;
                case "rot":
                    mask |= 0x02;
                    break;
                case "scl":
                    mask |= 0x04;
                    break;
                case "txt":
                    mask |= 0x10;
                    break;
                case "clr":
                    mask |= 0x20;
                    break;
                case "tfc":
                    mask |= 0x40;
                    break;
                case "stl":
                    mask |= 0x80;
                    break;
                case "del":
                    // del takes bit 0x08, between scl and txt, even though it is checked last.
                    mask |= 0x08;
                    break;
            }
        }
        return mask;
    }

    public static String getFixedPropsString(int fixedPropsFlags) {
        // Zero maps to null rather than an empty string, and getFixedMask(null) returns 0, so the
        // round trip holds.
        if(fixedPropsFlags == 0) {
            return null;
        }
        ArrayList<String> fixedProps = new ArrayList<>();
        if((fixedPropsFlags & 0x01) != 0) {
            fixedProps.add("pos");
        }
        if((fixedPropsFlags & 0x02) != 0) {
            fixedProps.add("rot");
        }
        if((fixedPropsFlags & 0x04) != 0) {
            fixedProps.add("scl");
        }
        if((fixedPropsFlags & 0x10) != 0) {
            fixedProps.add("txt");
        }
        if((fixedPropsFlags & 0x20) != 0) {
            fixedProps.add("clr");
        }
        if((fixedPropsFlags & 0x40) != 0) {
            fixedProps.add("tfc");
        }
        if((fixedPropsFlags & 0x80) != 0) {
            fixedProps.add("stl");
        }
        if((fixedPropsFlags & 0x08) != 0) {
            fixedProps.add("del");
        }
        // Output order is fixed by the checks above, not by the input order; 0x0D gives
        // "pos,scl,del". Bits outside the table are dropped.
        return TextUtils.join(",", fixedProps);
    }
}
