/*
 * Static one-call wrappers around platform methods added in newer Android API levels: audio
 * capture policy, saving styleable attribute data, TLS session tickets and executor-based service
 * binding.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.media.AudioAttributes;
import android.net.ssl.SSLSockets;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.concurrent.Executor;

import javax.net.ssl.SSLSocket;

public final class CompatHelper {
    public static void setCapturePolicy(AudioAttributes.Builder builder, int policy) {
        builder.setAllowedCapturePolicy(policy);
    }

    public static void saveStyleableDefaultFlags(CoordinatorLayout coordinatorLayout, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i) {
        // Passes i as the default style resource and 0 as the default style attribute;
        // saveStyleableWithFlags swaps these two roles.
        coordinatorLayout.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, 0, i);
    }

    public static void enableSessionTickets(SSLSocket sslSocket) {
        // Session tickets are always switched on; this wrapper offers no way to turn them off.
        SSLSockets.setUseSessionTickets(sslSocket, true);
    }

    public static boolean bindServiceCompat(Context context, Intent intent, ServiceConnection serviceConnection, int flags, Executor executor) {
        // Reorders the arguments into the platform order of intent, flags, executor, connection,
        // and returns the platform's bind result.
        return context.bindService(intent, flags, executor, serviceConnection);
    }

    public static void saveStyleableWithFlags(CoordinatorLayout coordinatorLayout, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i) {
        coordinatorLayout.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, 0);
    }
}
