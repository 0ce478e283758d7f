/*
 * Static helpers around AdServices request builders: one returns a new topics builder, one builds
 * a deletion builder and discards it.
 */
package unnamed;

import android.adservices.measurement.DeletionRequest;
import android.adservices.topics.GetTopicsRequest;

public final class ApiRequestFactory {
    public static GetTopicsRequest.Builder newTopicsRequestBuilder() {
        return new GetTopicsRequest.Builder();
    }

    public static void noOpU() {
    }

    public static void noOpV() {
    }

    public static void newDeletionRequestBuilder() {
        new DeletionRequest.Builder();
    }
}
