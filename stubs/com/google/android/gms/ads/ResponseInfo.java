// Stand-in for com.google.android.gms.ads.ResponseInfo (Google Mobile Ads SDK, not served by any registry).
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.List;

/** What an ad response says about who served it. */
public final class ResponseInfo {
    private final String responseId;
    private final String mediationAdapterClassName;
    private final List<AdapterResponseInfo> adapterResponses;

    public ResponseInfo(String responseId, String mediationAdapterClassName, List<AdapterResponseInfo> adapterResponses) {
        this.responseId = responseId;
        this.mediationAdapterClassName = mediationAdapterClassName;
        this.adapterResponses = adapterResponses == null ? Collections.<AdapterResponseInfo>emptyList() : adapterResponses;
    }

    public String getResponseId() {
        return responseId;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return adapterResponses;
    }
}
