// Stand-in for androidx.media3.effect.GlShaderProgram (media3-effect, not served by any registry).
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;

/** A GL program that processes video frames; here only its error listener is used. */
public interface GlShaderProgram {
    interface ErrorListener {
        void onError(VideoFrameProcessingException e);
    }
}
