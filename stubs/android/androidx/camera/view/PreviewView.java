// Stands in for CameraX (androidx.camera.view.PreviewView): shows the camera's picture.
package androidx.camera.view;

import android.content.Context;
import android.widget.ImageView;

import androidx.camera.core.Preview;

public final class PreviewView extends ImageView {
    public enum ImplementationMode { COMPATIBLE }
    public enum ScaleType { FIT_CENTER }

    public PreviewView(Context context) { super(context); }
    /**
     * Ignored; in CameraX the mode chooses the preview surface.
     */
    public void setImplementationMode(ImplementationMode mode) {}
    public void setScaleType(ScaleType type) { super.setScaleType(ImageView.ScaleType.valueOf(type.name())); }
    public Preview.SurfaceProvider getSurfaceProvider() { return this::setImageBitmap; }
}
