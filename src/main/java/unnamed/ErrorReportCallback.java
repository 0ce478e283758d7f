/*
 * Callback that, when enabled is true, builds an ErrorReportData from the stored message. If that
 * object's b and c fields are both non-null, it hands its a field and string form to
 * InstrumentUtility.g. Exceptions from either step are swallowed.
 */
package unnamed;

import com.facebook.FacebookException;
import com.facebook.internal.FeatureManager;
import com.facebook.internal.instrument.InstrumentUtility;
import com.facebook.internal.instrument.errorreport.ErrorReportData;

public final class ErrorReportCallback implements FeatureManager.Callback {
    @Override
    public void c(boolean enabled) {
        String message = this.message;

        FacebookException.Companion companion = FacebookException.Companion;

        if(enabled) {
            try {
                ErrorReportData errorReport = new ErrorReportData(message);
                if (errorReport.b != null && errorReport.c != null) {
                    InstrumentUtility.g(errorReport.a, errorReport.toString());
                }
            } catch (Exception ignored) {
            }
        }

    }

    public ErrorReportCallback( String message) {
        this.message = message;
    }
    public final String message;
}
