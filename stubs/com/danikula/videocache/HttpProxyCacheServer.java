// Stand-in for com.danikula.videocache.HttpProxyCacheServer (AndroidVideoCache, not served by any registry).
package com.danikula.videocache;

import android.content.Context;

import com.danikula.videocache.file.DiskUsage;

/**
 * Local caching proxy for video urls. The stand-in runs no proxy: the player is given the original
 * url and streams it directly.
 */
public class HttpProxyCacheServer {
    HttpProxyCacheServer() {
    }

    public String getProxyUrl(String url) {
        return url;
    }

    public static final class Builder {
        public DiskUsage diskUsage;

        public Builder(Context context) {
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer();
        }
    }
}
