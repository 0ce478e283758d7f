// Stand-in for androidx.media3.common.Bundleable (removed from media3 before 1.4.1, the served version).
package androidx.media3.common;

import android.os.Bundle;

/** An object that can be saved to and rebuilt from a Bundle. */
public interface Bundleable {
    Bundle toBundle();

    interface Creator<T extends Bundleable> {
        T fromBundle(Bundle bundle);
    }
}
