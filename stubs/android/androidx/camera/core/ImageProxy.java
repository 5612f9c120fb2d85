// Stands in for CameraX (androidx.camera.core.ImageProxy): one analysis frame; frames here come upright (rotation 0).
package androidx.camera.core;

import android.media.Image;

public final class ImageProxy implements AutoCloseable {
    private final Image image;
    private final Runnable closed;

    ImageProxy(Image image, Runnable closed) { this.image = image; this.closed = closed; }
    public Image getImage() { return image; }
    public ImageInfo getImageInfo() { return () -> 0; }
    @Override public void close() { image.close(); closed.run(); }
}
