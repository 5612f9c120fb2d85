/*
 * Drives HardwareTestActivity through its numbered steps while shadows stand in for the hardware.
 * IsoDepShadow presents a licence chip, LocationManager receives a simulated fix, and
 * Robolectric's Bluetooth supplies a bonded printer. The screen's io thread writes each step's
 * result into the hardware_tests_v1 vault, and stored() polls that vault until the expected field
 * appears. The first test runs every step through to the shown report. The second prints with no
 * printer chosen, then reopens the screen over an unreadable vault file and checks that the file's
 * bytes survive a later step.
 */
package nl.fenvalor.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.fenvalor.nfc.host.EdlIssuer;
import nl.fenvalor.nfc.host.IsoDepShadow;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The licence chip on the phone's NFC (IsoDepShadow); the printer is Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IsoDepShadow.class)
public class HardwareTest {
    /**
     * The screen under test. It is replaced by each open(), so a second open() reads the vault
     * file from disk again as a fresh start would.
     */
    private HardwareTestActivity test;

    @Before public void phone() throws Exception { Phone.reset(); }

    /**
     * setup() takes the activity through create, start and resume, so its buttons can be tapped
     * right away.
     */
    private void open() { test = Robolectric.buildActivity(HardwareTestActivity.class).setup().get(); }

    /** Waits until the io thread has stored report[entry][field] == value (or the field at all, for null); returns the stored report. */
    private JSONObject stored(String entry, String field, Object value) throws Exception {
        // Up to 400 rounds with a 25 ms sleep each, about 10 s plus idle time, before the wait
        // fails. Each round first runs posted main-thread work, then re-reads the vault from disk.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            JSONObject report = new Vault(test, "hardware_tests_v1").read(), item = report.optJSONObject(entry);
            // Values are compared as strings, so an Integer SDK level matches the stored number,
            // and true matches a stored Boolean. With value null, the field only has to exist.
            if (item != null && (value == null ? item.has(field) : String.valueOf(value).equals(String.valueOf(item.opt(field))))) return report;
            Thread.sleep(25);
        }
        throw new AssertionError("niet opgeslagen: " + entry + "." + field + "=" + value);
    }

    /**
     * Types a code into the paper-receipt field and asks the screen to compare it with the printed
     * one.
     */
    private void check(String code) {
        AccountTest.fill(test.getWindow().getDecorView(), "Code op de papieren testbon", code);
        Phone.tap(test, "Controleer mijn papieren afdruk");
    }

    /** Phone check, GPS fix, chip result, printer choice, test receipt with paper code, report. */
    @Test public void deviceAndPrinterTest() throws Exception {
        // BLUETOOTH_CONNECT is granted along with location, so the screen can list bonded devices
        // and open a socket.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // The printer is the only bonded device, and the test later picks it as item 0 of the
        // printer dialog.
        BluetoothDevice printer = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Bonprinter");
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(bluetooth).setBondedDevices(Set.of(printer));
        IsoDepShadow.nfcOn(RuntimeEnvironment.getApplication());
        open();

        Phone.tap(test, "1 · Controleer telefoon en NFC");
        // The phone step must record the SDK level Robolectric runs as.
        stored("phone", "android_sdk", Build.VERSION.SDK_INT);

        LocationManager gps = test.getSystemService(LocationManager.class);
        // The GPS provider is enabled before the tap, and the fix is fed only after the step has
        // started.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Phone.tap(test, "2 · Test GPS-ontvangst");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setAccuracy(12f); fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(fix);
        stored("gps", "accuracy_metres", 12);

        Phone.tap(test, "3 · Test eigen rijbewijs via camera/NFC");
        IntentForResult started = shadowOf(test).getNextStartedActivityForResult();
        // The probe screen is built from the intent the test screen started, and its result is
        // handed back through receiveResult as the system would.
        ProbeActivity probe = Robolectric.buildActivity(ProbeActivity.class, started.intent).setup().get();
        // The chip is issued for the same MRZ that is typed, so the read succeeds and the nfc
        // entry records a physical chip read.
        NfcTest.read(probe, NfcTest.MRZ, new EdlIssuer(NfcTest.MRZ, false).chip());
        shadowOf(test).receiveResult(started.intent, shadowOf(probe).getResultCode(), shadowOf(probe).getResultIntent());
        stored("nfc", "physical_chip_read", true);

        Phone.tap(test, "4 · Kies je Bluetooth-printer");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Phone.tap(test, "5 · Print een herkenbare testbon");
        stored("printer", "transport_written", true);
        // Reads back the bytes the app wrote to the printer through the shadow socket's sink.
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        // The receipt must contain TESTCODE followed by six digits and a newline; group 1 is the
        // code the user would read off the paper.
        Matcher code = Pattern.compile("TESTCODE (\\d{6})\n").matcher(new String(sink.readNBytes(sink.available())));
        assertTrue(code.find());

        // A wrong code is made by adding one modulo a million, kept at six digits: 123456 gives
        // 123457, 999999 gives 000000. It never equals the printed code.
        check(String.format("%06d", (Integer.parseInt(code.group(1)) + 1) % 1_000_000));
        assertTrue(Phone.shows(test, "De code komt niet overeen"));
        // The printed code itself must be accepted, which sets paper_confirmed_by_user.
        check(code.group(1));
        JSONObject report = stored("printer", "paper_confirmed_by_user", true);

        Phone.tap(test, "Toon en deel mijn testrapport");
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Toesteltest · geen wettelijke vrijgave", shadowOf(shown).getTitle().toString());
        // The dialog shows the stored report as its exact JSON text.
        assertEquals(report.toString(), shadowOf(shown).getMessage().toString());
    }

    /** No printer chosen: nothing is printed. An unreadable stored report is never overwritten. */
    @Test public void noPrinterAndUnreadableReport() throws Exception {
        // No printer is chosen and no Bluetooth is set up before printing.
        open();
        Phone.tap(test, "5 · Print een herkenbare testbon");
        assertTrue(Phone.shows(test, "Printen niet bevestigd. Kies de printer"));
        // The print callback's entry (measured_at) is the last write of that screen.
        assertFalse(stored("printer", "measured_at", null).getJSONObject("printer").getBoolean("transport_written"));

        // This file holds the hardware_tests_v1 vault. Plain text written into it cannot be read
        // back as a stored report.
        File file = new File(test.getFilesDir(), "vault_hardware_tests_v1");
        byte[] garbage = "geen versleuteld rapport".getBytes();
        Files.write(file.toPath(), garbage);
        // Reopening makes the screen load the vault again and meet the unreadable file.
        open();
        assertTrue(Phone.shows(test, "Bestaand testrapport niet leesbaar. Bewaar de appgegevens voor herstel."));
        Phone.tap(test, "1 · Controleer telefoon en NFC");
        Phone.settle();
        // Even after step 1 has run and settled, the file still holds exactly the bytes written,
        // so the result was not saved over it.
        assertArrayEquals(garbage, Files.readAllBytes(file.toPath()));
    }
}
