/*
 * Accepts files by name prefix, with the prefix chosen by a mode set at construction; the
 * directory argument is never read.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

public final class PrefixFileFilter implements FilenameFilter {

    public final int mode;

    public PrefixFileFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean accept(final File file, final String s) {
        // Mode 0 accepts "aqs.x" and rejects ".aex"; any other mode does the reverse.
        switch (this.mode) {
            default:
                return s.startsWith(".ae");
            case 0:
                return s.startsWith("aqs.");
        }
    }
}
