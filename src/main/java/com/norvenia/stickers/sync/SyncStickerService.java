/*
 * Defines an IntentService whose work handler only fetches the application context, plus a public
 * content URI for sync state changes.
 */
package com.norvenia.stickers.sync;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.norvenia.stickers.utils.Utils;

public class SyncStickerService extends IntentService {

    public static final Uri syncStateChangedUri = Utils.contentUri("sync_state_changed");

    public SyncStickerService() {
        // The name passed to IntentService labels its worker thread.
        super("SyncService");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        getApplicationContext();
    }
}
