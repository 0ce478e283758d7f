/*
 * Publishes device connectivity as one process-wide LiveData of Booleans. While it has active
 * observers, it seeds the value from UtilsCommon.isOnline and registers a connectivity broadcast
 * receiver that posts each new connected state. When the last observer leaves, the receiver is
 * unregistered. observeConnection attaches a RestoreConnectionObserver that turns this stream into
 * a single callback fired on each offline-to-online change.
 */
package com.norvenia.photolab.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.UtilsCommon;

public class ConnectionLiveData extends LiveData<Boolean> {

    /**
     * Volatile because getInstance creates it with double-checked locking.
     */
    public volatile static ConnectionLiveData instance;

    /**
     * Application context, used to register and unregister the receiver for the whole life of the
     * singleton.
     */
    public final Context appContext;
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                // Broadcasts without extras are ignored and the last value is kept; a missing
                // NetworkInfo counts as disconnected.
                if (intent.getExtras() != null) {
                    NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    boolean isConnected = ni != null && ni.isConnectedOrConnecting();
                    ConnectionLiveData.this.postValue(isConnected);
                }
            } catch (Throwable ex) {
                AnalyticsHelper.reportError(ex);
                ex.printStackTrace();
            }
        }
    };

    public ConnectionLiveData(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The process-wide instance, created on first use. */
    public static ConnectionLiveData getInstance(Context context) {
        // The volatile field is read once into a local on the fast path, then read again inside
        // the lock, so concurrent first calls build only one instance.
        ConnectionLiveData connectionLiveData = instance;
        if (connectionLiveData == null) {
            synchronized (ConnectionLiveData.class) {
                connectionLiveData = instance;
                if (connectionLiveData == null) {
                    connectionLiveData = new ConnectionLiveData(context);
                    instance = connectionLiveData;
                }
            }
        }
        return connectionLiveData;
    }

    public static void observeConnection(Context context, LifecycleOwner owner, RestoreConnectionListener listener) {
        ConnectionLiveData connectionLiveData = getInstance(context);
        connectionLiveData.observe(owner, new RestoreConnectionObserver(context, listener));
    }

    @Override
    public final void onActive() {
        // Seeds the current state before registering, so a new observer gets a value even if no
        // broadcast ever arrives.
        setValue(UtilsCommon.isOnline(appContext));
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        appContext.registerReceiver(receiver, intentFilter);
    }

    @Override
    public final void onInactive() {
        appContext.unregisterReceiver(receiver);
    }

    public static class RestoreConnectionObserver implements Observer<Boolean> {

        public final RestoreConnectionListener listener;
        /**
         * Starts from the connectivity at construction time, so the first true value does not fire
         * the listener when the device was already online.
         */
        public boolean wasConnected;

        public RestoreConnectionObserver(Context context, RestoreConnectionListener listener) {
            this.listener = listener;
            this.wasConnected = UtilsCommon.isOnline(context);
        }

        @Override
        public final void onChanged(Boolean isConnected) {
            if (isConnected != null) {
                //noinspection WrapperTypeMayBePrimitive
                if (wasConnected != isConnected && isConnected) {
                    listener.onConnectionRestored();
                }
                wasConnected = isConnected;
            }
        }
    }

    public interface RestoreConnectionListener {
        void onConnectionRestored();
    }
}
