// Stands in for CameraX (androidx.camera.core.CameraSelector): the one camera here is the back camera.
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();
    private CameraSelector() {}
}
