/*
 * Typed reads from Intents and Parcels, plus registration of back-gesture callbacks, each done as
 * a single delegating call. The reads pass the expected class to the typed overloads. The two
 * register methods differ only in the priority they hand to the dispatcher.
 */
package unnamed;

import android.content.Intent;
import android.os.Messenger;
import android.os.Parcel;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.norvenia.photolab.utils.analytics.data.TabInfo;

import java.util.HashMap;

/**
 * Android 13+ API wrappers.
 */
public final class ParcelHelper {

    // Intent.getParcelableExtra(key, Messenger.class)
    public static Object getClientMessenger(Intent intent) {
        // The extra is looked up under the fixed key "ClientCallbackMessenger"; when no such extra
        // is present, the result is null.
        return intent.getParcelableExtra("ClientCallbackMessenger", Messenger.class);
    }

    // Parcel.readParcelable(classLoader, TabInfo.class)
    public static Object readTabInfo(Parcel parcel, ClassLoader classLoader) {
        return parcel.readParcelable(classLoader, TabInfo.class);
    }

    // Parcel.readHashMap with String keys and values
    public static HashMap readStringMap(Parcel parcel, ClassLoader classLoader) {
        // Keys and values are both read with String as their element class.
        return parcel.readHashMap(classLoader, String.class, String.class);
    }

    // Cast to OnBackInvokedCallback
    public static OnBackInvokedCallback asBackCallback(Object callback) {
        // The cast is unchecked at compile time; an object that does not implement
        // OnBackInvokedCallback throws ClassCastException here.
        return (OnBackInvokedCallback) callback;
    }

    // OnBackInvokedDispatcher.registerOnBackInvokedCallback with default priority (0)
    public static void registerDefaultBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(0, callback);
    }

    // OnBackInvokedDispatcher.registerOnBackInvokedCallback with overlay priority (1000000)
    public static void registerOverlayBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // The dispatcher sends back events to higher priorities first, so this callback is offered
        // the event before any callback registered at 0.
        dispatcher.registerOnBackInvokedCallback(1000000, callback);
    }

}
