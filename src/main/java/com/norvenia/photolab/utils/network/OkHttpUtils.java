package com.norvenia.photolab.utils.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The one shared OkHttp client of the app and the builders derived from it. Retrofit clients,
 * Glide's OkHttp loader and direct calls all start here, so every request carries the
 * UserAgentInterceptor.
 */
public class OkHttpUtils {

    public static final MediaType IMAGE_MEDIA_TYPE = MediaType.parse("image/jpeg");

    /**
     * Setting (system property, or setStandInServer) that points every placeholder host
     * ("*.example") at a stand-in server, e.g. "http://127.0.0.1:8080". Unset, requests go out as
     * they are.
     */
    public static final String STAND_IN_SERVER_PROPERTY = "standin.server";

    /**
     * The placeholder host a redirected request was meant for, sent to the stand-in server.
     */
    public static final String ORIGINAL_HOST_HEADER = "X-Original-Host";

    private static final long CONNECT_TIMEOUT_MS = 15_000L;
    private static final long READ_TIMEOUT_MS = 30_000L;

    private static volatile OkHttpClient sClient;
    private static volatile String sUserAgent;
    private static volatile String sStandInServer;

    public static void setStandInServer(String url) {
        sStandInServer = url;
    }

    public static String getStandInServer() {
        String url = sStandInServer;
        return url != null ? url : System.getProperty(STAND_IN_SERVER_PROPERTY);
    }

    /**
     * Built once; later calls return the same instance.
     */
    public static OkHttpClient getClient(Context context) {
        OkHttpClient client = sClient;
        if (client == null) {
            synchronized (OkHttpUtils.class) {
                client = sClient;
                if (client == null) {
                    sUserAgent = buildUserAgent(context.getApplicationContext());
                    client = new OkHttpClient.Builder()
                            .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                            .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                            .writeTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                            .addInterceptor(UserAgentInterceptor.create())
                            .build();
                    sClient = client;
                }
            }
        }
        return client;
    }

    public static OkHttpClient getBaseClient(Context context) {
        return getClient(context);
    }

    public static OkHttpClient getOkHttpClient(Context context) {
        return getClient(context);
    }

    public static OkHttpClient getHttpClient(Context context) {
        return getClient(context);
    }

    public static OkHttpClient getClientWrapper(Context context) {
        return getClient(context);
    }

    /**
     * A builder sharing the client's pool, dispatcher and interceptors; the shared client stays
     * unchanged.
     */
    public static OkHttpClient.Builder newClientBuilder(Context context) {
        return getClient(context).newBuilder();
    }

    public static OkHttpClient.Builder setTimeouts(OkHttpClient.Builder builder, long connectTimeoutMs, long readTimeoutMs) {
        return builder.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
    }

    public static OkHttpClient.Builder withTimeouts(OkHttpClient client, long connectTimeoutMs, long readTimeoutMs) {
        return setTimeouts(client.newBuilder(), connectTimeoutMs, readTimeoutMs);
    }

    public static OkHttpClient.Builder newBuilderWithTimeouts(OkHttpClient client, long connectTimeoutMs, long readTimeoutMs) {
        return withTimeouts(client, connectTimeoutMs, readTimeoutMs);
    }

    /**
     * For the config timeouts, which Settings keeps as int milliseconds.
     */
    public static OkHttpClient.Builder newBuilderWithTimeouts(OkHttpClient client, int connectTimeoutMs, int readTimeoutMs) {
        return withTimeouts(client, connectTimeoutMs, readTimeoutMs);
    }

    public static OkHttpClient.Builder createBuilder(OkHttpClient client, long connectTimeoutMs, long readTimeoutMs) {
        return withTimeouts(client, connectTimeoutMs, readTimeoutMs);
    }

    private static String buildUserAgent(Context context) {
        String version = "0";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                version = info.versionName;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return String.format(Locale.US, "%s/%s (Android %s; %s)",
                context.getPackageName(), version, Build.VERSION.RELEASE, Build.MODEL)
                .replaceAll("[^\\x20-\\x7e]", "?");
    }

    /**
     * A request to a placeholder host ("*.example") is sent to the stand-in server when one is
     * set: scheme, host and port are replaced and the original host goes along in a header.
     */
    static Request redirectToStandIn(Request request) {
        String standIn = getStandInServer();
        HttpUrl url = request.url();
        if (TextUtils.isEmpty(standIn) || !url.host().endsWith(".example")) {
            return request;
        }
        HttpUrl target = HttpUrl.parse(standIn);
        if (target == null) {
            return request;
        }
        HttpUrl redirected = url.newBuilder()
                .scheme(target.scheme())
                .host(target.host())
                .port(target.port())
                .build();
        return request.newBuilder()
                .url(redirected)
                .header(ORIGINAL_HOST_HEADER, url.host())
                .build();
    }

    /**
     * Sets the app's User-Agent on every request. It is the one interceptor of the shared client
     * (derived clients may clear the list and add it back), so it also applies the stand-in
     * server setting.
     */
    public static class UserAgentInterceptor implements Interceptor {

        public static Interceptor create() {
            return new UserAgentInterceptor();
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = redirectToStandIn(chain.request());
            String userAgent = sUserAgent;
            if (userAgent == null) {
                userAgent = "Android/" + Build.VERSION.RELEASE;
            }
            return chain.proceed(request.newBuilder().header("User-Agent", userAgent).build());
        }
    }
}
