/*
 * Acts as other users of the community API, sending HTTP requests to a server at a given base URL
 * without going through the app. Every call is built by open, which sends the intended host name
 * in an X-Original-Host header and adds the session, if any, as a bearer token. request then
 * writes an optional urlencoded form and parses the answer as a JSON object, and read turns any
 * status of 400 or more into an IOException. post first uploads a generated JPEG and then refers
 * to the returned URL in the composition it posts.
 */
package com.norvenia.photolab;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Other community users' part in the tests: they sign in, upload and post compositions on the
 * stand-in server directly over HTTP, as their own phones would.
 */
public final class CommunitySeed {
    private final String server;

    public CommunitySeed(String server) {
        this.server = server;
    }

    /** Signs a user in; answers the session token. */
    public String signIn(String providerToken) throws IOException {
        // The answer must be a JSON object with a string "token" field; without one, get returns
        // null and the call throws.
        return request("community.api.example", "POST", "/auth", null,
                "provider=google&provider_token=" + providerToken + "&vuid=seed").get("token").getAsString();
    }

    /** Uploads a small picture and posts it as a composition of template (effect) templateId. */
    public JsonObject post(String session, long templateId, String description) throws IOException {
        BufferedImage image = new BufferedImage(64, 80, BufferedImage.TYPE_INT_RGB);
        // Fills a gradient where red is x*4 and green is y*3, since multiplication binds before
        // the shifts, and blue stays 0x40; for example, pixel (10, 20) gets red 40 and green 60.
        for (int x = 0; x < 64; x++) for (int y = 0; y < 80; y++) image.setRGB(x, y, x * 4 << 16 | y * 3 << 8 | 0x40);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        String url = upload(jpeg.toByteArray());
        JsonObject data = JsonParser.parseString("{\"steps\":[{\"id\":" + templateId + ",\"type\":\"template\"}],"
                + "\"content\":[{\"url\":\"" + url + "\",\"fixed\":false}]}").getAsJsonObject();
        data.addProperty("result_url", url);
        data.addProperty("description", description);
        // The whole composition JSON is URL-encoded into a single form field named data.
        return request("community.api.example", "POST", "/doc", session,
                "data=" + URLEncoder.encode(data.toString(), "UTF-8"));
    }

    /** GET on the community API, as the given session (or anonymously). */
    public JsonObject get(String session, String path) throws IOException {
        return request("community.api.example", "GET", path, session, null);
    }

    private String upload(byte[] jpeg) throws IOException {
        HttpURLConnection c = open("images.example", "POST", "/upload.php", null);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"image\"; filename=\"a.jpg\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(jpeg);
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The whole answer, trimmed of surrounding whitespace such as a trailing newline, is taken
        // as the uploaded image's URL.
        return read(c).trim();
    }

    private JsonObject request(String host, String method, String path, String session, String form) throws IOException {
        HttpURLConnection c = open(host, method, path, session);
        if (form != null) {
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // read throws on an error status before any parsing; a body that is not a JSON object
        // fails in getAsJsonObject.
        return JsonParser.parseString(read(c)).getAsJsonObject();
    }

    private HttpURLConnection open(String host, String method, String path, String session) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Original-Host", host);
        if (session != null) c.setRequestProperty("Authorization", "Bearer " + session);
        // Only non-GET requests enable output, so only they can carry a body written by request or
        // upload.
        c.setDoOutput(!method.equals("GET"));
        return c;
    }

    private static String read(HttpURLConnection c) throws IOException {
        // Any status of 400 or more, such as the answer to a deleted user's session, becomes an
        // IOException naming the code and URL.
        if (c.getResponseCode() >= 400) throw new IOException(c.getResponseCode() + " " + c.getURL());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
