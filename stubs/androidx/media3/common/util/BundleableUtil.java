// Stand-in for androidx.media3.common.util.BundleableUtil (removed from media3 before 1.4.1, the served version).
package androidx.media3.common.util;

import android.os.Bundle;

import androidx.media3.common.Bundleable;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class BundleableUtil {
    private BundleableUtil() {
    }

    /** Rebuilds each bundle of the list with the creator, in order. */
    public static <T extends Bundleable> ImmutableList<T> a(Bundleable.Creator<T> creator, List<Bundle> bundles) {
        ImmutableList.Builder<T> builder = ImmutableList.builder();
        for (Bundle bundle : bundles) {
            builder.add(creator.fromBundle(bundle));
        }
        return builder.build();
    }
}
