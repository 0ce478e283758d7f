/*
 * Unrelated static helpers for library interop. One builds a RemoteException after handing the
 * message and cause to zzcbn.zzh. One reads an object wrapper from a parcel's strong binder. Two
 * build field descriptors from a property carrying a numeric tag, and one joins a string with a
 * number.
 */
package unnamed;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.zzcbn;
import com.google.android.gms.internal.mlkit_common.zzbh;
import com.google.android.gms.internal.mlkit_vision_face.zzcq;
import com.google.firebase.encoders.FieldDescriptor;

public final class AdsInteropUtils {
    public static RemoteException createRemoteException(String str, Throwable th) {
        zzcbn.zzh(str, th);
        return new RemoteException();
    }

    public static IObjectWrapper readWrapper(Parcel parcel) {
        // The parcel is recycled after the binder is read, so callers must not touch it once this
        // returns.
        IObjectWrapper asInterface = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return asInterface;
    }

    public static FieldDescriptor buildCommonFieldDescriptor(int tag, FieldDescriptor.Builder builder) {
        zzbh property = new zzbh();
        property.zza(tag);
        builder.b(property.zzb());
        return builder.a();
    }

    /**
     * The capacity only presizes the builder, so concat(8, "id", 42) yields "id42" whatever the
     * capacity.
     */
    public static String concat(int capacity, String str, int number) {
        return new StringBuilder(capacity).append(str).append(number).toString();
    }

    public static FieldDescriptor buildFaceFieldDescriptor(int tag, FieldDescriptor.Builder builder) {
        zzcq property = new zzcq();
        property.zza(tag);
        builder.b(property.zzb());
        return builder.a();
    }

    public static void doNothing() {
    }
}
