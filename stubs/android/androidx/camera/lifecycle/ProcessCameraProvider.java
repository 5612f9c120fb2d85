// Stands in for CameraX (androidx.camera.lifecycle.ProcessCameraProvider): the back camera, without flash, sees the image
// file that the system property fenvalor.camera.image names; without one it gives no frames, unreadable it fails.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.camera.core.*;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private final List<UseCase> bound = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) { return Futures.immediateFuture(INSTANCE); }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        String file = System.getProperty("fenvalor.camera.image");
        Bitmap picture = null;
        // Read into memory first: decodeFile's stream close trips Robolectric on Java 17.
        if (file != null) try { byte[] data = Files.readAllBytes(Paths.get(file)); picture = BitmapFactory.decodeByteArray(data, 0, data.length); }
        catch (IOException unreadable) { throw new UncheckedIOException(unreadable); }
        // Frames start at bind and stop only on ON_DESTROY or unbindAll; CameraX follows the
        // owner's start and stop.
        for (UseCase useCase : useCases) { bound.add(useCase); if (picture != null) useCase.start(picture); }
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) unbindAll();
        });
        return new Camera() {
            @Override public CameraControl getCameraControl() {
                return on -> Futures.immediateFailedFuture(new IllegalStateException("No flash unit"));
            }
            // hasFlashUnit is always false here.
            @Override public CameraInfo getCameraInfo() { return () -> false; }
        };
    }

    public void unbindAll() { for (UseCase useCase : bound) useCase.stop(); bound.clear(); }
}
