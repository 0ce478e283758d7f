/*
 * Stand-in for the image host of the app's servers (images.example): uploaded photos and
 * processing results kept in memory, each under its own https://images.example/... url.
 */
package standin.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class ImageStore {

    static final String BASE = "https://images.example/";

    static final class Stored {
        final byte[] bytes;
        final String contentType;

        Stored(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    private final Map<String, Stored> images = new ConcurrentHashMap<>();

    /**
     * Stores the bytes under a new url in folder ("u" uploads, "r" results, "p" previews).
     */
    String put(String folder, byte[] bytes, String contentType) {
        String ext = contentType.endsWith("png") ? ".png" : ".jpg";
        String url = BASE + folder + "/" + UUID.randomUUID().toString().replace("-", "") + ext;
        images.put(key(url), new Stored(bytes, contentType));
        return url;
    }

    /**
     * Null for an unknown url; the scheme does not matter.
     */
    Stored get(String url) {
        return url == null ? null : images.get(key(url));
    }

    private static String key(String url) {
        int q = url.indexOf('?');
        String u = q < 0 ? url : url.substring(0, q);
        int s = u.indexOf("://");
        return s < 0 ? u : u.substring(s + 3);
    }
}
