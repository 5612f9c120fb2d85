// Stands in for CameraX (androidx.camera.core.ImageInfo).
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
