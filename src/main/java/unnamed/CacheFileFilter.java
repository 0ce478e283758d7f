package unnamed;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts postprocessing result files ("pp_" names, see ProcessorState) except the one named to
 * keep. A null name keeps nothing.
 */
public final class CacheFileFilter implements FilenameFilter {

    public final String ignoreName;
    public final int kind;

    public CacheFileFilter(String ignoreName, int kind) {
        this.ignoreName = ignoreName;
        this.kind = kind;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return name != null && name.startsWith("pp_") && !name.equals(ignoreName);
    }
}
