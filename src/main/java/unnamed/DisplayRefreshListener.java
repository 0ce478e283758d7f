/*
 * Refreshes two timing fields of a VideoFrameReleaseHelper each time the display helper reports
 * the current display, deriving both from its refresh rate.
 */
package unnamed;

import android.view.Display;

import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.video.VideoFrameReleaseHelper;

public final class DisplayRefreshListener
        implements VideoFrameReleaseHelper.DisplayHelper.Listener {
    public final VideoFrameReleaseHelper releaseHelper;

    public DisplayRefreshListener(VideoFrameReleaseHelper videoFrameReleaseHelper) {
        this.releaseHelper = videoFrameReleaseHelper;
    }

    @Override // androidx.media3.exoplayer.video.VideoFrameReleaseHelper.DisplayHelper.Listener
    public final void a(Display display) {
        VideoFrameReleaseHelper videoFrameReleaseHelper = this.releaseHelper;
        videoFrameReleaseHelper.getClass();
        if (display != null) {
            // Nanoseconds per refresh: at 60 Hz, 1e9 / 60 truncates to 16,666,666.
            videoFrameReleaseHelper.k = (long) (1E09 / display.getRefreshRate());
            // Four fifths of k in integer math: 16,666,666 * 80 / 100 = 13,333,332.
            videoFrameReleaseHelper.l = (videoFrameReleaseHelper.k * 80) / 100;
        } else {
            Log.h("VideoFrameReleaseHelper", "Unable to query display refresh rate");
            // Without a display both fields get the same sentinel, Long.MIN_VALUE + 1.
            videoFrameReleaseHelper.k = -9223372036854775807L;
            videoFrameReleaseHelper.l = -9223372036854775807L;
        }
    }
}
