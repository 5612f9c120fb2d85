// Stands in for CameraX (androidx.camera.core.UseCase); start/stop: the bound camera sees picture / is let go.
package androidx.camera.core;

import android.graphics.Bitmap;

public abstract class UseCase {
    public abstract void start(Bitmap picture);
    public void stop() {}
}
