/*
 * Stand-in for the app's effect-processing server (addtask / getresult, XML answers) and for the
 * selfie keyboard API (previews / fullsize, JSON). A task is queued, worked off in the background
 * by a real image operation per template (ImageOps), and polled until its result url is ready.
 * Each photo of a task is cropped, flipped and rotated as sent, gets the template where its body
 * mask (the edited one sent with it, else one computed from the photo) is white, and the photos
 * are put side by side; the answer names each photo's body mask.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

final class Processing {

    /**
     * Error codes of the protocol (the app's OpeApiException names them).
     */
    static final String ERR_IMAGE_URL_NOT_FOUND = "-2";
    static final String ERR_BAD_IMAGE = "-1002";
    static final String ERR_NO_SUCH_TEMPLATE = "-1003";
    static final String ERR_INVALID_REQUEST = "-1";

    private static final String SIGN_KEY = "barbify";
    private static final int PREVIEW_SIZE = 256;
    private static final int PREVIEWS_PER_PHOTO = 2;

    /**
     * A queued task: done when resultUrl or errorCode is set.
     */
    static final class Task {
        volatile String resultUrl;
        /** The person's (body) mask of each image, in the photo's own geometry. */
        volatile List<String> maskUrls;
        volatile String errorCode;
        volatile String description;
    }

    /**
     * One photo of a task and what is to be done with it: crop (normalized), rotation, flip (bit 2
     * mirrors x, bit 1 mirrors y) and the edited body mask (null: computed from the photo).
     */
    private static final class Input {
        final byte[] source;
        final float[] crop;
        final int rotate;
        final int flip;
        final byte[] mask;

        Input(byte[] source, float[] crop, int rotate, int flip, byte[] mask) {
            this.source = source;
            this.crop = crop;
            this.rotate = rotate;
            this.flip = flip;
            this.mask = mask;
        }
    }

    /**
     * What a keyboard preview was made from, for its fullsize request.
     */
    private static final class Preview {
        final byte[] source;
        final String template;

        Preview(byte[] source, String template) {
            this.source = source;
            this.template = template;
        }
    }

    private final ImageStore images;
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final Map<String, Preview> previews = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    Processing(ImageStore images) {
        this.images = images;
    }

    void shutdown() {
        worker.shutdownNow();
    }

    void handle(StandInServer.Exchange ex) throws IOException {
        if (ex.path.endsWith("/addtask")) {
            addTask(ex);
        } else if (ex.path.endsWith("/getresult")) {
            getResult(ex);
        } else {
            ex.send(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // region addtask / getresult
    private void addTask(StandInServer.Exchange ex) throws IOException {
        Map<String, String> form = ex.form();
        String data = form.get("data");
        String signData = form.get("sign_data");
        if (data == null || signData == null || !sign(data + signData).equals(form.get("signature"))) {
            ex.sendXml(answer(null, "Error", ERR_INVALID_REQUEST, "Invalid signature", null));
            return;
        }
        final List<String> urls = new ArrayList<>();
        final List<float[]> crops = new ArrayList<>();
        final List<Integer> rotations = new ArrayList<>();
        final List<Integer> flips = new ArrayList<>();
        final Map<Integer, String> masks = new HashMap<>();
        String template = null;
        int resultSize = 0;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
            NodeList imageNodes = doc.getElementsByTagName("image_url");
            for (int i = 0; i < imageNodes.getLength(); i++) {
                Element image = (Element) imageNodes.item(i);
                urls.add(image.getTextContent().trim());
                String crop = image.getAttribute("crop");
                float[] rect = null;
                if (!crop.isEmpty()) {
                    String[] parts = crop.split(",");
                    rect = new float[]{Float.parseFloat(parts[0]), Float.parseFloat(parts[1]),
                            Float.parseFloat(parts[2]), Float.parseFloat(parts[3])};
                }
                crops.add(rect);
                String rotate = image.getAttribute("rotate");
                rotations.add(rotate.isEmpty() ? 0 : Integer.parseInt(rotate));
                String flip = image.getAttribute("flip");
                flips.add(flip.isEmpty() ? 0 : Integer.parseInt(flip));
            }
            NodeList maskNodes = doc.getElementsByTagName("mask");
            for (int i = 0; i < maskNodes.getLength(); i++) {
                Element mask = (Element) maskNodes.item(i);
                if (mask.getAttribute("name").equals("alt_body")) {
                    masks.put(Integer.parseInt(mask.getAttribute("index")), mask.getTextContent().trim());
                }
            }
            NodeList params = doc.getElementsByTagName("params");
            for (int i = 0; i < params.getLength() && template == null; i++) {
                for (String param : params.item(i).getTextContent().split(";")) {
                    if (param.startsWith("template_name=")) {
                        template = param.substring("template_name=".length());
                    }
                }
            }
            NodeList size = doc.getElementsByTagName("result_size");
            if (size.getLength() > 0) {
                resultSize = Integer.parseInt(size.item(0).getTextContent().trim());
            }
        } catch (Exception e) {
            ex.sendXml(answer(null, "Error", ERR_INVALID_REQUEST, "Invalid task data", null));
            return;
        }
        if (urls.isEmpty()) {
            ex.sendXml(answer(null, "Error", ERR_IMAGE_URL_NOT_FOUND, "No image url", null));
            return;
        }
        final String templateName = template;
        final int maxSide = resultSize;
        String id = queue(task -> {
            List<Input> inputs = new ArrayList<>();
            for (int i = 0; i < urls.size(); i++) {
                ImageStore.Stored stored = images.get(urls.get(i));
                ImageStore.Stored mask = images.get(masks.get(i + 1));
                if (stored == null || mask == null && masks.containsKey(i + 1)) {
                    task.description = "Image url not found";
                    task.errorCode = ERR_IMAGE_URL_NOT_FOUND;
                    return;
                }
                inputs.add(new Input(stored.bytes, crops.get(i), rotations.get(i), flips.get(i), mask == null ? null : mask.bytes));
            }
            run(task, templateName, inputs, maxSide);
        });
        ex.sendXml(answer(id, "OK", null, null, null));
    }

    private void getResult(StandInServer.Exchange ex) throws IOException {
        String id = ex.query.get("request_id");
        Task task = id == null ? null : tasks.get(id);
        if (task == null) {
            ex.sendXml(answer(id, "Error", ERR_INVALID_REQUEST, "Unknown request id", null));
        } else if (task.errorCode != null) {
            ex.sendXml(answer(id, "Error", task.errorCode, task.description, null));
        } else if (task.resultUrl != null) {
            StringBuilder masks = new StringBuilder("  <masks>");
            for (int i = 0; i < task.maskUrls.size(); i++) {
                masks.append("<mask index=\"").append(i + 1).append("\" name=\"body\">")
                        .append(StandInServer.escape(task.maskUrls.get(i))).append("</mask>");
            }
            ex.sendXml(answer(id, "OK", null, null, task.resultUrl).replace("</image_process_response>",
                    masks + "</masks>\n</image_process_response>"));
        } else {
            ex.sendXml(answer(id, "InProgress", null, null, null));
        }
    }

    private interface Work {
        void run(Task task) throws Exception;
    }

    private String queue(Work work) {
        final String id = UUID.randomUUID().toString();
        final Task task = new Task();
        tasks.put(id, task);
        worker.execute(() -> {
            try {
                work.run(task);
            } catch (Throwable t) {
                task.description = String.valueOf(t.getMessage());
                task.errorCode = ERR_INVALID_REQUEST;
            }
        });
        return id;
    }

    private void run(Task task, String template, List<Input> inputs, int maxSide) throws IOException {
        if (!ImageOps.isKnown(template)) {
            task.description = "No such template: " + template;
            task.errorCode = ERR_NO_SUCH_TEMPLATE;
            return;
        }
        List<BufferedImage> parts = new ArrayList<>();
        List<String> maskUrls = new ArrayList<>();
        int sourceWidth = 0, sourceHeight = 0;
        for (Input input : inputs) {
            BufferedImage image, mask;
            try {
                image = ImageOps.decode(input.source);
                mask = input.mask == null ? ImageOps.bodyMask(image)
                        : ImageOps.scale(ImageOps.decode(input.mask), image.getWidth(), image.getHeight());
            } catch (IOException e) {
                task.description = "Bad image";
                task.errorCode = ERR_BAD_IMAGE;
                return;
            }
            if (parts.isEmpty()) {
                sourceWidth = image.getWidth();
                sourceHeight = image.getHeight();
            }
            maskUrls.add(images.put("m", ImageOps.jpeg(mask), "image/jpeg"));
            image = ImageOps.cropAndRotate(image, input.crop, input.rotate, input.flip);
            mask = ImageOps.cropAndRotate(mask, input.crop, input.rotate, input.flip);
            parts.add(ImageOps.masked(ImageOps.apply(template, image), image, mask));
        }
        BufferedImage joined = ImageOps.besides(parts);
        BufferedImage result = ImageOps.fit(joined, maxSide);
        task.maskUrls = maskUrls;
        byte[] jpeg = ImageOps.jpeg(result);
        Input first = inputs.get(0);
        if (first.rotate % 360 == 0) {
            float firstWidth = (float) result.getWidth() * parts.get(0).getWidth() / joined.getWidth();
            boolean mirror = template.equalsIgnoreCase("mirror");
            jpeg = withCorners(jpeg, sourceWidth, sourceHeight, first.crop, firstWidth, result.getHeight(),
                    mirror != ((first.flip & 2) != 0), (first.flip & 1) != 0);
        }
        task.resultUrl = images.put("r", jpeg, "image/jpeg");
    }

    /**
     * The result with a JPEG comment "<METADATA><CORNERS>x,y;x,y;x,y;x,y</CORNERS></METADATA>": where the
     * source photo's corners (top-left, top-right, bottom-left, bottom-right) lie in the result, as the
     * app's draw screen reads them. The photo fills width x height of the result from its left edge.
     */
    private static byte[] withCorners(byte[] jpeg, int w, int h, float[] crop, float width, int height,
                                      boolean mirrorX, boolean mirrorY) {
        float l = crop == null ? 0 : crop[0] * w, t = crop == null ? 0 : crop[1] * h;
        float r = crop == null ? w : crop[2] * w, b = crop == null ? h : crop[3] * h;
        float sx = width / (r - l), sy = height / (b - t);
        StringBuilder corners = new StringBuilder();
        for (float[] p : new float[][]{{0, 0}, {w - 1, 0}, {0, h - 1}, {w - 1, h - 1}}) {
            float x = (p[0] - l) * sx, y = (p[1] - t) * sy;
            if (mirrorX) x = width - 1 - x;
            if (mirrorY) y = height - 1 - y;
            corners.append(corners.length() == 0 ? "" : ";").append(x).append(',').append(y);
        }
        byte[] text = ("<METADATA><CORNERS>" + corners + "</CORNERS></METADATA>").getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[jpeg.length + 4 + text.length];
        System.arraycopy(jpeg, 0, out, 0, 2);
        out[2] = (byte) 0xFF;
        out[3] = (byte) 0xFE;
        out[4] = (byte) ((text.length + 2) >> 8);
        out[5] = (byte) (text.length + 2);
        System.arraycopy(text, 0, out, 6, text.length);
        System.arraycopy(jpeg, 2, out, 6 + text.length, jpeg.length - 2);
        return out;
    }

    private static String answer(String id, String status, String code, String description, String resultUrl) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<image_process_response>\n");
        if (id != null) xml.append("  <request_id>").append(StandInServer.escape(id)).append("</request_id>\n");
        xml.append("  <status>").append(status).append("</status>\n");
        if (code != null) xml.append("  <err_code>").append(code).append("</err_code>\n");
        if (description != null) xml.append("  <description>").append(StandInServer.escape(description)).append("</description>\n");
        if (resultUrl != null) xml.append("  <result_url>").append(StandInServer.escape(resultUrl)).append("</result_url>\n");
        return xml.append("</image_process_response>\n").toString();
    }

    static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SIGN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    // endregion

    // region keyboard
    /**
     * POST api/generate: "previews" answers small results of the templates a photo has not had
     * yet; "fullsize" queues the full result of one preview and answers its request id, polled
     * through getresult.
     */
    void handleKeyboard(StandInServer.Exchange ex) throws IOException {
        if (!ex.method.equals("POST") || !ex.path.endsWith("/api/generate")) {
            ex.sendJson(404, StandInServer.error("Not found"));
            return;
        }
        JsonObject request = ex.json().getAsJsonObject();
        String kind = request.has("request") ? request.get("request").getAsString() : "";
        if (kind.equals("previews")) {
            JsonArray result = new JsonArray();
            JsonArray data = request.has("data") ? request.getAsJsonArray("data") : new JsonArray();
            for (int index = 0; index < data.size(); index++) {
                JsonObject photo = data.get(index).getAsJsonObject();
                String descriptor = photo.has("photo") ? photo.get("photo").getAsString() : "";
                Set<String> used = new HashSet<>();
                if (photo.has("already_used")) {
                    for (JsonElement e : photo.getAsJsonArray("already_used")) used.add(e.getAsString());
                }
                ImageStore.Stored stored = images.get(descriptor);
                byte[] source = stored != null ? stored.bytes : ImageOps.disc(512, descriptor.hashCode());
                int made = 0;
                for (String template : ImageOps.TEMPLATES) {
                    if (made == PREVIEWS_PER_PHOTO || used.contains(template)) continue;
                    BufferedImage preview = ImageOps.fit(ImageOps.apply(template, ImageOps.decode(source)), PREVIEW_SIZE);
                    String url = images.put("p", ImageOps.jpeg(preview), "image/jpeg");
                    previews.put(url, new Preview(source, template));
                    JsonObject item = new JsonObject();
                    item.addProperty("index", index);
                    item.addProperty("params", template);
                    item.addProperty("url", url);
                    result.add(item);
                    made++;
                }
            }
            ex.sendJson(200, result);
        } else if (kind.equals("fullsize")) {
            final Preview preview = request.has("url") ? previews.get(request.get("url").getAsString()) : null;
            if (preview == null) {
                ex.sendJson(404, StandInServer.error("Unknown preview"));
                return;
            }
            String id = queue(task -> run(task, preview.template,
                    Collections.singletonList(new Input(preview.source, null, 0, 0, null)), 0));
            JsonObject result = new JsonObject();
            result.addProperty("requestId", id);
            ex.sendJson(200, result);
        } else {
            ex.sendJson(400, StandInServer.error("Unknown request: " + kind));
        }
    }
    // endregion
}
