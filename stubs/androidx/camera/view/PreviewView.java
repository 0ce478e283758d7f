// Stand-in for androidx.camera.view.PreviewView (CameraX camera-view, not served by any registry).
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/** Shows a camera preview. No camera here sends frames, so it stays IDLE and blank. */
public class PreviewView extends FrameLayout {
    private final MutableLiveData<StreamState> previewStreamState = new MutableLiveData<>(StreamState.IDLE);
    private ImplementationMode implementationMode = ImplementationMode.PERFORMANCE;

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Accepts surface requests; none arrive, as no camera streams. */
    public Preview.SurfaceProvider getSurfaceProvider() {
        return request -> {
        };
    }

    /** The last preview frame, or null when none has been shown. */
    public Bitmap getBitmap() {
        return null;
    }

    public ImplementationMode getImplementationMode() {
        return implementationMode;
    }

    public void setImplementationMode(ImplementationMode mode) {
        this.implementationMode = mode;
    }

    public LiveData<StreamState> getPreviewStreamState() {
        return previewStreamState;
    }

    public enum ImplementationMode {
        PERFORMANCE,
        COMPATIBLE
    }

    public enum StreamState {
        IDLE,
        STREAMING
    }
}
