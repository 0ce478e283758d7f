/*
 * Builds and caches the Retrofit client for the image search service. Every request passes through
 * an interceptor that asks for JSON and appends device analytics parameters to the URL. Responses
 * are parsed with the shared Gson from RestClient. getClient builds the instance once under a
 * class lock and returns the cached one after that.
 */
package com.norvenia.photolab.client;

import android.content.Context;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.network.OkHttpUtils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ImageSearchClient {
    /**
     * Passed through Utils.withAppSchemeAsString before it is used as the Retrofit base URL.
     */
    private static final String BASE_URL = "https://search.images.example/";

    private static volatile ImageSearchAPI sApiInterface;

    public static ImageSearchAPI createNewClient(final Context context, OkHttpClient.Builder builder) {
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder request = original.newBuilder();
                request.header("Accept", "application/json");
                // Keeps the original method and body; only the header and URL change.
                request.method(original.method(), original.body());

                HttpUrl.Builder urll = original.url().newBuilder();
                // Parameters are added to a new URL builder, and the result replaces the URL on
                // the rebuilt request.
                AnalyticsDeviceInfo.getInstance(context, null).addParamsTo(context, urll);

                request.url(urll.build());
                return chain.proceed(request.build());
            }
        };
        // Adds to the caller's builder, so the builder passed in is changed. getClient passes a
        // new builder derived from the shared OkHttp client.
        builder.interceptors().add(interceptor);

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(Utils.withAppSchemeAsString(context, BASE_URL));
        retrofitBuilder.client(new OkHttpClient(builder));
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(RestClient.getGson()));
        return retrofitBuilder.build().create(ImageSearchAPI.class);
    }

    public static ImageSearchAPI getClient(final Context context) {
        ImageSearchAPI apiInterface = sApiInterface;

        // Double-checked creation: the volatile field is read outside the lock and again inside
        // it, so concurrent first calls build only one API object. The interceptor keeps the
        // application context for the client's whole life.
        if (apiInterface == null) {
            synchronized (ImageSearchClient.class) {
                apiInterface = sApiInterface;
                if (apiInterface == null) {
                    OkHttpClient okHttp = OkHttpUtils.getClient(context);
                    OkHttpClient.Builder builder = new OkHttpClient.Builder(okHttp);
                    sApiInterface = apiInterface = createNewClient(context.getApplicationContext(), builder);
                }
            }
        }

        return apiInterface;
    }
}
