// Stand-in for com.google.android.gms.ads.AdError (Google Mobile Ads SDK, not served by any registry).
package com.google.android.gms.ads;

/** An ad error: a code, a message and the domain that raised it. */
public class AdError {
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }

    /** A JSON object, as the SDK logs it. */
    @Override
    public String toString() {
        try {
            return new org.json.JSONObject().put("Code", code).put("Message", message).put("Domain", domain)
                    .put("Cause", "null").toString(2);
        } catch (org.json.JSONException e) {
            return "Error forming toString output.";
        }
    }
}
