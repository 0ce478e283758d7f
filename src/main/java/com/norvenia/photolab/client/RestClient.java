package com.norvenia.photolab.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.norvenia.photolab.models.gson.Helper;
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

/**
 * Lazily built, shared CompositionAPI instance (the community server). Every request carries the
 * signed-in user's token, read from UserToken when it is sent.
 */
public class RestClient {
    private static final String PROD_BASE_URL = "https://community.api.example/";
    private static final String TEST_BASE_URL = "http://testing.community.api.example/";

    private static final String PREFS_NAME = "composition_client";
    private static final String USE_TEST_SERVER_KEY = "use_test_server";

    private static volatile CompositionAPI sApiInterface;

    public static Gson getGson() {
        return Helper.getGson();
    }

    public static boolean isUseTestServer(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(USE_TEST_SERVER_KEY, false);
    }

    /**
     * The next getClient builds a client for the chosen server.
     */
    public static void setUseTestServer(Context context, boolean useTestServer) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(USE_TEST_SERVER_KEY, useTestServer).apply();
        resetClient();
    }

    /**
     * Forgets the token, the provider and the cached profile of the signed-in user.
     */
    public static void logout(Context context) {
        UserToken.clear(context);
    }

    /**
     * Called by UserToken after the token changed. The token is read per request, so the cached
     * client is only dropped; the next getClient builds a fresh one.
     */
    public static void tokenChanged() {
        resetClient();
    }

    private static void resetClient() {
        synchronized (RestClient.class) {
            sApiInterface = null;
        }
    }

    public static CompositionAPI createNewClient(final Context context, OkHttpClient.Builder builder) {
        // Every request gets an Accept header, the user's token when there is one, and device
        // analytics parameters added to its URL. Method and body stay the same.
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder request = original.newBuilder();
                request.header("Accept", "application/json");
                String token = UserToken.getToken(context);
                if (!TextUtils.isEmpty(token)) {
                    request.header("Authorization", "Bearer " + token);
                }

                HttpUrl.Builder url = original.url().newBuilder();
                AnalyticsDeviceInfo.getInstance(context, null).addParamsTo(context, url);

                request.url(url.build());
                return chain.proceed(request.build());
            }
        };
        builder.addInterceptor(interceptor);

        String baseUrl = isUseTestServer(context) ? TEST_BASE_URL
                : Utils.withAppSchemeAsString(context, PROD_BASE_URL);

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(builder.build())
                // Responses are delivered on the main thread, as Retrofit does by default on Android
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                .build()
                .create(CompositionAPI.class);
    }

    public static CompositionAPI getClient(final Context context) {
        synchronized (RestClient.class) {
            CompositionAPI apiInterface = sApiInterface;
            if (apiInterface == null) {
                OkHttpClient okHttp = OkHttpUtils.getClient(context);
                // Only the application context is captured by the interceptor and the cached
                // client.
                sApiInterface = apiInterface = createNewClient(context.getApplicationContext(), okHttp.newBuilder());
            }
            return apiInterface;
        }
    }
}
