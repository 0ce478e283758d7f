/*
 * A Guava Supplier that builds a fresh DefaultLoadControl on each get() call.
 */
package unnamed;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import com.google.common.base.Supplier;

public final class LoadControlSupplier implements Supplier {

    @Override
    public final Object get() {
        // The allocator trims on reset. The buffer holds 50 s minimum and maximum, and playback
        // starts at 2.5 s, or at 5 s after a rebuffer.
        return new DefaultLoadControl.Builder().setAllocator(new DefaultAllocator(true, androidx.media3.common.C.DEFAULT_BUFFER_SEGMENT_SIZE)).setBufferDurationsMs(50000, 50000, 2500, 5000).build();
    }

}
