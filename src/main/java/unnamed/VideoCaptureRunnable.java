/*
 * Runnable that calls B on the VideoCapture given at construction, so that call can be handed to
 * an executor or handler.
 */
package unnamed;

import androidx.camera.core.VideoCapture;

public final class VideoCaptureRunnable implements Runnable {
   public final VideoCapture capture;

   public VideoCaptureRunnable(VideoCapture capture) {
      this.capture = capture;
   }

   @Override
   public final void run() {
      VideoCapture.Defaults defaults = VideoCapture.z;
      capture.B();
   }
}
