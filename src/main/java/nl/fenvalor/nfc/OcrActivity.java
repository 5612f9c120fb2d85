/*
 * Shows a back-camera preview and passes analysis frames to ML Kit text recognition, at most one
 * frame in flight and at least 450 ms apart. Each recognized text goes through MrzOcr.parse and
 * then a Consensus that decides when a reading is accepted. On acceptance the activity returns
 * RESULT_OK with "mrz" and "corrected" extras and finishes. The camera is bound only while resumed
 * and permitted, from onResume or the permission result. The active and finished flags are shared
 * between the main thread and the analysis thread so that late frames and callbacks are dropped.
 */
package nl.fenvalor.nfc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** CameraX session whose frames go to ML Kit text recognition to read the MRZ. */
public final class OcrActivity extends ComponentActivity {
    /**
     * The analyzer runs on this one thread, so analyze calls never overlap; onDestroy shuts it
     * down.
     */
    private final ExecutorService frames = Executors.newSingleThreadExecutor();
    /**
     * Set when a frame is handed to the recognizer and cleared in its complete listener, because
     * recognition finishes asynchronously after analyze has returned.
     */
    private final AtomicBoolean processing = new AtomicBoolean();
    /**
     * Collects parse results across frames; it is reset on a recognition failure and on pause, so
     * acceptance needs agreement gathered within one resumed session.
     */
    private final MrzOcr.Consensus consensus = new MrzOcr.Consensus();
    private TextRecognizer recognizer;
    private PreviewView preview;
    private TextView status;
    private Button permission, torch;
    private Camera camera;
    private ProcessCameraProvider provider;
    /**
     * Elapsed-realtime milliseconds of the last frame sent to recognition, read and written only
     * on the frames thread.
     */
    private long lastFrame;
    /**
     * Volatile because the main thread writes these and the frames thread reads them.
     */
    private volatile boolean active, finished;
    /**
     * Main-thread only: starting blocks a second provider request while one is pending, and light
     * holds the torch state the toggle last requested.
     */
    private boolean starting, light;

    @Override public void onCreate(Bundle ignored) {
        // Passing null instead of the bundle means no saved state is handed to the superclass.
        super.onCreate(null);
        // Keep the camera preview out of screenshots and the recent-apps view.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // Created once per activity and closed in onDestroy.
        recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 48, 24, 32);
        root.setBackgroundColor(Ui.BG);
        TextView heading = new TextView(this);
        heading.setText(R.string.ocr_title);
        heading.setTextSize(24);
        heading.setTextColor(Ui.TEXT);
        root.addView(heading);
        status = new TextView(this);
        status.setText(R.string.ocr_instruction);
        status.setTextColor(Ui.GOLD);
        status.setPadding(0, 12, 0, 16);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        preview = new PreviewView(this);
        preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        preview.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        // A height of 0 with weight 1 makes the preview take whatever vertical space the other
        // views leave.
        root.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));
        permission = new Button(this);
        permission.setText(R.string.camera_allow);
        // Request code 41 is the only code onRequestPermissionsResult acts on.
        permission.setOnClickListener(v -> requestPermissions(new String[] { Manifest.permission.CAMERA }, 41));
        root.addView(permission);
        torch = new Button(this);
        torch.setText(R.string.light_toggle);
        // Stays disabled until a bound camera reports a flash unit.
        torch.setEnabled(false);
        torch.setOnClickListener(v -> {
            // The flag flips before the call and the returned future is not checked, so light
            // reflects the requested state.
            if (camera != null) { light = !light; camera.getCameraControl().enableTorch(light); }
        });
        root.addView(torch);
        Button cancel = new Button(this);
        cancel.setText(R.string.scan_cancel);
        cancel.setOnClickListener(v -> finish());
        root.addView(cancel);
        TextView privacy = new TextView(this);
        privacy.setText(R.string.ocr_privacy);
        privacy.setTextColor(0xFF526982);
        privacy.setTextSize(12);
        root.addView(privacy);
        setContentView(root);
        for (Button button : new Button[] { permission, torch, cancel }) {
            button.setAllCaps(false);
            button.setMinHeight(Ui.dp(this, 52));
            button.setTextColor(Ui.BG);
            button.setBackgroundTintList(ColorStateList.valueOf(Ui.GOLD));
        }
        // Replaces the fixed initial padding with 24 plus each system inset; for example a 63 px
        // top inset gives a top padding of 87.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(24 + insets.getSystemWindowInsetLeft(), 24 + insets.getSystemWindowInsetTop(),
                    24 + insets.getSystemWindowInsetRight(), 24 + insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Asks at once on first show; the allow button lets the user ask again after a denial.
        if (!allowed()) requestPermissions(new String[] { Manifest.permission.CAMERA }, 41);
    }

    private boolean allowed() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override protected void onResume() {
        super.onResume();
        // Must be set before startCamera, which returns early while active is false.
        active = true;
        permission.setVisibility(allowed() ? View.GONE : View.VISIBLE);
        if (allowed()) startCamera();
    }

    @Override public void onRequestPermissionsResult(int code, String[] values, int[] grants) {
        super.onRequestPermissionsResult(code, values, grants);
        if (code == 41) {
            permission.setVisibility(allowed() ? View.GONE : View.VISIBLE);
            // On denial the allow button stays visible and the status explains why.
            if (allowed()) startCamera();
            else status.setText(R.string.camera_denied);
        }
    }

    private void startCamera() {
        // Repeated resumes or permission results cannot queue a second provider request, and
        // nothing starts after pause or acceptance.
        if (starting || !active || finished) return;
        starting = true;
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so starting, camera and the views are only
        // touched on the main thread.
        future.addListener(() -> {
            starting = false;
            // Checked again because the activity may have paused or accepted a reading while the
            // provider future was pending.
            if (!active || finished) return;
            try {
                provider = future.get();
                // Clears use cases left from an earlier resume before binding new ones.
                provider.unbindAll();
                // The display rotation goes to both use cases, so analysis frames report their
                // rotation relative to the screen.
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                Preview previewUseCase = new Preview.Builder().setTargetRotation(rotation).build();
                previewUseCase.setSurfaceProvider(preview.getSurfaceProvider());
                // Asks for about 1280x720, falling back to the closest larger size and then
                // smaller; KEEP_ONLY_LATEST drops queued frames while the analyzer is busy.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setTargetRotation(rotation)
                        .setResolutionSelector(new ResolutionSelector.Builder()
                                .setResolutionStrategy(new ResolutionStrategy(new android.util.Size(1280, 720),
                                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                                .build())
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                analysis.setAnalyzer(frames, this::analyze);
                // Binding to this activity's lifecycle also stops the camera when it stops; camera
                // is kept for the torch control.
                camera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, previewUseCase, analysis);
                torch.setEnabled(camera.getCameraInfo().hasFlashUnit());
                status.setText(R.string.ocr_instruction);
            } catch (Exception failed) {
                // Any failure, including one thrown by future.get, only changes the status text.
                status.setText(R.string.camera_failed);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Drops a frame, closing it so CameraX can reuse the buffer, when paused or finished, when
     * less than 450 ms have passed since the last sent frame, or when recognition is still
     * running. The compareAndSet comes last so the flag is only claimed when the other checks
     * pass. For example, after a frame is sent at 1000 ms, a frame at 1300 ms is dropped (300 <
     * 450) and one at 1460 ms goes on.
     */
    private void analyze(ImageProxy frame) {
        if (!active || finished || SystemClock.elapsedRealtime() - lastFrame < 450
                || !processing.compareAndSet(false, true)) {
            frame.close();
            return;
        }
        // Updated only for frames that go on to recognition.
        lastFrame = SystemClock.elapsedRealtime();
        android.media.Image media = frame.getImage();
        // Without a media image there is nothing to recognize, so both the frame and the flag are
        // released here.
        if (media == null) { frame.close(); processing.set(false); return; }
        try {
            // The frame stays open until the task completes; the complete listener closes it and
            // clears processing, whether recognition succeeded or failed.
            recognizer.process(InputImage.fromMediaImage(media, frame.getImageInfo().getRotationDegrees()))
                    .addOnSuccessListener(text -> {
                        // These listeners run on the main thread; results that arrive after pause
                        // or acceptance are ignored.
                        if (!active || finished) return;
                        MrzOcr.Result result = MrzOcr.parse(text.getText());
                        if (consensus.accept(result)) {
                            // Set before finishing so that frames and callbacks still pending are
                            // ignored.
                            finished = true;
                            Intent answer = new Intent();
                            answer.putExtra("mrz", result.mrz);
                            answer.putExtra("corrected", result.corrected);
                            setResult(Activity.RESULT_OK, answer);
                            finish();
                        } else {
                            // An ambiguous result gives ocr_ambiguous; otherwise a parsed MRZ that
                            // is not yet accepted gives ocr_hold, and nothing parsed gives the
                            // instruction again.
                            status.setText(result.ambiguous ? R.string.ocr_ambiguous
                                    : result.mrz != null ? R.string.ocr_hold : R.string.ocr_instruction);
                        }
                    })
                    .addOnFailureListener(failure -> { if (active && !finished) {
                        // A failed frame breaks the run, so agreement starts again from scratch.
                        consensus.reset();
                        status.setText(R.string.ocr_failed);
                    } })
                    .addOnCompleteListener(ignored -> { frame.close(); processing.set(false); });
        } catch (RuntimeException unavailable) {
            // A runtime exception thrown while starting recognition releases the frame and flag
            // here; the message is posted to the main thread.
            frame.close();
            processing.set(false);
            runOnUiThread(() -> { if (active) status.setText(R.string.ocr_failed); });
        }
    }

    @Override protected void onPause() {
        // Cleared first so frames and recognition callbacks still in flight are ignored.
        active = false;
        consensus.reset();
        // Unbinding stops the preview and analysis; startCamera binds them again on resume.
        if (provider != null) provider.unbindAll();
        light = false; // Unbinding switches the torch off, so the toggle starts from off again.
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Closes the recognizer; shutdownNow then interrupts the analysis thread.
        if (recognizer != null) recognizer.close();
        frames.shutdownNow();
        super.onDestroy();
    }
}
