package com.norvenia.photolab.client

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.norvenia.photolab.inapp.UserIdsSource
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.network.OkHttpUtils
import com.norvenia.photolab.utils.singleton.SingletonHolder1
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import unnamed.ClientInterceptor

/**
 * Client of the photo pack service, which makes the paid AI photo packs that web pages sell: it
 * tells whether a pack is ready. Each check carries the user's purchases (UserIdsSource), by
 * which the service knows the buyer, and every request the device parameters.
 */
class PhotoPackClient private constructor(context: Context) {

    private val appContext: Context = context.applicationContext

    val api: PhotoPackAPI by lazy {
        val client = OkHttpUtils.getClient(appContext).newBuilder()
            .addInterceptor(ClientInterceptor(appContext, 0))
            .build()
        Retrofit.Builder()
            .baseUrl(Utils.withAppSchemeAsString(appContext, BASE_URL))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(RestClient.getGson()))
            .build()
            .create(PhotoPackAPI::class.java)
    }

    interface PhotoPackAPI {
        @POST("pack/check")
        fun checkPack(@Body request: CheckRequest): Call<CheckResult>
    }

    class CheckRequest(
        @SerializedName("pack_id") val packId: String,
        @SerializedName("purchases") val purchases: UserIdsSource.PurchasesData,
    )

    class CheckResult(
        @SerializedName("pack_id") val packId: String?,
        @SerializedName("ready") val ready: Boolean,
    )

    /**
     * A store purchase as the service checks it: its token, product, original JSON (base64) and
     * signature.
     */
    data class PurchaseInfo(
        @SerializedName("purchase_token") val purchaseToken: String,
        @SerializedName("product_id") val productId: String?,
        @SerializedName("original_json") val originalJson: String,
        @SerializedName("signature") val signature: String,
    )

    companion object : SingletonHolder1<PhotoPackClient, Context>(::PhotoPackClient) {
        private const val BASE_URL = "https://photopacks.api.example/"

        /** Adds the device parameters to the url of every request of this client. */
        @JvmStatic
        fun intercept(context: Context, chain: Interceptor.Chain): Response {
            val original = chain.request()
            val url = original.url.newBuilder()
            AnalyticsDeviceInfo.getInstance(context, null).addParamsTo(context, url)
            val request = original.newBuilder()
                .header("Accept", "application/json")
                .url(url.build())
                .build()
            return chain.proceed(request)
        }
    }
}
