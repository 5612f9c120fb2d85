/*
 * Guides a user through reading their own licence chip and, once a read is reported, storing an
 * unverified enrollment draft before handing over to the main screen. render rebuilds the page
 * from chipRead, saving and error. The probe activity, started with request code 52, reports back
 * through onActivityResult, which sets chipRead and observedAt. prepare writes those into a Vault
 * and then opens MainActivity. Only chipRead and observedAt survive recreation through the
 * saved-instance bundle.
 */
package nl.fenvalor.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class EnrollmentActivity extends Activity {
    /**
     * chipRead gates both the account button and prepare. saving disables that button and blocks a
     * second save while a write is in flight.
     */
    private boolean chipRead = false, saving = false;
    /**
     * Epoch milliseconds of the last accepted chip read, or 0 when there is none; copied into the
     * draft as observed_at.
     */
    private long observedAt = 0;
    private String error = "";

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            chipRead = bundle.getBoolean("chipRead", false); observedAt = bundle.getLong("observedAt", 0);
        }
        render();
    }

    @Override public void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean("chipRead", chipRead); bundle.putLong("observedAt", observedAt);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Rendering again on resume lets the page show an NFC state that was changed in system
     * settings while this screen was away.
     */
    @Override protected void onResume() { super.onResume(); render(); }

    private void render() {
        LinearLayout root = Ui.page(this, "INSCHRIJVEN MET NFC · ONTWIKKELTEST");
        Ui.text(this, root, chipRead ? "Chip gelezen.\nControle nog niet compleet." : "Je telefoon.\nJe eigen rijbewijs.", 32, Ui.TEXT);
        Ui.text(this, root, "1  Camera   →   2  NFC   →   3  Account", 14, Ui.GOLD);
        Ui.text(this, root, "Gebruik je eigen Nederlandse rijbewijs. De MRZ en camerabeelden blijven op je telefoon. Ze komen niet in je account of op het autoscherm.", 16, 0xff526982);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        if (nfc == null) Ui.text(this, root, "Deze telefoon heeft geen bruikbare NFC-lezer. Je kunt de app wel proberen; de chipstap is hier niet beschikbaar.", 16, Ui.GOLD);
        else if (!nfc.isEnabled()) {
            Ui.text(this, root, "NFC staat uit. Schakel NFC in en kom terug om je rijbewijs te lezen.", 16, Ui.GOLD);
            Ui.button(this, root, "NFC-instellingen openen", true, () -> startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)));
        } else {
            Ui.button(this, root, chipRead ? "Rijbewijs opnieuw lezen" : "Start camera en NFC", true, () -> startActivityForResult(new Intent(this, ProbeActivity.class).putExtra("enrollment", true), 52));
        }
        if (chipRead) {
            Ui.text(this, root, "✓ Beveiligde chipverbinding en EF.COM gelezen", 17, Ui.TEXT);
            Ui.text(this, root, "Nog open: Active Authentication en certificaatcontrole. Je identiteit en chauffeursbevoegdheid zijn niet geverifieerd.", 15, Ui.GOLD);
            // Disabled while saving so a tap during the write cannot queue another one; prepare
            // checks the same flag.
            Ui.button(this, root, PhoneRuntime.get(this).account == null ? "Account voorbereiden" : "Terug naar mijn account", true, this::prepare).setEnabled(!saving);
        } else Ui.text(this, root, "Een account of een leesbare chip vervangt geen wettelijke rijbewijsauthenticatie. Iedere operationele dienst vereist de voorgeschreven controle; die is nog niet aangesloten.", 14, 0xff526982);
        Ui.button(this, root, "Eerst 10 ritten proberen", false, () -> startActivity(new Intent(this, TrialActivity.class)));
        if (!error.isEmpty()) Ui.text(this, root, error, 14, Ui.GOLD);
        Ui.button(this, root, "Terug", false, this::finish);
    }

    private void prepare() {
        // Refuses to save twice at once or without a chip read, even if reached through a stale
        // button.
        if (saving || !chipRead) return;
        saving = true; render();
        PhoneRuntime runtime = PhoneRuntime.get(this);
        runtime.run(() -> {
            // On any exception the error text is set, and the finally block resets saving and
            // re-renders to show it.
            try {
                JSONObject draft = new JSONObject().put("chip_read", true).put("identity_authenticated", false)
                        .put("driver_validated", false).put("observed_at", observedAt);
                // Drafts made without an account share one vault name; with an account they are
                // keyed by its id.
                String vaultName = runtime.account == null ? "enrollment_draft" : "enrollment_" + runtime.account.getString("id");
                new Vault(getApplicationContext(), vaultName).write(draft);
                // This runnable is queued before the one from finally, so by the time that one
                // runs isFinishing() is true and the page is not rebuilt.
                runOnUiThread(() -> { startActivity(new Intent(this, MainActivity.class).putExtra("prepare_account", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)); finish(); });
            } catch (Exception ignored) { error = "NFC-status niet bewaard. Je gegevens zijn niet gewist; probeer opnieuw."; }
            finally { runOnUiThread(() -> { saving = false; if (!isFinishing() && !isDestroyed()) render(); }); }
        });
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == 52) {
            // A read counts only with RESULT_OK, chip_read true and identity_authenticated
            // explicitly false; that extra defaults to true, so RESULT_OK with only chip_read=true
            // leaves chipRead false.
            chipRead = result == RESULT_OK && data != null && data.getBooleanExtra("chip_read", false)
                    && !data.getBooleanExtra("identity_authenticated", true);
            // A failed or cancelled read resets observedAt to 0, which also discards an earlier
            // successful read.
            observedAt = chipRead ? System.currentTimeMillis() : 0; render();
        }
    }
}
