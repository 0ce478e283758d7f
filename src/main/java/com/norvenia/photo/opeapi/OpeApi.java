/*
 * Queues an image-processing task on a server and polls its outcome, through Retrofit with XML
 * answers. The constructor takes the shared Api from getApi, which rebuilds it whenever the chosen
 * base url changes, and keeps the package name and trimmed cert hash that each addtask call sends.
 * process builds the request XML, signs it with hmacSha1 and returns the request id. getResult and
 * getRawResult poll with that id and return null while the status is InProgress. execute turns
 * failed HTTP answers into HttpException, and toException turns error statuses into
 * OpeApiException.
 */
package com.norvenia.photo.opeapi;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.norvenia.photo.opeapi.exceptions.OpeApiException;
import com.norvenia.photo.opeapi.methods.Collage;
import com.norvenia.photo.opeapi.retrofit.Api;
import com.norvenia.photo.opeapi.retrofit.Mask;
import com.norvenia.photo.opeapi.retrofit.ProcessQueueResult;
import com.norvenia.photo.opeapi.retrofit.ProcessResult;
import com.norvenia.photo.opeapi.retrofit.RawProcessResult;
import com.norvenia.photo.opeapi.retrofit.ResultVariant;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.models.ProcessingModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.network.OkHttpUtils;

import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Client of the effect-processing server: addtask queues a template over the uploaded images and
 * returns a request id, getresult is polled with it until the result image url (or an error) is
 * ready. Answers are XML (image_process_response).
 */
public class OpeApi {

    private static final String PROD_BASE_URL = "https://ope.api.example/";
    private static final String TEST_BASE_URL = "http://testing.ope.api.example/";

    /**
     * Key of the request signatures (signature of addtask, signRequest of web pages).
     */
    private static final String SIGN_KEY = "barbify";

    /**
     * Static, so every converter made by XmlConverterFactory reads with this same Persister.
     */
    private static final Persister XML = new Persister(new AnnotationStrategy());

    /**
     * sApi and sApiBaseUrl cache the Api for one base url; they are read and written only inside
     * the synchronized getApi.
     */
    private static Api sApi;
    private static String sApiBaseUrl;

    private final Api api;
    private final String appId;
    private final String certHash;

    public OpeApi(Context context, String certHash) {
        this.api = getApi(context);
        this.appId = context.getPackageName();
        // A null hash becomes empty, so signData still has the form hash, colon, millis (":12345"
        // for null).
        this.certHash = certHash == null ? "" : certHash.trim();
    }

    private static synchronized Api getApi(Context context) {
        String baseUrl = EasterEggDialogFragment.opeApiTestController.get(context) ? TEST_BASE_URL
                : Utils.withAppSchemeAsString(context, PROD_BASE_URL);
        // Rebuilt when the url differs from the cached one, for instance after the test toggle
        // flips. Later OpeApi instances then use the new server, while earlier ones keep the Api
        // stored in their own field.
        if (sApi == null || !baseUrl.equals(sApiBaseUrl)) {
            sApi = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(OkHttpUtils.getClient(context))
                    .addConverterFactory(new XmlConverterFactory())
                    .build()
                    .create(Api.class);
            sApiBaseUrl = baseUrl;
        }
        return sApi;
    }

    /**
     * Base64 (no wrap) of the HMAC-SHA1 of the UTF-8 text.
     */
    public static String hmacSha1(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // The key bytes are taken as UTF-8, the same encoding used for the data.
            mac.init(new SecretKeySpec(SIGN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] digest = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, such as a missing HmacSHA1 provider, becomes unchecked, so callers
            // declare nothing.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Queues the template of params over the images and returns the request id to poll.
     * comboId and step name the composition step, or are both null.
     */
    public String process(Context context, ProcessingModel.ApiType apiType, ImageProcessModel[] images,
                          ProcessingModel params, int resultSize, String comboId, Integer step,
                          String specialParam, Bundle extra) throws IOException, OpeApiException {
        String data = buildRequestXml(apiType, images, params.templateModel, resultSize, specialParam, extra);
        // The signature covers data followed by signData (for example data + "h:12345"), so
        // changing the XML, the hash or the time changes it.
        String signData = certHash + ':' + System.currentTimeMillis();
        String signature = hmacSha1(data + signData);

        ProcessQueueResult result = execute(api.pushToQueue(comboId, step, appId, data, signData, signature));
        // Retrofit gives a null body for an empty answer. Here that is an error, unlike in
        // getResult.
        if (result == null) {
            throw new OpeApiException(null, "Empty addtask answer");
        }
        // Any status but OK fails here, InProgress included, and so does an OK answer without a
        // request id.
        if (!ProcessResult.STATUS_OK.equals(result.mStatus) || TextUtils.isEmpty(result.mRequestId)) {
            throw toException(result);
        }
        return result.mRequestId;
    }

    /**
     * Null while the task is still in progress. On success the alternative results and masks
     * from the answer go into options.
     */
    public Uri getResult(Context context, String requestId, Bundle options) throws IOException, OpeApiException {
        ProcessResult result = execute(api.getResultUri(requestId));
        // A null body is treated like InProgress, so the caller just polls again.
        if (result == null || ProcessResult.STATUS_IN_PROGRESS.equals(result.mStatus)) {
            return null;
        }
        // OK with no result url counts as a failure, which keeps Uri.parse from getting null.
        if (!ProcessResult.STATUS_OK.equals(result.mStatus) || TextUtils.isEmpty(result.resultUri)) {
            throw toException(result);
        }
        if (options != null) {
            if (result.variants != null && !result.variants.isEmpty()) {
                options.putParcelableArrayList(ResultVariant.EXTRA, result.variants);
            }
            if (result.masks != null && !result.masks.isEmpty()) {
                // Masks are appended to those already in the Bundle, so a Bundle reused across
                // steps gathers every step's masks. Variants, in contrast, replace the earlier
                // list.
                ArrayList<Mask> masks = options.getParcelableArrayList(Mask.EXTRA);
                if (masks == null) {
                    masks = new ArrayList<>();
                }
                masks.addAll(result.masks);
                options.putParcelableArrayList(Mask.EXTRA, masks);
            }
        }
        return Uri.parse(result.resultUri);
    }

    /**
     * The whole answer flattened (RawProcessResult.mMap); null while the task is in progress.
     */
    public RawProcessResult getRawResult(String requestId) throws IOException, OpeApiException {
        RawProcessResult result = execute(api.getRawResult(requestId));
        if (result == null || ProcessResult.STATUS_IN_PROGRESS.equals(result.mStatus)) {
            return null;
        }
        if (!ProcessResult.STATUS_OK.equals(result.mStatus)) {
            throw toException(result);
        }
        return result;
    }

    private static <T> T execute(Call<T> call) throws IOException {
        // Runs synchronously on the calling thread. Network IOExceptions pass through to the
        // caller unchanged.
        Response<T> response = call.execute();
        if (!response.isSuccessful()) {
            throw new HttpException(response.code(), response.message());
        }
        return response.body();
    }

    private static OpeApiException toException(ProcessResult result) {
        String code = result.mErrorCode;
        String description = result.mDescription;
        // Code "-1002" with description "x" gives "-1002 x". An empty code gives the description
        // alone. A code with a null description gives "-1002 ".
        String text = TextUtils.isEmpty(code) ? description : code + " " + (description == null ? "" : description);
        // When both parts are empty, parse gets "Status " plus the status, e.g. "Status Error". If
        // parse does not yield an OpeApiException, one is built from the raw code and description.
        Exception e = OpeApiException.parse(TextUtils.isEmpty(text) ? "Status " + result.mStatus : text);
        return e instanceof OpeApiException ? (OpeApiException) e : new OpeApiException(code, description);
    }

    /**
     * The task description sent as "data": the images in order (with crop, rotation, flip (carried
     * in faceCount: bit 2 mirrors x, bit 1 mirrors y) and masks), then the method naming the template.
     */
    static String buildRequestXml(ProcessingModel.ApiType apiType, ImageProcessModel[] images,
                                  TemplateModel template, int resultSize, String specialParam, Bundle extra) {
        StringBuilder xml = new StringBuilder("<image_process_call>\n");
        xml.append("  <api_type>").append(apiType == null ? "" : apiType.name()).append("</api_type>\n");
        for (int i = 0; i < images.length; i++) {
            ImageProcessModel image = images[i];
            // Order attributes are 1-based, so the first image is order="1".
            xml.append("  <image_url order=\"").append(i + 1).append('"');
            RectF crop = image.cropRect;
            if (crop != null) {
                // Locale.US keeps dots as decimal separators, e.g.
                // crop="0.1000,0.2000,0.9000,0.8000".
                xml.append(String.format(Locale.US, " crop=\"%.4f,%.4f,%.4f,%.4f\"", crop.left, crop.top, crop.right, crop.bottom));
            }
            // A rotation that is null or 0 is omitted, and so is a flip of 0.
            if (image.rotation != null && image.rotation != 0) {
                xml.append(" rotate=\"").append(image.rotation).append('"');
            }
            if (image.faceCount != 0) {
                xml.append(" flip=\"").append(image.faceCount).append('"');
            }
            xml.append('>').append(escape(String.valueOf(image.outputUri.getUri()))).append("</image_url>\n");
            if (image.params != null) {
                for (Map.Entry<String, String> mask : image.params.entrySet()) {
                    // Each mask carries the same 1-based index as its image, so the masks of the
                    // second image have index="2".
                    xml.append("  <mask index=\"").append(i + 1).append("\" name=\"").append(escape(mask.getKey()))
                            .append("\">").append(escape(mask.getValue())).append("</mask>\n");
                }
            }
        }
        Collage method = new Collage(extra, template.getProcessingLegacyId(), null, template.animated);
        // Every "  <" in the method XML gains four spaces, nested lines included, so it sits
        // inside the method element.
        xml.append("  <methods_list>\n    <method>\n").append(method.toXml().replace("  <", "      <"))
                .append("    </method>\n  </methods_list>\n");
        // The result_size element is sent only for a positive size.
        if (resultSize > 0) {
            xml.append("  <result_size>").append(resultSize).append("</result_size>\n");
        }
        if (!TextUtils.isEmpty(specialParam)) {
            // specialParam is inserted raw, without escaping, so it must already be valid XML.
            xml.append("  ").append(specialParam).append('\n');
        }
        return xml.append("</image_process_call>").toString();
    }

    private static String escape(String s) {
        // The ampersand is replaced first so the ampersands of the later entities are not escaped
        // again. Null becomes empty.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Reads the XML answers with simple-xml (annotation strategy, so RawProcessResult's own
     * converter applies).
     */
    private static final class XmlConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // Only plain classes are handled. A null return for parameterized types lets Retrofit
            // try its other factories.
            if (!(type instanceof Class)) {
                return null;
            }
            final Class<?> cls = (Class<?>) type;
            return body -> {
                try {
                    // The false argument makes reading non-strict, so elements that are not mapped
                    // are ignored.
                    return XML.read(cls, body.charStream(), false);
                } catch (IOException e) {
                    // IOExceptions propagate as they are, and any other parse failure is wrapped
                    // in one, so Retrofit callers see only IOException.
                    throw e;
                } catch (Exception e) {
                    throw new IOException("Invalid processing answer", e);
                } finally {
                    // The body is closed on every path, success or failure.
                    body.close();
                }
            };
        }
    }
}
