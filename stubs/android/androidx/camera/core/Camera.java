// Stands in for CameraX (androidx.camera.core.Camera): the bound camera.
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();
    CameraInfo getCameraInfo();
}
