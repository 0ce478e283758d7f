/*
 * Hilt entry point wrapper that inherits SyncConfigService.HiltEntryPoint without adding members.
 */
package com.norvenia.photolab.sync;

public interface HiltWrapper_SyncConfigService_HiltEntryPoint
        extends SyncConfigService.HiltEntryPoint {
}
