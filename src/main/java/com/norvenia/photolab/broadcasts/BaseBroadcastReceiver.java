/*
 * Receiver base whose onReceive and peekService both pass the incoming intent to
 * UtilsCommon.checkIntent before anything else. peekService is final, so subclasses cannot bypass
 * the check there; subclasses overriding onReceive must call super to keep it.
 */
package com.norvenia.photolab.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.norvenia.stickers.utils.UtilsCommon;

public class BaseBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UtilsCommon.checkIntent(context, intent);
    }

    @Override
    public final IBinder peekService(Context myContext, Intent service) {
        UtilsCommon.checkIntent(myContext, service);
        return super.peekService(myContext, service);
    }
}
