// Stand-in for androidx.camera.core.SurfaceOutput (CameraX camera-core, not served by any registry).
package androidx.camera.core;

/** A surface that a surface processor draws its output on. */
public interface SurfaceOutput {
    /** Rotation of the output relative to the processor's input, in degrees. */
    int getRotationDegrees();
}
