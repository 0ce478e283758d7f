package unnamed;

import android.annotation.TargetApi;
import android.inputmethodservice.InputMethodService;
import android.os.Build;

/**
 * Framework calls kept apart from their callers because they exist only from a given API level.
 */
public final class FrameworkApiHelper {

    private FrameworkApiHelper() {
    }

    /**
     * From Pie the service itself can switch, without the window token the older manager calls
     * need. Returns false when there is no next input method.
     */
    @TargetApi(Build.VERSION_CODES.P)
    public static boolean switchToNextInputMethod(InputMethodService service) {
        return service.switchToNextInputMethod(false);
    }
}
