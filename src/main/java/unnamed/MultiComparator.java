package unnamed;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

import java.io.File;
import java.util.Comparator;

public final class MultiComparator implements Comparator {
    public final int kind;

    public MultiComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // Kind 0 orders files newest first by lastModified. Any other kind orders Crashlytics
        // custom attributes by the natural order of getKey().
        switch (this.kind) {
            case 0:
                File file = (File) obj;
                return Long.compare(((File) obj2).lastModified(), file.lastModified());
            default:
                CrashlyticsReport.CustomAttribute customAttribute = (CrashlyticsReport.CustomAttribute) obj;
                CrashlyticsReport.CustomAttribute customAttribute2 = (CrashlyticsReport.CustomAttribute) obj2;
                return customAttribute.getKey().compareTo(customAttribute2.getKey());
        }
    }
}
