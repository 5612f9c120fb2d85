// Stands in for CameraX (androidx.camera.core.ImageAnalysis): while bound, a daemon timer hands the camera's picture to
// the analyzer's executor every 150 ms as a YUV_420_888 frame; as with KEEP_ONLY_LATEST, none while one is still open.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public interface Analyzer { void analyze(ImageProxy image); }
    private Executor executor;
    private Analyzer analyzer;
    private Timer timer;

    public void setAnalyzer(Executor executor, Analyzer analyzer) { this.executor = executor; this.analyzer = analyzer; }

    @Override public synchronized void start(Bitmap picture) {
        int w = picture.getWidth(), h = picture.getHeight(), cw = (w + 1) / 2;
        int[] argb = new int[w * h];
        picture.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] y = new byte[w * h], uv = new byte[cw * ((h + 1) / 2)];
        for (int i = 0; i < y.length; i++) // full-range luma from RGB
            y[i] = (byte) ((299 * (argb[i] >> 16 & 255) + 587 * (argb[i] >> 8 & 255) + 114 * (argb[i] & 255)) / 1000);
        // Both chroma planes share one array of 128s, so every frame is grey; CameraX frames carry
        // the camera's colour.
        Arrays.fill(uv, (byte) 128);
        Image.Plane[] planes = { plane(y, w), plane(uv, cw), plane(uv, cw) };
        AtomicBoolean open = new AtomicBoolean();
        stop();
        Timer clock = timer = new Timer("camera", true);
        // The same picture comes at a fixed 150 ms pace from bind on, not at the camera's frame
        // rate.
        clock.schedule(new TimerTask() { @Override public void run() {
            if (analyzer == null || !open.compareAndSet(false, true)) return;
            long time = System.nanoTime();
            ImageProxy frame = new ImageProxy(new Image() {
                public int getFormat() { return ImageFormat.YUV_420_888; }
                public int getWidth() { return w; }
                public int getHeight() { return h; }
                public long getTimestamp() { return time; }
                public int getTransform() { return 0; }
                public int getScalingMode() { return 0; }
                public Plane[] getPlanes() { return planes; }
                public void close() {}
            }, () -> open.set(false));
            try { executor.execute(() -> analyzer.analyze(frame)); } catch (RejectedExecutionException gone) { clock.cancel(); }
        } }, 0, 150);
    }

    @Override public synchronized void stop() { if (timer != null) timer.cancel(); timer = null; }

    private static Image.Plane plane(byte[] data, int rowStride) {
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return 1; }
            public ByteBuffer getBuffer() { return ByteBuffer.wrap(data).asReadOnlyBuffer(); }
        };
    }

    /**
     * All these builder settings are ignored here.
     */
    public static final class Builder {
        public Builder setTargetRotation(int rotation) { return this; }
        public Builder setResolutionSelector(androidx.camera.core.resolutionselector.ResolutionSelector selector) { return this; }
        public Builder setBackpressureStrategy(int strategy) { return this; }
        public ImageAnalysis build() { return new ImageAnalysis(); }
    }
}
