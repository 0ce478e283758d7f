/*
 * Static one-line wrappers around Android framework calls for JobInfo content triggers, ICU time
 * zones, locale lists and shared-preference deletion. Each passes its arguments straight through.
 */
package unnamed;

import android.app.job.JobInfo;
import android.content.Context;
import android.icu.util.TimeZone;
import android.net.Uri;
import android.os.LocaleList;

import java.util.Locale;

public final class JobHelper {
    public static void setTriggerContentMaxDelay(JobInfo.Builder builder, long j) {
        builder.setTriggerContentMaxDelay(j);
    }

    /**
     * The int is passed unchanged as the TriggerContentUri flags.
     */
    public static JobInfo.TriggerContentUri createTriggerContentUri(Uri uri, int i) {
        return new JobInfo.TriggerContentUri(uri, i);
    }

    /**
     * Returns android.icu.util.TimeZone, not java.util.TimeZone.
     */
    public static TimeZone getUtcTimeZone() {
        return TimeZone.getTimeZone("UTC");
    }

    public static Locale getFirstLocale(LocaleList localeList) {
        return localeList.get(0);
    }

    /**
     * Empty body, so calling it has no effect.
     */
    public static void doNothing() {
    }

    public static void setTriggerContentUpdateDelay(JobInfo.Builder builder, long j) {
        builder.setTriggerContentUpdateDelay(j);
    }

    public static void addTriggerContentUri(JobInfo.Builder builder, JobInfo.TriggerContentUri triggerContentUri) {
        builder.addTriggerContentUri(triggerContentUri);
    }

    public static void deleteSharedPreferences(Context context, String str) {
        // Context.deleteSharedPreferences is available only from API level 24, so callers need a
        // version check below that.
        context.deleteSharedPreferences(str);
    }
}
