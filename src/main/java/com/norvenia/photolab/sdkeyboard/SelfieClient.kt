/*
 * Provides one shared Retrofit client for the selfie preview and full-size requests, built on
 * first use from the app's common OkHttp client. Every request made through it goes through an
 * interceptor that copies the request and adds device and analytics query parameters to its URL.
 * Callers pass the endpoint URL on each call, and request and response bodies are converted with
 * the app's shared Gson instance.
 */
package com.norvenia.photolab.sdkeyboard

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.network.OkHttpUtils
import com.norvenia.photolab.utils.singleton.SingletonHolder1
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

class SelfieClient private constructor(context: Context) {

    /**
     * Lazy creation delays the build until first use, when appContext, declared below, is already
     * set. newBuilder works on a copy, so the added interceptor does not reach the shared client.
     */
    val api: SelfieAPI by lazy {
        val okHttpClient = OkHttpUtils.getClient(appContext)
        createNewClient(appContext, okHttpClient.newBuilder())
    }

    private val appContext: Context = context.applicationContext

    fun createNewClient(
        context: Context,
        httpClient: OkHttpClient.Builder
    ): SelfieAPI {
        // Appends device/analytics query parameters to every request URL
        httpClient.addInterceptor { chain ->
            val request = chain.request()
            val newRequest = request.newBuilder()
            // Keeps the original method and body on the copy, so that only the URL changes.
            newRequest.method(request.method, request.body)

            val url = request.url.newBuilder()

            val utmInfo = AnalyticsDeviceInfo.getInstance(context, null)
            utmInfo.addParamsTo(context, url)
            newRequest.url(url.build())
            chain.proceed(newRequest.build())
        }
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(httpClient.build())
            .addConverterFactory(GsonConverterFactory.create(RestClient.getGson()))
            .build()
            .create(SelfieAPI::class.java)
    }

    interface SelfieAPI {
        @POST
        fun getPreviews(
            @Url url: String,
            @Body req: PreviewRequest,
        ): Call<List<PreviewResult>>

        @POST
        fun getFullsize(
            @Url url: String,
            @Body req: FullsizeRequest,
        ): Call<FullsizeResult>

        /**
         * request defaults to previews here and to fullsize in FullsizeRequest, so callers set
         * only the payload fields.
         */
        data class PreviewRequest(
            val request: String = "previews",
            val data: List<InPhoto>
        )

        data class InPhoto(val photo: String, val alreadyUsed: List<String>)

        data class PreviewResult(val index: Int, val params: String, val url: String)

        data class FullsizeRequest(val request: String = "fullsize", val url: String)

        data class FullsizeResult(@SerializedName("requestId") val requestId: String)
    }

    companion object :
        SingletonHolder1<SelfieClient, Context>(::SelfieClient) {

        private val TAG = KtUtils.tagOf(SelfieClient::class)

        private const val BASE_URL = "https://backend.example/"
        private const val DEFAULT_URL = "${BASE_URL}api/generate"

        /** Adds the device/analytics query parameters to the url of a request of this client. */
        @JvmStatic
        fun intercept(context: Context, chain: Interceptor.Chain): Response {
            val request = chain.request()
            val url = request.url.newBuilder()
            AnalyticsDeviceInfo.getInstance(context, null).addParamsTo(context, url)
            // Does the same rewrite as the interceptor in createNewClient: method and body are
            // kept, and only the URL gains the parameters.
            return chain.proceed(request.newBuilder().method(request.method, request.body).url(url.build()).build())
        }
    }
}
