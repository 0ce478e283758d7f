/*
 * Retrofit service. Two form-encoded PUT calls to addtask queue a task, and two GET calls to
 * getresult fetch the outcome by request id.
 */
package com.norvenia.photo.opeapi.retrofit;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface Api {

	@FormUrlEncoded
	@PUT("addtask")
	Call<ProcessQueueResult> pushToQueue(@Query("combo_id") String comboId,
										 @Query("step") Integer step,
										 @Field("app_id") String appId,
										 @Field("data") String data,
										 @Field("sign_data") String signedData,
										 @Field("signature") String signature
	);

	/**
	 * Same queue call plus the two lvl signature fields. The combo id and step go in the query
	 * string, and the rest go in the form body.
	 */
	@FormUrlEncoded
	@PUT("addtask")
	Call<ProcessQueueResult> pushToQueue(@Query("combo_id") String comboId,
										 @Query("step") Integer step,
										 @Field("app_id") String appId,
										 @Field("data") String data,
										 @Field("sign_data") String signedData,
										 @Field("signature") String signature,
										 @Field("lvl_signed_data") String lvlSignedData,
										 @Field("lvl_signature") String lvlSignature
	);

	@GET("getresult")
	Call<ProcessResult> getResultUri(@Query("request_id") String requestId);

	/**
	 * Same endpoint as getResultUri, but the response is read into a different result type.
	 */
	@GET("getresult")
	Call<RawProcessResult> getRawResult(@Query("request_id") String requestId);
}
