/*
 * Observers built on this class receive change callbacks on the main thread, including changes
 * they trigger themselves, and subclasses cannot turn that off.
 */
package com.norvenia.photolab.observers

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper

abstract class DeliverSelfContentObserver : ContentObserver(Handler(Looper.getMainLooper())) {

    final override fun deliverSelfNotifications(): Boolean = true
}
