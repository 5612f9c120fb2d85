// Stands in for CameraX (androidx.camera.core.Preview): the camera's view goes to the surface provider.
package androidx.camera.core;

import android.graphics.Bitmap;

public final class Preview extends UseCase {
    /** Gets what the camera sees (the real one gets a SurfaceRequest). */
    public interface SurfaceProvider { void show(Bitmap picture); }
    private SurfaceProvider surface;

    /**
     * Set after binding, nothing shows until the next bind; CameraX would start the preview then.
     */
    public void setSurfaceProvider(SurfaceProvider surface) { this.surface = surface; }
    @Override public void start(Bitmap picture) { if (surface != null) surface.show(picture); }

    public static final class Builder {
        public Builder setTargetRotation(int rotation) { return this; }
        public Preview build() { return new Preview(); }
    }
}
