/*
 * Reads a driving-licence chip over NFC with a key derived from the MRZ (from the camera screen or
 * typed in by hand) and shows what was checked. The reader callback claims the `busy` flag and
 * hands the tag to a single worker thread. `probe` selects the applet, opens a `Bap` session,
 * reads EF.COM and, when trust assets load, runs `EdlVerifier` over the session. In enrollment
 * mode the outcome goes back to the calling activity. Otherwise it is posted to the diagnostic
 * gateway, but only if a one-time nonce was fetched there first.
 */
package nl.fenvalor.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ProbeActivity extends Activity {
    /**
     * A system property can override the gateway base; each request appends a path such as
     * "/v1/nfc/probes" to it.
     */
    private static final String BASE = System.getProperty("fenvalor.probe.url", "https://api.probe-gateway.example/nfc-proef");
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by the reader callback with compareAndSet and cleared only at the end of `probe`'s
     * finally block, so tags that arrive during a probe are ignored. It also blocks the camera
     * button.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * True only between onResume and onPause. `show` and `probe` check it so work that finishes
     * after the screen leaves is dropped.
     */
    private volatile boolean active = false;
    /**
     * Published so onPause, on the UI thread, can close a connection that the worker is still
     * using.
     */
    private volatile IsoDep currentIso;
    /**
     * Filled by the gateway challenge, taken by the next tag, and reset to null on pause or on a
     * failed challenge.
     */
    private volatile String nonce = null;
    private String scanned; // the camera scan's status, shown when the screen resumes
    private EditText mrz, device, token;
    private TextView status;
    private NfcAdapter adapter;
    private boolean enrollment;
    /**
     * Keeps the field out of autofill and turns off saved view state, so its text is not restored
     * when the activity is recreated.
     */
    private EditText input(LinearLayout p, String hint, boolean secret) {
        EditText e = Ui.input(this, p, hint,
                secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                        : InputType.TYPE_CLASS_TEXT);
        e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        e.setSaveEnabled(false);
        return e;
    }
    /**
     * Posts to the UI thread and drops the text if the screen is paused or destroyed by then.
     */
    private void show(String s) { runOnUiThread(() -> { if (active && !isDestroyed()) status.setText(s); }); }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // Enrollment mode changes the title, hides advanced diagnostics and returns the outcome to
        // the caller instead of reporting it to the gateway.
        enrollment = getIntent().getBooleanExtra("enrollment", false);
        LinearLayout p = Ui.page(this, enrollment ? "INSCHRIJVEN · CAMERA EN NFC" : "TECHNISCHE RIJBEWIJSPROEF");
        Ui.text(this, p, "Lees je rijbewijs", 32, Ui.TEXT);
        Ui.text(this, p, "1. Scan de MRZ met je camera.\n2. Houd je rijbewijs stil tegen de NFC-antenne.\n3. Bekijk het resultaat van de chipproef.", 17, 0xff526982);
        Ui.button(this, p, "Scan MRZ met camera", true, () -> {
            // Request code 42 is the one onActivityResult accepts.
            if (!busy.get()) startActivityForResult(new Intent(this, OcrActivity.class), 42); });
        LinearLayout manual = Ui.column(this);
        p.addView(manual);
        mrz = input(manual, "MRZ · alleen lokaal op deze telefoon", true);
        mrz.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        manual.setVisibility(View.GONE);
        Ui.button(this, p, "MRZ handmatig controleren", false, () ->
            manual.setVisibility(manual.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        status = Ui.text(this, p, "Begin met de camera. Er is nog geen chip gelezen of identiteit geauthenticeerd.", 16, Ui.TEXT);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        adapter = NfcAdapter.getDefaultAdapter(this);
        Ui.button(this, p, "NFC-instellingen", false, () ->
                startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)));
        LinearLayout advanced = Ui.column(this);
        p.addView(advanced);
        device = input(advanced, "Testapparaat-ID (optioneel)", false);
        token = input(advanced, "Testtoegangstoken (optioneel)", true);
        Ui.button(this, advanced, "Diagnostische gateway voorbereiden", false, () -> {
            String d = device.getText().toString(), t = token.getText().toString();
            // The device ID must be 8 to 64 letters, digits or hyphens, so "abc-1234" passes. The
            // token needs at least 32 characters.
            if (!d.matches("[A-Za-z0-9-]{8,64}") || t.length() < 32) {
                show("Geldige testkoppeling nodig. De lokale chipproef werkt zonder gateway.");
                return;
            }
            // Runs on the same single worker as `probe`, so a challenge and a probe never run at
            // once.
            worker.execute(() -> {
                try { nonce = request("/v1/nfc/challenges", new JSONObject(), d, t).getString("nonce");
                    show("Diagnostiek voorbereid. Scan binnen vijf minuten."); }
                catch (Exception e) { nonce = null; show("Gateway niet beschikbaar. Lokaal lezen blijft mogelijk."); }
            });
        });
        advanced.setVisibility(View.GONE);
        if (!enrollment) Ui.button(this, p, "Geavanceerde diagnostiek", false, () ->
                advanced.setVisibility(advanced.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        Ui.text(this, p, "Beelden en MRZ worden niet opgeslagen of geüpload. Chip lezen is geen volledige identiteitscontrole: Active Authentication en certificaatcontrole staan nog open.", 13, 0xff526982);
        Ui.button(this, p, "Annuleren", false, this::finish);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, cancellations and results without data.
        if (requestCode != 42 || resultCode != RESULT_OK || data == null) return;
        String candidate = data.getStringExtra("mrz");
        try {
            // An invalid MRZ throws IllegalArgumentException, which clears the field and selects
            // the invalid-scan message.
            Bap.validateMrz(candidate);
            mrz.setText(candidate);
            // The message is stored, not shown, because this runs before onResume while `active`
            // is still false and `show` would drop it.
            scanned = getString(data.getBooleanExtra("corrected", false) ? R.string.ocr_ready_corrected : R.string.ocr_ready);
        } catch (IllegalArgumentException e) {
            mrz.setText("");
            scanned = getString(R.string.ocr_invalid);
        }
        // Removes the MRZ from the result intent once it has been copied into the field.
        data.removeExtra("mrz");
    }
    @Override protected void onResume() {
        super.onResume(); active = true;
        // Shows and clears the status left by the camera result.
        if (scanned != null) { show(scanned); scanned = null; }
        // Both checks return before reader mode is enabled.
        if (adapter == null) { show("Deze telefoon heeft geen bruikbare NFC-interface."); return; }
        if (!adapter.isEnabled()) { show("NFC staat uit. Open NFC-instellingen en schakel NFC in."); return; }
        // Reader mode listens for NFC-A and NFC-B and skips the NDEF check. The callback does not
        // run on the UI thread, so compareAndSet lets only one tag through. The fields are then
        // read on the UI thread before the work goes to the worker.
        adapter.enableReaderMode(this, tag -> {
            if (!active || !busy.compareAndSet(false, true)) return;
            runOnUiThread(() -> { String m = mrz.getText().toString().trim().toUpperCase(Locale.ROOT);
                String d = device.getText().toString(), t = token.getText().toString();
                // A gateway nonce is used for one scan only
                String n = nonce; nonce = null;
                worker.execute(() -> probe(tag, m, d, t, n)); });
        }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
    }
    /**
     * Closing `currentIso` makes a pending transceive fail on the worker, so `probe` ends through
     * its catch and finally and releases `busy`. The MRZ and token are wiped, but the device ID
     * stays.
     */
    @Override protected void onPause() { active = false; nonce = null; if (adapter != null) adapter.disableReaderMode(this);
        IsoDep i = currentIso; if (i != null) try { i.close(); } catch (Exception ignored) {}
        mrz.setText(""); token.setText(""); super.onPause(); }
    /**
     * shutdownNow interrupts a running probe or request and drops queued tasks.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }

    private void probe(Tag tag, String m, String d, String t, String n) {
        // `result` begins as "failed" and moves forward as each step succeeds. The finally block
        // reports whatever value it reached.
        String result = "failed"; Bap bap = null; IsoDep iso = IsoDep.get(tag);
        try {
            // A tag may be queued just before a pause.
            if (!active) return;
            if (iso == null) { result = "unsupported-card"; show("Geen geschikte ISO-DEP-kaart."); return; }
            // A malformed MRZ fails here before the card is touched. `currentIso` is set before
            // connect so onPause can still close the connection.
            Bap.validateMrz(m); currentIso = iso; iso.connect();
            iso.setTimeout(5000);
            // The applet must answer SELECT with status word 90 00
            if (!Arrays.equals(iso.transceive(Bap.SELECT), new byte[]{(byte)0x90, 0})) throw new IOException();
            // Passes the card's transceive as the channel, together with the checked MRZ and a
            // fresh SecureRandom.
            final Bap session = Bap.establish(iso::transceive, m, new SecureRandom());
            bap = session;
            session.readCom();
            result = "bap-com-read";
            String verification = "Vertrouwde RDW-CSCA/CRL ontbreken.";
            boolean cryptoVerified = false;
            // Failure inside this block only changes the message. `result` stays "bap-com-read"
            // and the outer probe still counts as successful.
            try {
                EdlVerifier.Trust trust = EdlTrustAssets.load(this);
                // If no trust assets are available, the default message stays and `cryptoVerified`
                // stays false.
                if (trust.available()) {
                    result = "bap-com-read";
                    // Adapts the session for the verifier: `challenge` goes to
                    // internalAuthenticate and `read` goes to readFile.
                    EdlVerifier.verify(new EdlVerifier.Card() {
                        @Override public byte[] challenge(byte[] r) throws Exception {
                            return session.internalAuthenticate(r);
                        }
                        @Override public byte[] read(int file) throws Exception {
                            return session.readFile(file);
                        }
                    }, m, trust, new Date(), new SecureRandom());
                    cryptoVerified = true;
                    verification = "PA, AA, CRL, MRZ en geldigheidsdatum gecontroleerd. Chauffeursaccount en bevoegdheid zijn hiermee niet gevalideerd.";
                    result = "document-crypto-verified";
                }
            } catch (Exception ignored) {
                verification = "Cryptografische documentcontrole niet geslaagd. Geen identiteit toegekend.";
            }

            // Copied into finals so the UI lambda can capture them.
            final boolean documentVerified = cryptoVerified;
            final String verificationStatus = verification;
            show("Beveiligde chipverbinding en EF.COM lezen geslaagd.\n" + verification);
            // `identity_authenticated` is always false here, even after document verification.
            // Returning inside the try still runs the finally block, and there the enrollment flag
            // skips the gateway report.
            if (enrollment) {
                runOnUiThread(() -> { if (active && !isFinishing()) {
                    setResult(RESULT_OK, new Intent()
                            .putExtra("chip_read", true)
                            .putExtra("document_authenticated", documentVerified)
                            .putExtra("identity_authenticated", false)
                            .putExtra("verification_detail", verificationStatus));
                    finish();
                } });
                return;
            }
        } catch (TagLostException e) { result = "card-lost";
                show("Kaart te vroeg verwijderd. Start een nieuwe scan."); }
        catch (Exception e) {
                show("NFC-proef mislukt. Controleer MRZ en kaartpositie. Er is geen authenticatie toegekend."); }
        finally { currentIso = null; if (bap != null) bap.destroy(); if (iso != null) try { iso.close(); } catch (Exception ignored) {}
          // Report the outcome to the diagnostic gateway only when a nonce was prepared
          if (!enrollment && n != null && active) try {
              // Each report gets a new UUID and a timestamp in whole seconds.
              JSONObject r = new JSONObject(); r.put("probe_id", UUID.randomUUID().toString());
              r.put("nonce", n); r.put("observed_at", System.currentTimeMillis()/1000); r.put("app_version", "nfc-probe-0.5-onboarding-dev"); r.put("result", result);
              JSONObject a = request("/v1/nfc/probes", r, d, t);
              // All three flags must be false. A true flag throws, a missing key makes getBoolean
              // throw, and both paths end in the unconfirmed message.
              if (a.getBoolean("driver_validated") || a.getBoolean("nfc_authenticated") || a.getBoolean("ilt_sent")) throw new IOException("Onverwachte status");
              show("Diagnostisch resultaat opgeslagen bij gateway: " + result + ".\nGeen NFC-identiteitsauthenticatie, chauffeurvalidatie of ILT-verzending.");
          } catch (Exception ignored) {
              show("Lokaal resultaat: " + result + ". Gatewayontvangst niet bevestigd; start voor een nieuwe poging een nieuwe koppeling en scan.");
          } busy.set(false); }
    }

    /**
     * POSTs `body` as JSON to the base URL plus `path` with the device header and bearer token.
     * Redirects are not followed, timeouts are 5 s, and only status 200 or 201 is accepted.
     */
    private JSONObject request(String path, JSONObject body, String d, String t) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(BASE + path).openConnection();
        try { c.setInstanceFollowRedirects(false); c.setConnectTimeout(5000); c.setReadTimeout(5000);
            c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("X-Device-Id", d); c.setRequestProperty("Authorization", "Bearer " + t);
            // Fixed-length mode declares the exact UTF-8 byte count, not the character count.
            byte[] b = body.toString().getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(b.length);
            try (OutputStream o = c.getOutputStream()) { o.write(b); }
            if (c.getResponseCode() != 200 && c.getResponseCode() != 201) throw new IOException("Gateway weigert aanvraag");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Responses larger than 4 KiB are rejected
            try (InputStream in = c.getInputStream()) { byte[] chunk = new byte[1024]; int n;
                // After four full 1024-byte chunks, `out` holds 4096 bytes. Any further byte
                // pushes the total past 4096 and throws, so 4096 bytes exactly is still accepted.
                while ((n = in.read(chunk)) != -1) { if (out.size() + n > 4096) throw new IOException(); out.write(chunk, 0, n); } }
            // A body that is not a JSON object throws JSONException.
            return new JSONObject(out.toString("UTF-8"));
        } finally { c.disconnect(); }
    }
}
