/*
 * Base for intent services: every start command goes through UtilsCommon.onServiceStartCommand
 * before IntentService queues the intent, and removing the app's task stops the service.
 */
package com.norvenia.photolab.services;

import android.app.IntentService;
import android.content.Intent;

import com.norvenia.stickers.utils.UtilsCommon;

public abstract class BaseIntentService extends IntentService {

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    protected BaseIntentService() {
        super(null);
    }

    /**
     * Final, so subclasses cannot skip the start hook.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        UtilsCommon.onServiceStartCommand(this, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }
}
