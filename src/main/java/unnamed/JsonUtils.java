package unnamed;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.norvenia.photolab.models.gson.Helper;

/**
 * Small shared helpers: JSON output for the web-callback result classes, string joins, and the
 * extras-taking ViewModel factory call that falls back to the factory's plain create.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Serializes with the app's default Gson, so @SerializedName keys are kept and nulls are
     * left out.
     */
    public static String toJson(Object value) {
        return Helper.getGson().toJson(value);
    }

    public static String append(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * For example, 2 and " step: Bad" give "2 step: Bad".
     */
    public static String concat(int value, String suffix) {
        return value + suffix;
    }

    /**
     * The extras carry nothing the factories need, so the plain create(Class) does the work.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewModel> T createViewModel(ViewModelProvider.Factory factory, Class<T> modelClass, CreationExtras extras) {
        return factory.create(modelClass);
    }
}
