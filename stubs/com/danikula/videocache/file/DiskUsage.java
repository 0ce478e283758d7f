// Stand-in for com.danikula.videocache.file.DiskUsage (AndroidVideoCache, not served by any registry).
package com.danikula.videocache.file;

/** Limit of the video cache's disk use. */
public interface DiskUsage {
}
