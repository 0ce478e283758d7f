/*
 * Completes a pending completer held in the control's g field once a capture result arrives whose
 * request carries a matching tag. The field is read and cleared before the completer is called, so
 * only the first matching result takes it and later results find g null.
 */
package unnamed;

import android.hardware.camera2.TotalCaptureResult;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.core.impl.TagBundle;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class CameraCaptureResultListener implements Camera2CameraControlImpl.CaptureResultListener {
   public final Camera2CameraControl control;

   public CameraCaptureResultListener(Camera2CameraControl control) {
      this.control = control;
   }

   @Override
   public final boolean onCaptureResult(TotalCaptureResult captureResult) {
      Camera2CameraControl control = this.control;
      Object tag;
      Integer tagValue;
      CallbackToFutureAdapter.Completer<Void> completer = null;
      // A result matches only when its request tag is a TagBundle, the bundle's entry under the
      // key "Camera2CameraControl" is non-null, and that entry equals the hash code of the
      // completer now stored in g; any other tag skips it.
      if (control.g != null && (tag = captureResult.getRequest().getTag()) instanceof TagBundle
            && (tagValue = (Integer) ((TagBundle)tag).a("Camera2CameraControl")) != null
            && tagValue.equals(control.g.hashCode())) {
         // Clearing g here, before the completer is called, keeps a second matching result from
         // reaching the same completer.
         completer = control.g;
         control.g = null;
      }

      if (completer != null) {
         completer.a(null);
      }

      return false;
   }
}
