package unnamed;

import androidx.camera.core.SurfaceRequest;

// The first argument is the listener, and the second argument is the transformation info provided to the runnable.
public final class TransformationInfoRunnable implements Runnable {
  public final int kind;
  public final SurfaceRequest.TransformationInfoListener listener;
  public final SurfaceRequest.TransformationInfo info;

  public TransformationInfoRunnable(SurfaceRequest.TransformationInfoListener listener, SurfaceRequest.TransformationInfo info, int kind) {
    this.kind = kind;
    this.listener = listener;
    this.info = info;
  }

  @Override
  public final void run() {
    SurfaceRequest.TransformationInfo info = this.info;
    SurfaceRequest.TransformationInfoListener listener = this.listener;
    // Both branches make the same call, so kind has no effect. The listener receives the info
    // captured at construction.
    switch (this.kind) {
      case 0:
        listener.onTransformationInfoUpdate(info);
        return;
      default:
        listener.onTransformationInfoUpdate(info);
        return;
    }
  }
}
