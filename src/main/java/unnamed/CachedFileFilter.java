package unnamed;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the plain files of the cached sources folder, so the caller can delete them; folders
 * inside it are left alone.
 */
public final class CachedFileFilter implements FileFilter {

    public final int kind;

    public CachedFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File file) {
        return file.isFile();
    }
}
