// Stands in for CameraX (androidx.camera.core.UseCase); start/stop are this stand-in's hooks for the bound camera.
package androidx.camera.core;

import android.graphics.Bitmap;

public abstract class UseCase {
    /** The camera was bound and sees picture. */
    public abstract void start(Bitmap picture);
    public void stop() {}
}
