package nl.fenvalor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import nl.fenvalor.nfc.host.IsoDepShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Native graphics, so the picture the test draws has real pixels for the camera stand-in and tesseract. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrScanTest {
    /** Points the camera at a white picture with the line in black monospace. */
    private static void camera(String line) throws Exception {
        // A 1280×720 white frame. The text is 40 px high with its baseline at x 40, y 360,
        // half-way down the frame.
        Bitmap picture = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(40);
        canvas.drawText(line, 40, 360, paint);
        File file = File.createTempFile("camera", ".png");
        file.deleteOnExit();
        // PNG is lossless, so the quality value 100 has no effect on the pixels.
        try (OutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // A system property stays set for the rest of the JVM, so each test sets its own picture.
        System.setProperty("fenvalor.camera.image", file.getPath());
    }

    /** Runs the scan screen until it finishes or the rounds are used; each round moves the clock past the 450 ms throttle. */
    private static ActivityController<OcrActivity> scan(Intent intent, int rounds) throws Exception {
        ActivityController<OcrActivity> ocr = Robolectric.buildActivity(OcrActivity.class, intent).setup();
        for (int i = 0; i < rounds && !ocr.get().isFinishing(); i++) {
            // The real sleep gives background threads time to run. The 500 ms clock step passes
            // the 450 ms throttle, so 60 rounds come to about 15 s of real waiting and 30 s of
            // clock.
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return ocr;
    }

    /** The probe's camera scan reads the line twice through CameraX and ML Kit; the S among the digits becomes 5. */
    @Test public void scanReturnsCorrectedMrz() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The final 1 is the check digit that is valid once the S is read as 5. The next test
        // changes it to 2 to make the line invalid.
        camera("D1NLD1234S078901ABCDEFGH<<<<<1");
        IsoDepShadow.nfcOn(RuntimeEnvironment.getApplication()); // else the probe's resume says there is no NFC
        ActivityController<ProbeActivity> below = Robolectric.buildActivity(ProbeActivity.class).setup();
        ProbeActivity probe = below.get();
        Phone.tap(probe, "Scan MRZ met camera");
        ShadowActivity.IntentForResult started = shadowOf(probe).getNextStartedActivityForResult();
        // Request code 42 ties the scan result back to the probe.
        assertEquals(42, started.requestCode);
        // The probe is paused and stopped, as when the scan screen covers it.
        below.pause().stop();
        ActivityController<OcrActivity> ocr = scan(started.intent, 60);
        assertTrue(ocr.get().isFinishing());
        // As on a phone, the result arrives before the probe resumes.
        below.restart();
        shadowOf(probe).receiveResult(started.intent, shadowOf(ocr.get()).getResultCode(), shadowOf(ocr.get()).getResultIntent());
        below.resume();
        assertTrue(Phone.shows(probe, probe.getString(R.string.ocr_ready_corrected)));
        // The S among the digits is expected to be corrected to 5.
        assertTrue(Phone.shows(probe, "D1NLD12345078901ABCDEFGH<<<<<1"));
        ocr.pause().stop().destroy();
    }

    /** A line with a wrong check digit gives no result and the instruction stays; a refused camera says so. */
    @Test public void noValidLineOrNoCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        camera("D1NLD1234S078901ABCDEFGH<<<<<2");
        // 16 rounds give about 4 s of real time and 8 s of clock, and without a valid line the
        // scan must not finish.
        ActivityController<OcrActivity> ocr = scan(new Intent(app, OcrActivity.class), 16);
        assertFalse(ocr.get().isFinishing());
        assertTrue(Phone.shows(ocr.get(), app.getString(R.string.ocr_instruction)));
        ocr.pause().stop().destroy();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        OcrActivity denied = Robolectric.buildActivity(OcrActivity.class).setup().get();
        // The permission callback is called directly with a denial, as the system would call it
        // after request 41.
        denied.onRequestPermissionsResult(41, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(Phone.shows(denied, app.getString(R.string.camera_denied)));
    }
}
