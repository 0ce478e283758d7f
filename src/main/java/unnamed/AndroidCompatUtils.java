/*
 * Groups one-line static wrappers over platform calls, so that each API use sits in one place:
 * notification channels, content queries, in-memory dex loading, bitmap decode options, receiver
 * registration and StrictMode.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.net.Uri;
import android.os.StrictMode;

import dalvik.system.InMemoryDexClassLoader;

import java.nio.ByteBuffer;

public final class AndroidCompatUtils {

    /**
     * Returns null when no channel with this id has been created yet.
     */
    public static NotificationChannel getAvailabilityChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("com.google.android.gms.availability");
    }

    /**
     * Uses the same id as getAvailabilityChannel, so once this channel is registered with the
     * manager that lookup finds it.
     */
    public static NotificationChannel createAvailabilityChannel(String name) {
        return new NotificationChannel("com.google.android.gms.availability", name, NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Calls the overload that takes a query-arguments Bundle and a cancellation signal, passing
     * null for both, so no selection, sort order or cancellation applies.
     */
    public static Cursor queryUri(ContentResolver contentResolver, Uri uri, String[] projection) {
        return contentResolver.query(uri, projection, null, null);
    }

    /**
     * The loader resolves classes from the dex bytes in the buffer and delegates first to the
     * given parent.
     */
    public static InMemoryDexClassLoader createInMemoryDexLoader(ByteBuffer byteBuffer, ClassLoader parent) {
        return new InMemoryDexClassLoader(byteBuffer, parent);
    }

    /**
     * These option setters only write fields on the given object; they take effect when the
     * options are next passed to a BitmapFactory decode call.
     */
    public static void clearColorSpace(BitmapFactory.Options options) {
        options.outColorSpace = null;
    }

    public static void setPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static void clearPreferredColorSpace(BitmapFactory.Options options) {
        options.inPreferredColorSpace = null;
    }

    public static void clearConfig(BitmapFactory.Options options) {
        options.outConfig = null;
    }

    public static void noOp() {
    }

    public static void registerExportedReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Broadcasts matching the filter are accepted from other apps too.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    public static void detectUnbufferedIo(StrictMode.ThreadPolicy.Builder builder) {
        builder.detectUnbufferedIo();
    }

}
