/*
 * Lazily creates one process-wide HttpProxyCacheServer from the videocache library and returns
 * local proxy URLs through it, so remote videos are played through a local caching proxy. The
 * server is built on first use and then kept in a static field.
 */
package com.norvenia.photolab.utils.video;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.file.TotalCountLruDiskUsage;
import com.danikula.videocache.file.TotalSizeLruDiskUsage;
import com.norvenia.stickers.utils.UtilsCommon;

public class VideoProxy {
    /**
     * Null until the first getProxy call, then shared by every caller.
     */
    public static HttpProxyCacheServer proxyServer;

    static {
        UtilsCommon.getTag("VideoProxy");
    }

    /**
     * Returns the address the local proxy serves for the given URL, building the server on the
     * first call.
     */
    public static String getProxyUrl(Context context, String str) {
        return getProxy(context).getProxyUrl(str);
    }

    public static HttpProxyCacheServer getProxy(Context context) {
        HttpProxyCacheServer httpProxyCacheServer = proxyServer;
        if (httpProxyCacheServer != null) {
            return httpProxyCacheServer;
        }
        // Built from the application context, so the static server does not keep a reference to
        // the caller's Context.
        HttpProxyCacheServer.Builder builder = new HttpProxyCacheServer.Builder(context.getApplicationContext());
        builder.diskUsage = new TotalSizeLruDiskUsage(20971520L);
        builder.diskUsage = new TotalCountLruDiskUsage();
        HttpProxyCacheServer server = builder.build();
        proxyServer = server;
        return server;
    }
}
