package unnamed;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Content-type check for the bundled player's HTTP source: media types pass, while text (except
 * WebVTT subtitles), HTML and XML answers, such as a captive portal page, are rejected.
 */
public final class StringFilters {

    private StringFilters() {
    }

    public static boolean accepts(String contentType) {
        if (contentType == null) {
            return false;
        }
        String type = contentType.toLowerCase(Locale.US);
        return !TextUtils.isEmpty(type)
                && (!type.contains("text") || type.contains("text/vtt"))
                && !type.contains("html")
                && !type.contains("xml");
    }
}
