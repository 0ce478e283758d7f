/*
 * Listens for package broadcasts and reacts only to packages whose name starts with the
 * sticker-group prefix. For any such package it notifies observers of the sticker collection
 * content URI. When the action is ACTION_PACKAGE_ADDED, it also opens the collection screen and
 * passes the package name.
 */
package com.norvenia.stickers.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvenia.stickers.activity.SticksCollection;
import com.norvenia.stickers.data.StickerCollectionSource;

import java.util.Objects;

public class StickInstallReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.getAction();
        Objects.toString(intent.getData());
        intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if(intent.getData() == null) return;
        // Package broadcasts carry a "package:" URI, so the scheme-specific part is the package
        // name.
        String pkg = intent.getData().getEncodedSchemeSpecificPart();
        if (pkg != null && pkg.startsWith("com.norvenia.stickers_group.")) {
            context.getContentResolver().notifyChange(StickerCollectionSource.CONTENT_URI, null);
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                Intent addIntent = new Intent(context, SticksCollection.class);
                // NEW_TASK is required because the activity is started from a receiver context
                // rather than from an activity.
                addIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                addIntent.putExtra("installed_pkg", pkg);
                context.startActivity(addIntent);
            }
        }
    }
}
