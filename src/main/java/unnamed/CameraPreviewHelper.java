/*
 * Groups unrelated static helpers for building strings, masking bits, merging CameraX options, and
 * creating Bundles and event parameters, alongside two interface callbacks and a track-override
 * reader. As a Preview.SurfaceProvider, it answers each CameraX surface request with a new Surface
 * backed by a SurfaceTexture sized to the requested resolution. As a
 * GlShaderProgram.ErrorListener, it drops every error it receives. The static helpers keep no
 * state of their own.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;

import androidx.camera.core.CameraControl;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.media3.common.Bundleable;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.Assertions;
import androidx.media3.effect.GlShaderProgram;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.proto.AtProtobuf;
import com.norvenia.analytics.vmanalytics.EventParams;

import java.util.HashMap;

import org.threeten.bp.temporal.TemporalField;

public final class CameraPreviewHelper implements GlShaderProgram.ErrorListener, Preview.SurfaceProvider {
    /**
     * The completer's future is completed exceptionally with OperationCanceledException carrying
     * the message; the future is not cancelled.
     */
    public static void failWithCancellation(String message, CallbackToFutureAdapter.Completer completer) {
        completer.setException(new CameraControl.OperationCanceledException(message));
    }

    /**
     * Appends int, string, int, string in that order. For example, (sb, 3, "x", 4, "y") adds
     * "3x4y" after whatever sb already held.
     */
    public static void appendPairs(StringBuilder sb, int i, String str, int i2, String str2) {
        sb.append(i);
        sb.append(str);
        sb.append(i2);
        sb.append(str2);
    }

    /**
     * new StringBuilder(prefix) throws NullPointerException for a null prefix, whereas the + form
     * in concat3 writes "null" instead.
     */
    public static String concat2(String prefix, String suffix) {
        return new StringBuilder(prefix).append(suffix).toString();
    }

    public static String concat3(String str, String str2, String str3) {
        return str + str2 + str3;
    }

    public static String concat(String str, String str2, String str3) {
        return concat3(str, str2, str3);
    }

    /**
     * Returns the shared OptionsBundle.emptyBundle() only when both configs are null. Otherwise it starts from
     * baseConfig's options, or an empty bundle, and writes config's options in after them.
     */
    public static OptionsBundle mergeOptions(Config config, Config baseConfig) {
        if (config == null && baseConfig == null) {
            return OptionsBundle.emptyBundle();
        }
        MutableOptionsBundle bundle = baseConfig != null ? MutableOptionsBundle.from(baseConfig) : MutableOptionsBundle.create();
        if (config != null) {
            for (Config.Option option : config.listOptions()) {
                // Each option keeps the priority it had in config.
                bundle.insertOption(option, config.getOptionPriority(option), config.retrieveOption(option));
            }
        }
        return OptionsBundle.from(bundle);
    }

    public static int combineFlags(int flags1, int flags2, int flags3, int flags4) {
        // Bit 128 is always set whatever the inputs, and the literal 0 adds nothing. For example,
        // (1, 2, 4, 8) gives 143.
        return flags1 | flags2 | flags3 | 0 | 128 | flags4;
    }

    @SuppressLint("WrongConstant")
    public static int maskHighFlags(int flags) {
        // 384 is 128 plus 256, so only those two bits survive. For example, 448 gives 384 and 64
        // gives 0.
        return flags & 384;
    }

    @SuppressLint("WrongConstant")
    public static int maskBit6(int flags) {
        // The result is either 0 or 64.
        return flags & 64;
    }

    public static float scaleOffsetFloat(float value, float origin, float scale, float offset) {
        // For example, value 5, origin 1, scale 2 and offset 3 give (5 - 1) * 2 + 3 = 11.
        return (value - origin) * scale + offset;
    }

    public static int scaleIntOffset(int value, int multiplier, int divisor, int offset) {
        // Integer math multiplies before dividing and truncates toward zero. For example, (7, 3,
        // 2, 1) gives 21 / 2 + 1 = 11. A zero divisor throws ArithmeticException, and a large
        // product wraps around.
        return ((value * multiplier) / divisor) + offset;
    }

    public static int hashOffset(String str, int offset, int multiplier) {
        // The sum and the product wrap on int overflow, and a null str throws
        // NullPointerException.
        return (str.hashCode() + offset) * multiplier;
    }

    public static Bundle bundleOf(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    public static Bundle createBundle(String key, String value) {
        return bundleOf(key, value);
    }

    /**
     * Mutates the given builder by adding the built protobuf annotation as a property, then
     * returns the built descriptor.
     */
    public static FieldDescriptor encodeField(AtProtobuf protobuf, FieldDescriptor.Builder builder) {
        builder.withProperty(protobuf.build());
        return builder.build();
    }

    public static EventParams.Builder newEventParams(String key1, String value1, String key2, String value2) {
        // The builder is returned unbuilt, so callers can add more pairs before building.
        // newEventParamsBuilder and paramsOf simply forward here.
        EventParams.Builder builder = EventParams.builder();
        builder.put(key1, value1);
        builder.put(key2, value2);
        return builder;
    }

    public static EventParams.Builder newEventParamsBuilder(String key1, String value1, String key2, String value2) {
        return newEventParams(key1, value1, key2, value2);
    }

    public static EventParams.Builder paramsOf(String key1, String value1, String key2, String value2) {
        return newEventParams(key1, value1, key2, value2);
    }

    /**
     * For example, (3, "px") gives "3px".
     */
    public static String prefixInt(int i, String str) {
        return i + str;
    }

    public static String appendExceptionLabel(RecyclerView recyclerView, StringBuilder sb) {
        sb.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter() + ", layout:" + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext()); // exceptionLabel() is package-private: its text, from public getters
        // Returns the builder's whole text, including anything it held before this call.
        return sb.toString();
    }

    public static String concatIntPairs(String s, int first, String s2, int second) {
        // For example, ("w=", 3, ",h=", 4) gives "w=3,h=4".
        return new StringBuilder(s).append(first).append(s2).append(second).toString();
    }

    public static String concatMixed5(String str, int i, String str2, int i2, String str3) {
        return new StringBuilder(str).append(i).append(str2).append(i2).append(str3).toString();
    }

    public static String joinTwo(String str, String str2) {
        return str + str2;
    }

    public static String joinThree(String str, String str2, String str3) {
        return new StringBuilder(str).append(str2).append(str3).toString();
    }

    public static String joinFive(String str, String str2, String str3, String str4, String str5) {
        return new StringBuilder(str).append(str2).append(str3).append(str4).append(str5).toString();
    }

    public static String appendField(String str, TemporalField temporalField) {
        return new StringBuilder(str).append(temporalField).toString();
    }

    public static String appendThree(StringBuilder sb, String str, String str2, String str3) {
        sb.append(str);
        sb.append(str2);
        sb.append(str3);
        return sb.toString();
    }

    public static StringBuilder newBuilder(String str) {
        return new StringBuilder().append(str);
    }

    public static StringBuilder buildMixed(String str, int i, String str2, int i2, String str3) {
        // Unlike concatMixed5, this returns the builder itself, so callers can keep appending.
        return new StringBuilder(str).append(i).append(str2).append(i2).append(str3);
    }

    public static StringBuilder buildLong(String str, long value, String str2) {
        return new StringBuilder(str).append(value).append(str2);
    }

    public static StringBuilder buildStrings(String str, String str2, String str3) {
        return new StringBuilder(str).append(str2).append(str3);
    }

    public static void putIntMappings(int value1, HashMap hashMap, String key1, int value2, String key2, int value3, String key3, int value4, String key4) {
        // Values are autoboxed to Integer, and a repeated key keeps the later value: if key1
        // equals key2, value2 ends up under it. value1 comes before the map in the argument list,
        // while each other value comes before its own key.
        hashMap.put(key1, value1);
        hashMap.put(key2, value2);
        hashMap.put(key3, value3);
        hashMap.put(key4, value4);
    }

    public static void putEntries(int value1, HashMap hashMap, String key1, int value2, String key2, int value3, String key3, int value4, String key4) {
        putIntMappings(value1, hashMap, key1, value2, key2, value3, key3, value4, key4);
    }

    public static void requireNull(Object o) {
        // Any non-null argument throws ClassCastException; null returns normally.
        if (o != null) {
            throw new ClassCastException();
        }
    }

    @Override
    public void onError(VideoFrameProcessingException videoFrameProcessingException) {
    }

    @Override
    public void onSurfaceRequested(SurfaceRequest surfaceRequest) {
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        // The buffer size comes from the request, so frames arrive at the requested resolution.
        surfaceTexture.setDefaultBufferSize(surfaceRequest.getResolution().getWidth(), surfaceRequest.getResolution().getHeight());
        surfaceTexture.detachFromGLContext();
        Surface surface = new Surface(surfaceTexture);
        // The direct executor runs the result callback on whichever thread delivers it, and the
        // callback is handed both the texture and the surface.
        surfaceRequest.provideSurface(surface, CameraXExecutors.directExecutor(), new SurfaceReleaseConsumer(surfaceTexture, surface));
    }

    // media3 1.4.1 has no Bundleable.Creator (SelectionOverride is no Bundleable); keys rebuilt as media3 makes its private ones
    public DefaultTrackSelector.SelectionOverride fromBundle(Bundle bundle) {
        // The keys are 0, 1 and 2 written in maximum radix. Missing ints default to -1, so a
        // bundle without the group or type index fails checkArgument with
        // IllegalArgumentException.
        int i = bundle.getInt(androidx.media3.common.util.Util.intToStringMaxRadix(0), -1);
        int[] intArray = bundle.getIntArray(androidx.media3.common.util.Util.intToStringMaxRadix(1));
        int i2 = bundle.getInt(androidx.media3.common.util.Util.intToStringMaxRadix(2), -1);
        Assertions.checkArgument(i >= 0 && i2 >= 0);
        // A missing track array throws NullPointerException here, after the index check has
        // passed.
        intArray.getClass();
        return new DefaultTrackSelector.SelectionOverride(i, intArray, i2);
    }
}
