package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Set;

/**
 * Accepts the files whose names are not in the given set: the sticker cache files no model
 * refers to any more, which the caller then deletes.
 */
public final class NameSetFileFilter implements FilenameFilter {

    public final Set<String> names;
    public final int kind;

    public NameSetFileFilter(Set<String> names, int kind) {
        this.names = names;
        this.kind = kind;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return !names.contains(name);
    }
}
