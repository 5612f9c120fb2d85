package nl.fenvalor.nfc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

/** Offers the trial: ten trial rides after signing up with an e-mail address, through the registration form. */
public final class TrialActivity extends Activity {
    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LinearLayout root = Ui.page(this, "PROBEER DE APP · ONTWIKKELTEST");
        Ui.text(this, root, "10 proefritten na aanmelding met je e-mailadres", 30, Ui.TEXT);
        Ui.text(this, root, "Maak een ontwikkelaccount met je e-mailadres en probeer dienst- en ritregistratie op je telefoon. Geen echte ILT-aanlevering en geen abonnement.", 16, Ui.MUTED);
        Ui.button(this, root, "Aanmelden met e-mailadres", true, () -> {
            startActivity(new Intent(this, MainActivity.class).putExtra("prepare_account", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish(); });
        Ui.button(this, root, "Terug", false, this::finish);
    }
}
