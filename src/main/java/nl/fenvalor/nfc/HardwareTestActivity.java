/*
 * Runs user-triggered device checks and collects their outcomes in one JSON report: phone and NFC
 * presence, a single GPS fix, a chip read through the probe activity, and a printed test receipt
 * confirmed by a typed code. Every outcome passes through record, which stamps shared fields into
 * report, copies it and hands the copy to a single-thread executor that writes it to a Vault in
 * call order. If the stored report cannot be read at startup, storageFailed is set and nothing is
 * recorded from then on. Status text goes through note, and GPS callbacks are fenced by a
 * generation counter.
 */
package nl.fenvalor.nfc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class HardwareTestActivity extends Activity {
    private Vault vault;
    private JSONObject report;
    private TextView status;
    private LocationManager location;
    private LocationListener listener;
    private ReceiptPrinter printer;
    /**
     * Six-digit code on the latest test receipt; empty when no print is pending or after a
     * successful confirmation.
     */
    private String printCode = "";
    /**
     * transportWritten holds the printer callback's result for the latest print. Once the stored
     * report fails to load, storageFailed stays true for this activity's lifetime.
     */
    private boolean transportWritten, storageFailed;
    /**
     * A single thread keeps vault writes in the order record submitted them.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Incremented by every stopGps; a listener or timeout compares it against the value captured
     * at its start and ignores callbacks once it has moved on.
     */
    private int gpsGeneration = 0;

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        printer = new ReceiptPrinter(this);
        vault = new Vault(getApplicationContext(), "hardware_tests_v1");
        // The empty fallback report must never be saved, or it would replace the unreadable stored
        // data; storageFailed enforces that in record.
        try { report = vault.read(); } catch (Exception ignored) { report = new JSONObject(); storageFailed = true; }
        render();
    }

    /**
     * Can be called from any thread: the update is posted to the UI thread and skipped before
     * status exists or once the activity is destroyed.
     */
    private void note(String text) { runOnUiThread(() -> { if (status != null && !isDestroyed()) status.setText(text); }); }

    private void record(String key, Object value) {
        if (storageFailed) { note("Bestaand testrapport niet leesbaar; er wordt niets overschreven."); return; }
        try {
            // Each call refreshes the shared fields and replaces the entry under key, so only the
            // latest outcome of each test is kept.
            report.put("schema", "fenvalor-hardware-v1").put("updated_at", Instant.now().toString())
                .put("commercial_approval", false).put("ilt_sent", false).put(key, value);
            // Copying through a string round trip means later changes to report cannot alter what
            // the executor writes.
            JSONObject snapshot = new JSONObject(report.toString());
            io.execute(() -> { try { vault.write(snapshot); } catch (Exception ignored) { note("Testresultaat nog niet opgeslagen. Exporteer het rapport voordat je afsluit."); } });
        } catch (Exception e) { note("Testresultaat kon niet worden verwerkt."); }
    }

    private void render() {
        LinearLayout root = Ui.page(this, "TOESTEL EN PRINTER CONTROLEREN");
        Ui.text(this, root, "Test op jouw telefoon", 30, Ui.TEXT);
        Ui.text(this, root, "Alleen een uitgevoerde test krijgt een resultaat. De papiercontrole bevestig jij zelf. Dit rapport bevat geen rijbewijsgegevens, ritten of locatiecoördinaten.", 16, 0xff526982);
        // status is reassigned on every render, so note always targets the TextView of the latest
        // page.
        status = Ui.text(this, root, storageFailed ? "Bestaand testrapport niet leesbaar. Bewaar de appgegevens voor herstel." : "Nog geen nieuwe test uitgevoerd.", 15, Ui.TEXT);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        Ui.button(this, root, "1 · Controleer telefoon en NFC", true, () -> {
            try {
                NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
                record("phone", new JSONObject().put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL)
                    .put("android_sdk", Build.VERSION.SDK_INT)
                    .put("app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName)
                    .put("camera_present", getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
                    .put("nfc_present", nfc != null).put("nfc_enabled", nfc != null && nfc.isEnabled())
                    .put("measured_at", Instant.now().toString()));
                note("Telefoon gecontroleerd. NFC: " + ((nfc != null && nfc.isEnabled()) ? "aan" : "niet beschikbaar/uit") + ". Er is hiermee nog geen kaart geauthenticeerd.");
            } catch (Exception e) { note("Toestelcontrole mislukt."); }
        });

        Ui.button(this, root, "2 · Test GPS-ontvangst", false, this::gps);
        Ui.button(this, root, "3 · Test eigen rijbewijs via camera/NFC", false, () ->
            startActivityForResult(new Intent(this, ProbeActivity.class).putExtra("enrollment", true), 94));

        Ui.button(this, root, "4 · Kies je Bluetooth-printer", false, printer::settings);
        Ui.button(this, root, "5 · Print een herkenbare testbon", true, this::printTest);
        EditText code = Ui.input(this, root, "Code op de papieren testbon", InputType.TYPE_CLASS_NUMBER);
        // Six characters matches the zero-padded code produced by printTest.
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        Ui.button(this, root, "Controleer mijn papieren afdruk", false, () -> {
            // A code counts only after this screen started a print and its printer callback
            // reported a successful write.
            if (!transportWritten || printCode.isEmpty()) { note("Print eerst vanuit deze test een bon. Een Bluetooth-verbinding alleen is geen afdrukbewijs."); return; }
            if (!printCode.equals(code.getText().toString())) { note("De code komt niet overeen. Controleer de laatste papieren testbon."); return; }
            record("printer", new JSONObjectSafe().put("transport_written", true).put("paper_confirmed_by_user", true)
                .put("confirmation_kind", "user_read_printed_code").put("confirmed_at", Instant.now().toString()).value);
            note("De papieren afdruk is door jou bevestigd. Dit blijft een gebruikerswaarneming, geen printerkeuring.");
            // Clearing printCode lets each printed code confirm at most once; confirming again
            // needs a new print.
            code.setText(""); printCode = "";
        });

        Ui.button(this, root, "Toon en deel mijn testrapport", false, () -> new AlertDialog.Builder(this)
            .setTitle("Toesteltest · geen wettelijke vrijgave").setMessage(report.toString())
            .setPositiveButton("Delen", (dialog, which) -> { Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, "FenvaLor toesteltest"); i.putExtra(Intent.EXTRA_TEXT, report.toString());
                startActivity(Intent.createChooser(i, "Testrapport delen")); })
            .setNegativeButton("Terug", null).show());
        Ui.button(this, root, "Terug naar taximeter", false, this::finish);
    }

    private void printTest() {
        try {
            // nextInt(1_000_000) gives 0 to 999999 and %06d pads it, so 42 is printed as 000042.
            printCode = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000));
            // Reset before printing so the new code cannot be confirmed until its own callback
            // reports success.
            transportWritten = false;
            String now = Instant.now().toString();
            JSONObject ticket = new JSONObject().put("rit", 0).put("kenteken", "TEST00").put("begin", now).put("eind", now)
                .put("km", 0).put("duurMin", 0).put("totaal", 0).put("excl", 0).put("btw", 0)
                .put("supplier", new JSONObject().put("name", "TESTCODE " + printCode).put("address", "Controleer uitsluitend de papieren bon"));
            // Recorded before printing so the report shows an attempt even if the callback never
            // arrives.
            record("printer", new JSONObject().put("transport_written", false).put("paper_confirmed_by_user", false).put("started_at", now));
            // The callback is moved to the UI thread before it touches transportWritten and
            // report.
            printer.print(ticket.toString(), false, written -> runOnUiThread(() -> {
                transportWritten = written;
                record("printer", new JSONObjectSafe().put("transport_written", written).put("paper_confirmed_by_user", false).put("measured_at", Instant.now().toString()).value);
                note(written ? "Testbon naar printer verzonden. Vul de code van het papier in." : "Printen niet bevestigd. Kies de printer en start deze test opnieuw.");
            }));
        } catch (Exception e) { note("Testbon kon niet worden aangemaakt."); }
    }

    private void gps() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Fine and coarse location are both requested, but onRequestPermissionsResult checks
            // only fine, so a coarse-only grant counts as refused.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 95);
        } else startGps();
    }

    private void startGps() {
        // Stopping first removes any earlier listener and advances the generation, which voids
        // that earlier run's pending timeout.
        stopGps();
        final int generation = gpsGeneration;
        location = getSystemService(LocationManager.class);
        if (location == null || !location.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            note("GPS staat uit of is niet beschikbaar. Er is geen geslaagde test vastgelegd."); return;
        }
        note("Wachten op een actuele GPS-meting, maximaal 30 seconden. Coördinaten worden niet bewaard.");
        listener = new LocationListener() {
            @Override public void onLocationChanged(Location item) {
                if (generation != gpsGeneration) return;
                // Both timestamps use the elapsed-realtime clock, so the difference is the fix's
                // age; a fix taken 2,500,000,000 ns before now gives 2500 ms.
                long ageMs = (SystemClock.elapsedRealtimeNanos() - item.getElapsedRealtimeNanos()) / 1_000_000;
                // Fixes older than 30 seconds, fixes stamped ahead of now and fixes without an
                // accuracy value are skipped while waiting continues.
                if (ageMs < 0 || ageMs > 30_000 || !item.hasAccuracy()) return;
                record("gps", new JSONObjectSafe().put("sample_received", true).put("accuracy_metres", Math.round(item.getAccuracy()))
                    .put("sample_age_ms", ageMs).put("accuracy_under_50m", item.getAccuracy() <= 50f).put("measured_at", Instant.now().toString()).value);
                // Only rounded accuracy and sample age reach the report, never coordinates.
                note("GPS ontvangen, nauwkeurigheid circa " + Math.round(item.getAccuracy()) + " meter. Dit is geen taxameterkalibratie."); stopGps();
            }
            @Override public void onProviderDisabled(String provider) { note("GPS-provider uitgeschakeld."); }
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onStatusChanged(String provider, int statusCode, Bundle extras) {}
        };
        // Updates come every 1000 ms with no minimum distance and arrive on the main looper, so
        // record and note run on the UI thread.
        location.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener, getMainLooper());
        new Handler(getMainLooper()).postDelayed(() -> {
            // A timeout is recorded only if this run is still current and no fix or stopGps has
            // cleared its listener.
            if (listener != null && generation == gpsGeneration) { stopGps(); record("gps", new JSONObjectSafe().put("sample_received", false)
                .put("reason", "timeout").put("measured_at", Instant.now().toString()).value); note("Geen actuele GPS-meting ontvangen binnen 30 seconden."); }
        }, 30_000);
    }
    private void stopGps() {
        // Incrementing even when nothing is registered still invalidates any timeout queued on the
        // main looper.
        gpsGeneration++;
        // removeUpdates can throw SecurityException if permission was revoked; the listener is
        // dropped either way.
        if (location != null && listener != null) try { location.removeUpdates(listener); } catch (SecurityException ignored) {}
        listener = null;
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == 95) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) startGps();
            else note("GPS-toestemming niet gegeven. Test niet uitgevoerd.");
        }
    }

    @Override protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        if (requestCode == 94) {
            // chip true implies data is non-null, which is why the next line reads data only
            // behind chip &&.
            boolean chip = result == RESULT_OK && data != null && data.getBooleanExtra("chip_read", false);
            record("nfc", new JSONObjectSafe().put("physical_chip_read", chip)
                .put("document_crypto_verified", chip && data.getBooleanExtra("document_authenticated", false))
                .put("driver_identity_validated", false).put("measured_at", Instant.now().toString()).value);
            note(chip ? "Chip fysiek gelezen. Bekijk de cryptografische status in het rapport; chauffeursbevoegdheid is niet gevalideerd." : "Geen geslaagde fysieke chiptest ontvangen.");
        }
    }

    /**
     * Leaving the screen cancels a running GPS test without recording a timeout.
     */
    @Override protected void onPause() { stopGps(); super.onPause(); }
    /**
     * After shutdown, a record call makes execute throw, which record's catch turns into a status
     * message.
     */
    @Override protected void onDestroy() { stopGps(); io.shutdown(); super.onDestroy(); }

    /**
     * Wraps JSONObject.put so its checked JSONException becomes an unchecked
     * IllegalStateException, letting chains be built inside lambdas without a try block.
     */
    private static class JSONObjectSafe {
        final JSONObject value = new JSONObject();
        JSONObjectSafe put(String key, Object item) {
            try { value.put(key, item); return this; } catch (JSONException e) { throw new IllegalStateException(e); }
        }
    }
}
