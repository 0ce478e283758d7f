// Stand-in for com.danikula.videocache.file.TotalSizeLruDiskUsage (AndroidVideoCache, not served by any registry).
package com.danikula.videocache.file;

/** Keeps the cache under a total size in bytes. */
public class TotalSizeLruDiskUsage implements DiskUsage {
    public final long maxSize;

    public TotalSizeLruDiskUsage(long maxSize) {
        this.maxSize = maxSize;
    }
}
