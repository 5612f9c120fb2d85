// Stands in for ML Kit text recognition (TextRecognizer): Debian's tesseract reads the frame's luminance (plane 0 of
// YUV_420_888) on a background thread.
package com.google.mlkit.vision.text;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TextRecognizer {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    TextRecognizer() {}

    public Task<Text> process(InputImage input) {
        Image image = input.getMediaImage();
        TaskCompletionSource<Text> result = new TaskCompletionSource<>();
        worker.execute(() -> {
            File file = null;
            try {
                file = File.createTempFile("frame", ".pgm");
                int w = image.getWidth(), h = image.getHeight();
                Image.Plane luma = image.getPlanes()[0];
                ByteBuffer data = luma.getBuffer();
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                    out.write(("P5 " + w + " " + h + " 255\n").getBytes(StandardCharsets.US_ASCII));
                    for (int r = 0; r < h; r++)
                        for (int c = 0; c < w; c++) out.write(data.get(r * luma.getRowStride() + c * luma.getPixelStride()));
                }
                // Unlike ML Kit's on-device model, text comes from a host tesseract process in
                // page segmentation mode 6, a single uniform block.
                Process run = new ProcessBuilder("tesseract", file.getPath(), "stdout", "--psm", "6")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String text = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (run.waitFor() != 0) throw new IOException("tesseract: " + run.exitValue());
                result.setResult(new Text(text));
            } catch (Exception failed) {
                result.setException(failed);
            } finally {
                if (file != null) file.delete();
            }
        });
        return result.getTask();
    }

    public void close() { worker.shutdownNow(); }
}
