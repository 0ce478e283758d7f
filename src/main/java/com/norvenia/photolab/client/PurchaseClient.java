/*
 * Builds and caches the Retrofit client for the purchase service. Requests pass through an
 * interceptor that asks for JSON and appends device analytics parameters to the URL. Responses are
 * parsed with RestClient's Gson. getClient builds the instance once under a class lock, passing
 * the purchase timeout from Settings twice to withTimeouts.
 */
package com.norvenia.photolab.client;

import android.content.Context;

import com.norvenia.photolab.models.config.Settings;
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

public class PurchaseClient {
    private static final String PROD_BASE_URL = "https://purchases.api.example/";
    private static final String TEST_BASE_URL = "http://testing.purchases.api.example/";

    private static volatile PurchaseAPI sApiInterface;

    public static PurchaseAPI createNewClient(final Context context, OkHttpClient.Builder client) {
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder request = original.newBuilder();
                request.header("Accept", "application/json");
                // Keeps the original method and body; only the header and URL change.
                request.method(original.method(), original.body());

                HttpUrl.Builder urll = original.url().newBuilder();
                AnalyticsDeviceInfo.getInstance(context, null).addParamsTo(context, urll);

                request.url(urll.build());
                return chain.proceed(request.build());
            }
        };
        client.interceptors().add(interceptor);

        // Chosen when the client is built, so changing the test-server setting later does not
        // affect the cached client.
        String baseUrl = RestClient.isUseTestServer(context) ? TEST_BASE_URL
                : Utils.withAppSchemeAsString(context, PROD_BASE_URL);

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(Utils.withAppSchemeAsString(context, baseUrl));
        // Builds a new OkHttp client from the builder, which already holds the timeouts and the
        // interceptor.
        retrofitBuilder.client(client.build());
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(RestClient.getGson()));
        return retrofitBuilder.build().create(PurchaseAPI.class);
    }

    public static PurchaseAPI getClient(final Context context) {
        PurchaseAPI apiInterface = sApiInterface;

        // Double-checked creation with a volatile field, so concurrent first calls build only one
        // API object using the application context.
        if (apiInterface == null) {
            synchronized (PurchaseClient.class) {
                apiInterface = sApiInterface;
                if (apiInterface == null) {
                    OkHttpClient okHttp = OkHttpUtils.getClient(context);
                    OkHttpClient.Builder builder = OkHttpUtils.withTimeouts(okHttp,
                            Settings.getPurchaseApiTimeout(context), Settings.getPurchaseApiTimeout(context));
                    sApiInterface = apiInterface = createNewClient(context.getApplicationContext(), builder);
                }
            }
        }

        return apiInterface;
    }
}
