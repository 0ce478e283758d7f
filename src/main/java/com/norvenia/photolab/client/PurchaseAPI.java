/*
 * Retrofit description of the purchase verification service, which returns the state of a
 * subscription identified by package name, subscription id and purchase token. The error code
 * constants name HTTP statuses that callers can compare against a failed response. Every
 * PurchaseInfo field is a boxed type, so a field absent from the JSON stays null.
 */
package com.norvenia.photolab.client;

import com.google.gson.annotations.SerializedName;
import com.norvenia.stickers.utils.UtilsCommon;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface PurchaseAPI {

    String TAG = UtilsCommon.getTag("PurchaseAPI");

    int ERROR_CODE_NOT_MATCH = 400;
    int ERROR_CODE_NOT_FOUND = 404;
    int ERROR_CODE_EXPIRED = 410;

    class PurchaseInfo {
        @SerializedName("cancelReason")
        public Integer cancelReason;

        @SerializedName("expiryTimeMillis")
        public Long expiryTimeMillis;

        @SerializedName("paymentState")
        public Integer paymentState;

        @SerializedName("orderId")
        public String orderId;

        @SerializedName("startTimeMillis")
        public Long startTimeMillis;

        @SerializedName("userCancellationTimeMillis")
        public Long userCancellationTimeMillis;

        @SerializedName("autoRenewing")
        public Boolean autoRenewing;

        @SerializedName("purchaseType")
        public Integer purchaseType;

        /**
         * Null fields print as "null"; orderId is wrapped in single quotes.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PurchaseInfo{");
            sb.append("cancelReason=").append(cancelReason);
            sb.append(", expiryTimeMillis=").append(expiryTimeMillis);
            sb.append(", paymentState=").append(paymentState);
            sb.append(", orderId='").append(orderId).append('\'');
            sb.append(", startTimeMillis=").append(startTimeMillis);
            sb.append(", userCancellationTimeMillis=").append(userCancellationTimeMillis);
            sb.append(", autoRenewing=").append(autoRenewing);
            sb.append(", purchaseType=").append(purchaseType);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * The path begins with a slash, so Retrofit resolves it from the host root and ignores any
     * path in the base URL.
     */
    @GET("/api/v2/androidpublisher/applications/{packageName}/subscriptions/{subscriptionId}/tokens/{token}")
    Call<PurchaseInfo> subscriptions(
            @Path("packageName") String packageName,
            @Path("subscriptionId") String subscriptionId,
            @Path("token") String token
    );

}
