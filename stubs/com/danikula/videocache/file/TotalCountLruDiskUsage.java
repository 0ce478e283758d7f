// Stand-in for com.danikula.videocache.file.TotalCountLruDiskUsage (AndroidVideoCache, not served by any registry).
package com.danikula.videocache.file;

/** Keeps the cache under a number of files. */
public class TotalCountLruDiskUsage implements DiskUsage {
}
