/*
 * Builds the whole screen in code and rebuilds it on every render. With no account it shows a
 * choice screen and a sign-in or registration form; with an account it shows four tabs for the
 * current shift, ride history, car screen pairing and account plus billing. Shared state lives on
 * the PhoneRuntime instance from onCreate: account, log, message, connection and flags. The
 * activity reads that state on each render and refreshes while resumed when a package-scoped
 * REFRESH broadcast arrives. Work goes through runtime.run, and results that need dialogs return
 * through runOnUiThread.
 */
package nl.fenvalor.nfc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Colours are packed ARGB ints with full alpha, for example 0xffffffff is opaque white, and
     * they are passed straight to views and drawables.
     */
    private static final int BG = 0xfff3f6fa, SURFACE = 0xffffffff, TEXT = 0xff08213d, MUTED = 0xff52657b, GOLD = 0xffffc400;
    private PhoneRuntime runtime;
    private LinearLayout root, body;
    private TextView notice, connection;
    private Button authButton;
    /**
     * rendered holds the account id drawn by the last render, or an empty string when signed out,
     * so the receiver can tell whether the signed-in account changed; requestedAction is the
     * action waiting for location access.
     */
    private String panel = "Vandaag", rendered = "", requestedAction, authPage = "start";
    /**
     * rendering guards render against re-entry while a new view tree is being built.
     */
    private boolean register = false, rendering = false;
    /**
     * Registered only between onResume and onPause, so it updates the visible screen alone and is
     * never left registered while paused.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // Keeps the submit button disabled while the runtime reports busy, which re-enables it
            // after a sign-in attempt finishes.
            if (authButton != null) authButton.setEnabled(!runtime.busy);
            if (notice != null) notice.setText(runtime.message.isEmpty() ? "Ontwikkeltest · geen CDT/ILT-aanlevering" : runtime.message);
            if (connection != null) connection.setText(runtime.connection);
            String account = runtime.account == null ? "" : runtime.account.optString("id");
            // A full re-render runs when the account id changed, for example after sign-in or
            // logout, or on the today tab with an account, where phase, GPS and counts may have
            // moved; otherwise only the header texts change.
            if (!account.equals(rendered) || (panel.equals("Vandaag") && !account.isEmpty())) render();
        }
    };

    /**
     * Converts density-independent pixels to pixels with rounding, for example density 2.75 turns
     * dp(22) into round(60.5) = 61.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Each helper appends the new view to the given parent and returns it, so callers chain extra
     * settings onto it.
     */
    private TextView text(LinearLayout p, String value, int sp, int color) { TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setPadding(0, dp(7), 0, dp(7)); p.addView(t); return t; }
    /**
     * Primary buttons get a gold fill; secondary ones get a white fill with a thin dark outline,
     * and both span the full parent width.
     */
    private Button button(LinearLayout p, String label, boolean primary, Runnable action) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextSize(17); b.setMinHeight(dp(58)); b.setTextColor(TEXT);
        GradientDrawable g = new GradientDrawable(); g.setColor(primary ? GOLD : SURFACE); g.setCornerRadius(dp(12)); if (!primary) g.setStroke(dp(1), 0xff2a3b50); b.setBackground(g);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, dp(7), 0, dp(7)); p.addView(b, lp); b.setOnClickListener(v -> action.run()); return b;
    }
    /**
     * Adds a small hint label above the field and uses the hint as its content description for
     * accessibility.
     */
    private EditText field(LinearLayout p, String hint, int type, String value) {
        text(p, hint, 13, MUTED); EditText e = new EditText(this); e.setInputType(type); e.setSingleLine(true); e.setContentDescription(hint);
        e.setTextColor(TEXT); e.setTextSize(17); e.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable g = new GradientDrawable(); g.setColor(SURFACE); g.setCornerRadius(dp(10)); g.setStroke(dp(1), 0xff2a3b50); e.setBackground(g);
        // Saving is off so the system does not restore stale text into fields that every render
        // creates anew; the given value is the starting content.
        e.setText(value); e.setSaveEnabled(false); e.setMinHeight(dp(56)); p.addView(e, new LinearLayout.LayoutParams(-1, -2)); return e;
    }
    /**
     * A card is a padded white column with rounded corners, spaced vertically from its neighbours.
     */
    private LinearLayout card(LinearLayout p) { LinearLayout c = column(); c.setPadding(dp(20), dp(18), dp(20), dp(18)); GradientDrawable g = new GradientDrawable(); g.setColor(SURFACE); g.setCornerRadius(dp(18)); c.setBackground(g); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, dp(12), 0, dp(12)); p.addView(c, lp); return c; }

    @Override public void onCreate(Bundle saved) {
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays, because it
        // shows passwords, rides and account data.
        super.onCreate(saved); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); runtime = PhoneRuntime.get(this);
        // Restores the panel, auth page and register mode after recreation; the defaults match a
        // fresh start.
        if (saved != null) { panel = saved.getString("panel", "Vandaag"); authPage = saved.getString("authPage", "start"); register = saved.getBoolean("register", false); }
        // A prepare_account extra overrides the restored state and opens the registration form,
        // and also selects the Account tab if an account already exists.
        if (getIntent().getBooleanExtra("prepare_account", false)) { authPage = "form"; register = true; panel = "Account"; }
        render(); }
    @Override public void onSaveInstanceState(Bundle out) { out.putString("panel", panel); out.putString("authPage", authPage); out.putBoolean("register", register); super.onSaveInstanceState(out); }
    @Override protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent current, so a later recreation sees the newest extras.
        super.onNewIntent(intent); setIntent(intent);
        if (intent.getBooleanExtra("prepare_account", false)) { authPage = "form"; register = true; panel = "Account"; }
        render();
    }
    @Override protected void onResume() {
        // The visible flag tells the runtime and the permission callback whether this screen is in
        // the foreground.
        super.onResume(); runtime.visible = true; IntentFilter f = new IntentFilter(getPackageName() + ".REFRESH");
        // From API 33 the receiver is registered as not exported, so only broadcasts from inside
        // the app reach it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, f, RECEIVER_NOT_EXPORTED); else registerReceiver(receiver, f);
        // Finishes an action whose permission grant arrived while the screen was not visible,
        // because the permission callback only acts when visible.
        render(); if (requestedAction != null && runtime.locationAllowed()) locationGranted();
    }
    /**
     * Marks the screen hidden and unregisters the receiver before pausing, matching the
     * registration in onResume.
     */
    @Override protected void onPause() { runtime.visible = false; unregisterReceiver(receiver); super.onPause(); }

    private void render() {
        // Returns at once if a render is already running, so a listener fired during building
        // cannot start a second tree.
        if (rendering) return; rendering = true;
        try {
        // Cleared first so the receiver never touches a button from a discarded tree; only the
        // auth form sets it again.
        authButton = null;
        root = column(); root.setBackgroundColor(BG); root.setPadding(dp(22), dp(18), dp(22), dp(16));
        // Pads the top and bottom by the system bar insets plus 12 dp so content clears the status
        // and navigation bars; API 30 and up uses the typed Insets API, older versions use the
        // per-side getters.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                v.setPadding(dp(22), bars.top + dp(12), dp(22), bars.bottom + dp(12));
            } else {
                v.setPadding(dp(22), insets.getSystemWindowInsetTop() + dp(12), dp(22), insets.getSystemWindowInsetBottom() + dp(12));
            }
            return insets;
        });
        TextView brand = text(root, "FenvaLor", 24, TEXT); brand.setTypeface(null, android.graphics.Typeface.BOLD);
        notice = text(root, runtime.message.isEmpty() ? "Ontwikkeltest · geen CDT/ILT-aanlevering" : runtime.message, 12, TEXT);
        connection = text(root, runtime.connection, 12, MUTED);
        // The scroll view gets height 0 with weight 1, so it fills the space under the header and
        // scrolls inside it.
        ScrollView scroll = new ScrollView(this); scroll.addView(body = column()); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // setContentView replaces the previous tree, so state held only in old views, such as
        // typed text, is lost on each render.
        setContentView(root);

        JSONObject account = runtime.account; rendered = account == null ? "" : account.optString("id");
        if (account != null) {
            text(body, account.optString("name") + " · " + account.optString("vehicle"), 14, MUTED);
            LinearLayout tabs = new LinearLayout(this); HorizontalScrollView tabScroll = new HorizontalScrollView(this);
            tabScroll.setHorizontalScrollBarEnabled(false); tabScroll.addView(tabs); body.addView(tabScroll);
            // Tapping a tab stores its name and re-renders; the selected tab shows in the main
            // text colour, the others in the muted one.
            for (String p : new String[]{"Vandaag", "Ritten", "Auto", "Account"}) {
                Button t = new Button(this); t.setText(p); t.setAllCaps(false); t.setTextSize(13); t.setTextColor(p.equals(panel) ? TEXT : MUTED);
                t.setBackgroundColor(0); t.setMinWidth(dp(80)); t.setMinHeight(dp(56)); tabs.addView(t, new LinearLayout.LayoutParams(-2, -2));
                t.setOnClickListener(v -> { panel = p; render(); });
            }
            // Any panel value without a case, including Vandaag, falls back to the today view.
            switch (panel) { case "Ritten" -> history(); case "Auto" -> pair(); case "Account" -> account(); default -> today(); }
        } else if (authPage.equals("start")) welcome();
        else auth();
        } catch (Exception exception) {
            text(body, "Lokale gegevens niet leesbaar. Bewaar de appgegevens voor herstel.", 16, TEXT);
        } finally { rendering = false; }
    }

    private void welcome() {
        text(body, "Jouw dienst.\nAlles op één plek.", 34, TEXT);
        text(body, "Probeer de app of bereid je inschrijving met je eigen rijbewijs voor.", 17, MUTED);
        LinearLayout t = card(body); text(t, "01 · ONTDEKKEN", 12, TEXT);
        text(t, "Probeer de app", 25, TEXT);
        text(t, "Tien proefritten na aanmelding met je e-mailadres. Geen echte ILT-aanlevering.", 15, MUTED);
        button(t, "Probeer de app · 10 ritten", true, () -> startActivity(new Intent(this, TrialActivity.class)));
        LinearLayout c = card(body); text(c, "02 · VOORBEREIDEN", 12, TEXT);
        text(c, "Inschrijven met NFC", 25, TEXT);
        text(c, "Camera en chip lezen op je telefoon. De volledige identiteitscontrole staat nog open.", 15, MUTED);
        button(c, "Inschrijven met NFC", true, () -> startActivity(new Intent(this, EnrollmentActivity.class)));
        // Only this path opens the sign-in form in login mode; the NFC and trial paths start other
        // activities.
        button(body, "Ik heb al een account · inloggen", false, () -> { authPage = "form"; register = false; render(); });
    }

    /**
     * Shows the login or registration form depending on register; toggling mode or going back
     * re-renders and drops typed values.
     */
    private void auth() {
        button(body, "← Terug naar kiezen", false, () -> { authPage = "start"; render(); });
        text(body, register ? "Bereid je account voor." : "Welkom terug.", 34, TEXT);
        text(body, "Eén account voor telefoon en autoscherm.", 17, MUTED);
        button(body, register ? "Ik heb al een account" : "Nieuw ontwikkelaccount maken", false, () -> { register = !register; render(); });
        // Name and vehicle fields exist only in registration mode and start with sample values; in
        // login mode they are null and send empty strings.
        EditText name = register ? field(body, "Naam", InputType.TYPE_CLASS_TEXT, "Klant 1") : null;
        EditText email = field(body, "E-mailadres", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "");
        email.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        EditText pass = field(body, register ? "Wachtwoord · minimaal 12 tekens" : "Wachtwoord", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
        // Autofill hints let a password manager fill the address and tell a new password from an
        // existing one.
        pass.setAutofillHints(register ? "newPassword" : View.AUTOFILL_HINT_PASSWORD);
        CheckBox show = new CheckBox(this); show.setText("Wachtwoord tonen"); show.setTextColor(MUTED);
        // Switching the transformation moves the cursor, so the selection is reset to the end of
        // the text.
        show.setOnCheckedChangeListener((b, on) -> { pass.setTransformationMethod(on ? null : PasswordTransformationMethod.getInstance()); pass.setSelection(pass.getText().length()); });
        body.addView(show);
        EditText vehicle = register ? field(body, "Testwagen", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, "HG56G") : null;
        authButton = button(body, register ? "Account maken" : "Inloggen", true, () -> {
            String loginEmail = email.getText().toString(), password = pass.getText().toString();
            // Checks locally before contacting the runtime: email must not be blank, password not
            // empty, and a new password needs at least 12 characters, so an 11-character password
            // while registering only shows the notice.
            if (loginEmail.trim().isEmpty() || password.isEmpty() || (register && password.length() < 12)) {
                notice.setText("Vul e-mailadres en wachtwoord in. Nieuw wachtwoord: minimaal 12 tekens."); return;
            }
            // Disabled until a broadcast reports the runtime no longer busy, which blocks double
            // submits.
            authButton.setEnabled(false);
            runtime.signIn(register, name == null ? "" : name.getText().toString(), loginEmail, password,
                    vehicle == null ? "" : vehicle.getText().toString());
            // The password is cleared from the field as soon as it is handed over.
            pass.setText(""); });
        text(body, "Ontwikkelaccount: nog geen geverifieerd e-mailadres, betaald abonnement, chauffeursvalidatie of formele CDT-toelating.", 13, MUTED);
    }

    /**
     * Reads a fresh log snapshot; phase picks the heading and the buttons, and anything besides
     * idle, duty and ride is treated as a pause.
     */
    private void today() throws Exception {
        JSONObject state = runtime.log.snapshot(); String phase = state.getString("phase");
        text(body, switch (phase) { case "duty" -> "Beschikbaar"; case "ride" -> "Rit actief"; case "pause" -> "Pauze"; default -> "Klaar voor je dienst"; }, 34, TEXT);
        LinearLayout actions = card(body); text(actions, phase.equals("idle") ? "Buiten dienst" : "Registratie op je telefoon", 13, TEXT);
        // Allowed transitions per phase: idle can start a shift, duty can start a ride, pause or
        // end the shift, a ride can only end, and a pause can only end.
        for (String key : switch (phase) { case "duty" -> new String[]{"ride_start", "pause_start", "duty_end"}; case "ride" -> new String[]{"ride_end"}; case "idle" -> new String[]{"duty_start"}; default -> new String[]{"pause_end"}; }) {
            String label = switch (key) { case "duty_start" -> "Dienst starten"; case "ride_start" -> "Rit starten"; case "ride_end" -> "Rit afronden"; case "pause_start" -> "Pauze nemen"; case "pause_end" -> "Pauze beëindigen"; default -> "Dienst afsluiten"; };
            // Actions are enabled only when the account marks this phone as primary; pause and
            // shift end are drawn as secondary buttons.
            button(actions, label, !key.equals("pause_start") && !key.equals("duty_end"), () -> perform(key)).setEnabled(runtime.account.optBoolean("primary"));
        }
        // Offered only during an active phase while background registration is off, and goes
        // through the location permission step.
        if (!phase.equals("idle") && !runtime.background) button(actions, "Achtergrondregistratie hervatten", false, () -> requestLocation("resume"));
        // Accuracy shows only once a position exists, rounded to whole metres, for example 7.6
        // becomes 8.
        String gps = runtime.position() == null ? "Wacht op actuele GPS" : "GPS ± " + Math.round(runtime.location.getAccuracy()) + " m";
        text(actions, gps + (runtime.background ? " · dienstmelding actief" : " · achtergrondregistratie uit"), 13, MUTED);
        LinearLayout stats = card(body);
        text(stats, state.getJSONArray("rides").length() + " ritten op dit apparaat", 22, TEXT);
        text(stats, state.getJSONArray("events").length() + " registraties bewaard · ILT nog niet aangesloten", 14, TEXT);
        text(stats, "Minimaal één kalendermaand versleuteld op je telefoon. Onbevestigde gegevens blijven langer bewaard. Het autoscherm bevat geen rithistorie.", 14, MUTED);
        button(stats, "Mijn gegevens exporteren", false, this::export);
    }

    /**
     * Starting a shift goes through the location permission step, ending one needs a confirmation
     * dialog, and the remaining actions go straight to the runtime.
     */
    private void perform(String action) {
        if (action.equals("duty_start")) requestLocation(action);
        else if (action.equals("duty_end")) new AlertDialog.Builder(this).setTitle("Dienst afsluiten?").setMessage("Je ritten blijven lokaal bewaard.").setPositiveButton("Afsluiten", (d, w) -> runtime.run(() -> runtime.perform(action, null))).setNegativeButton("Annuleren", null).show();
        else runtime.run(() -> runtime.perform(action, null));
    }
    /**
     * Stores the action before any request so it can be finished from the permission callback or
     * from onResume; request code 81 marks location requests.
     */
    private void requestLocation(String action) {
        requestedAction = action;
        if (runtime.locationAllowed()) { locationGranted(); return; }
        // From API 33 notification permission is asked for too, for the shift notification.
        ArrayList<String> permissions = new ArrayList<>(); permissions.add(Manifest.permission.ACCESS_FINE_LOCATION); permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION); if (Build.VERSION.SDK_INT >= 33) permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        requestPermissions(permissions.toArray(new String[0]), 81);
    }
    /**
     * Takes and clears the pending action first so it runs once; resume needs a log whose phase is
     * not idle and then starts the foreground DutyService, while other actions go to
     * runtime.perform.
     */
    private void locationGranted() { String action = requestedAction; requestedAction = null; runtime.run(() -> { if ("resume".equals(action)) { if (runtime.log == null || runtime.log.snapshot().getString("phase").equals("idle")) throw new IllegalStateException("Start eerst je dienst."); startForegroundService(new Intent(this, DutyService.class)); } else runtime.perform(action, null); }); }
    /**
     * The outcome is judged by runtime.locationAllowed rather than the results array; when denied
     * the pending action is dropped and a notice explains why.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) { super.onRequestPermissionsResult(code, permissions, results); if (code == 81 && runtime.locationAllowed()) { if (runtime.visible) locationGranted(); } else if (code == 81) { requestedAction = null; notice.setText("Locatietoegang is nodig voor dienstregistratie op de achtergrond."); } }

    private void history() throws Exception {
        text(body, "Mijn ritten", 32, TEXT); text(body, "Alleen op dit apparaat opgeslagen.", 14, MUTED);
        // Rides are listed newest first by walking the array from its last index down to zero.
        JSONArray rides = runtime.log.snapshot().getJSONArray("rides");
        if (rides.length() == 0) text(body, "Nog geen ritten afgerond.", 17, MUTED);
        // Start and end are ISO instants shown in the device time zone as day-month-year and
        // 24-hour time.
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm").withZone(ZoneId.systemDefault());
        for (int i = rides.length() - 1; i >= 0; i--) {
            JSONObject r = rides.getJSONObject(i); LinearLayout c = card(body);
            text(c, f.format(Instant.parse(r.getString("started"))) + " → " + f.format(Instant.parse(r.getString("ended"))), 16, TEXT);
            text(c, "Lokaal bewaard · geen ILT-ontvangst", 12, TEXT);
        }
        button(body, "Mijn gegevens exporteren", false, this::export);
    }

    private void pair() {
        text(body, "Koppel je autoscherm", 30, TEXT);
        text(body, "1. Open in de autobrowser:\napi.ritregistratie.example/werkplek/auto\n\n2. Vul de getoonde code hieronder in.", 16, MUTED);
        EditText code = field(body, "Code op je autoscherm", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, "");
        code.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // The typed code is checked by the server first, and the code it returns is what the
        // approval dialog shows and sends.
        button(body, "Code controleren", true, () -> { String value = code.getText().toString(); runtime.run(() -> { String pairCode = runtime.call("car/inspect", new JSONObject().put("code", value)).getString("code"); runOnUiThread(() -> approve(pairCode)); }); });
        // The list of linked car screens is fetched by the runtime and then shown in a dialog on
        // the UI thread.
        button(body, "Gekoppelde schermen bekijken", false, () -> runtime.run(() -> { JSONArray cars = runtime.call("cars", null).getJSONArray("cars"); runOnUiThread(() -> showCars(cars)); }));
        text(body, "Bevestig met je wachtwoord. Toegang duurt maximaal 12 uur en kan direct worden ingetrokken.", 13, MUTED);
    }
    /**
     * Asks for the password once more to approve the car screen; the field is cleared before the
     * request runs.
     */
    private void approve(String code) {
        LinearLayout l = column(); l.setPadding(dp(20), 0, dp(20), 0); text(l, "Controleer code " + code + " op jouw autoscherm.", 17, TEXT);
        EditText pass = field(l, "Bevestig met je wachtwoord", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
        new AlertDialog.Builder(this).setTitle("Dit autoscherm koppelen?").setView(l).setPositiveButton("Koppelen", (d, w) -> { String password = pass.getText().toString(); pass.setText(""); runtime.run(() -> runtime.call("car/approve", new JSONObject().put("code", code).put("password", password))); }).setNegativeButton("Annuleren", null).show();
    }
    private void showCars(JSONArray cars) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        if (cars.length() == 0) b.setMessage("Nog geen autoscherm gekoppeld.").setPositiveButton("OK", null);
        else {
            // Every item has the same label, so the tapped index w alone maps the choice back to
            // the car at that position in the array.
            String[] labels = new String[cars.length()]; for (int i = 0; i < cars.length(); i++) labels[i] = "Autoscherm · tik om te ontkoppelen";
            // Tapping an item revokes that car screen through the runtime.
            b.setTitle("Gekoppelde schermen").setItems(labels, (d, w) -> runtime.run(() -> runtime.call("car/revoke", new JSONObject().put("id", cars.getJSONObject(w).getString("id"))))).setNegativeButton("Sluiten", null);
        } b.show();
    }

    private void account() {
        // Only reached with a signed-in account, because render shows tabs only when
        // runtime.account is set.
        text(body, "Mijn account", 32, TEXT); JSONObject a = runtime.account;
        LinearLayout c = card(body); text(c, a.optString("name"), 23, TEXT); text(c, a.optString("email") + "\nWagen " + a.optString("vehicle"), 16, MUTED);
        text(c, a.optBoolean("primary") ? "Dit is je gekoppelde registratietelefoon." : "Registratie is aan een andere telefoon gekoppeld.", 14, TEXT);
        text(c, "E-mailadres en chauffeursbevoegdheid nog niet geverifieerd. Wachtwoordherstel, telefoonoverdracht en bedrijfsrollen staan nog open.", 14, MUTED);
        text(c, "Geen betaalverzoek vóór 1 december 2026. Aanmelden start geen abonnement.", 14, TEXT);
        button(c, "Abonnement en betaalstatus", false, this::billing);
        // Logout is handed to the runtime; the refresh broadcast then shows the empty account id
        // and triggers the signed-out render.
        button(c, "Uitloggen en autoschermen ontkoppelen", false, runtime::logout);
        button(body, "CDT-status bekijken", false, () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ritregistratie.example/cdt-status.html"))));
        button(body, "Rijbewijs lezen · NFC-inschrijving", false, () -> startActivity(new Intent(this, EnrollmentActivity.class)));
        try {
            // Enrollment data is stored per account in a vault named after the account id; any
            // read or key failure shows the unavailable line instead.
            JSONObject enrollment = new Vault(this, "enrollment_" + a.getString("id")).read();
            text(body, enrollment.optBoolean("chip_read") ? "Chip lokaal gelezen. Identiteit nog niet geauthenticeerd." : "Rijbewijs nog niet via deze inschrijfstap gelezen.", 14, TEXT);
        } catch (Exception ignored) { text(body, "Lokale NFC-status niet beschikbaar.", 14, MUTED); }
    }
    /**
     * Shows a progress notice, fetches the status through the runtime, then opens the dialog on
     * the UI thread.
     */
    private void billing() { notice.setText("Abonnementsstatus controleren…"); runtime.run(() -> { JSONObject status = runtime.call("billing/status", null); runOnUiThread(() -> billingDialog(status)); }); }
    private void billingDialog(JSONObject status) {
        JSONObject billing = status.optJSONObject("billing");
        // A missing billing object counts as not_started; the explanation is picked from the
        // billing status, and any unknown status is treated as still processing.
        String state = billing == null ? "not_started" : billing.optString("status"), explanation = switch (state) {
            case "not_started" -> "Er is geen betaald abonnement gestart.";
            case "incomplete_expired" -> "Betaalpoging verlopen.";
            case "active" -> billing.optBoolean("paid") ? "Abonnement actief. Laatste factuur betaald." : "Abonnement actief; betaalbevestiging nog niet ontvangen.";
            case "unpaid", "past_due" -> "Betaling niet gelukt. Bekijk je facturen en betaalgegevens via Beheren.";
            case "canceled" -> "Abonnement beëindigd."; default -> "Betaling of abonnement wordt verwerkt. Start geen tweede betaling.";
        };
        // A pending cancellation adds a sentence about the subscription stopping at the end of the
        // paid period.
        if (billing != null && billing.optBoolean("cancel_at_end")) explanation += " Opzegging verwerkt; stopt aan het einde van de betaalperiode.";
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("Mijn abonnement").setMessage(status.optString("message") + "\n\n" + explanation + "\n\n€ 9,95 excl. btw per voertuig per maand. Maandelijks opzegbaar. Betaling activeert geen wettelijke CDT-aanlevering. Betaalgegevens gaan rechtstreeks naar Stripe; ritten en rijbewijsgegevens niet.").setNegativeButton("Sluiten", null);
        // The manage button appears only when the server offers a portal, and its URL is accepted
        // only on the expected portal host.
        if (billing != null && billing.optBoolean("portal_available")) b.setNeutralButton("Beheren", (d, w) -> runtime.run(() -> paymentUrl(runtime.call("billing/portal", new JSONObject()).optString("url"), "billing.stripe.com")));
        // Checkout is offered only when the server allows it and no subscription is running: not
        // started, canceled or expired; a second confirmation sends consent and the terms version.
        if (status.optBoolean("checkout_available") && (state.equals("not_started") || state.equals("canceled") || state.equals("incomplete_expired")))
            b.setPositiveButton("Abonnement kiezen", (d, w) -> new AlertDialog.Builder(this).setTitle("Maandabonnement bevestigen").setMessage("Ik ga akkoord met € 9,95 excl. btw per voertuig per maand, maandelijkse betaling en de voorwaarden van FenvaLor. De dienst is in ontwikkeling; wettelijke CDT-aanlevering is nog niet vrijgegeven. Stripe toont het totaal inclusief toepasselijke btw vóór betalen. Keer na Stripe terug naar deze app en controleer je abonnementsstatus.").setPositiveButton("Akkoord · naar Stripe", (d2, w2) -> runtime.run(() -> paymentUrl(runtime.call("billing/checkout", new JSONObject().put("consent", true).put("terms_version", status.getString("terms_version"))).getString("url"), "checkout.stripe.com"))).setNeutralButton("Voorwaarden", (d2, w2) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ritregistratie.example/algemene-voorwaarden.html")))).setNegativeButton("Annuleren", null).show());
        b.show();
    }
    // Only opens plain https links on the expected payment host and default port.
    private void paymentUrl(String url, String host) throws Exception { Uri uri = Uri.parse(url); if (!"https".equals(uri.getScheme()) || !host.equals(uri.getHost()) || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)) throw new IllegalStateException("Betaalpagina kon niet veilig worden geopend."); runOnUiThread(() -> { try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException e) { notice.setText("Geen browser beschikbaar. Installeer of open een browser om door te gaan."); } }); }
    /**
     * Lets the user pick where to save through the system document picker; request code 91 routes
     * the result to onActivityResult.
     */
    private void export() {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").putExtra(Intent.EXTRA_TITLE, "FenvaLor-eigen-ritten.json"); i.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(i, 91);
    }
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Writes a fresh snapshot as indented UTF-8 JSON to the chosen document; a null stream
        // raises an IOException, and success shows a reminder that the file is unencrypted.
        if (code == 91 && result == RESULT_OK && data != null && data.getData() != null) { Uri uri = data.getData(); runtime.run(() -> { JSONObject snapshot = runtime.log.snapshot(); try (OutputStream out = getContentResolver().openOutputStream(uri)) { if (out == null) throw new IOException("Exportbestand niet bereikbaar."); out.write(snapshot.toString(2).getBytes(StandardCharsets.UTF_8)); } runOnUiThread(() -> new AlertDialog.Builder(this).setMessage("Export opgeslagen. Dit bestand bevat onversleutelde eigen ritgegevens; bewaar het privé.").setPositiveButton("OK", null).show()); }); }
    }
}
