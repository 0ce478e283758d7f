/*
 * Base for started services that runs UtilsCommon.onServiceStartCommand on each start command and
 * stops the service when its task is removed; the hook runs only if an override calls super.
 */
package com.norvenia.photolab.services;

import android.app.Service;
import android.content.Intent;

import com.norvenia.stickers.utils.UtilsCommon;

public abstract class BaseService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UtilsCommon.onServiceStartCommand(this, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }
}
