/*
 * A process-wide singleton that holds the signed-in session, the account's PhoneLog and the status
 * strings the UI shows, and does its work on one scheduled worker thread. Construction queues
 * loading the stored session and then schedules tick every 3 seconds, starting after 2. Because
 * that executor has a single thread, the load, every tick and every task passed to run execute one
 * after another. tick reports phase, revision and the last command result to the server and
 * applies any command in the reply through perform. Results reach the UI through the volatile
 * fields and a package-only REFRESH broadcast.
 */
package nl.fenvalor.nfc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class PhoneRuntime {
    /**
     * Lets queued work throw checked exceptions, which run turns into the message text.
     */
    interface Task { void run() throws Exception; }
    private static PhoneRuntime instance;
    final Context context;
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    final Vault session;
    /**
     * Random for each runtime instance and sent with every sync as session_epoch.
     */
    final String epoch = UUID.randomUUID().toString();
    private String token;
    volatile boolean visible, background, busy;
    volatile String connection = "Verbinding controleren", message = "";
    volatile JSONObject account;
    volatile PhoneLog log;
    volatile Location location;

    static synchronized PhoneRuntime get(Context owner) {
        // Holding the application context keeps the singleton from holding an Activity.
        if (instance == null) instance = new PhoneRuntime(owner.getApplicationContext());
        return instance;
    }

    private PhoneRuntime(Context application) {
        context = application;
        session = new Vault(context, "account_session");
        // Runs on the same thread as tick, so no tick runs until the stored token, account and log
        // are loaded.
        worker.execute(() -> {
            try {
                JSONObject stored = session.read();
                token = stored.optString("token", null);
                account = stored.optJSONObject("account");
                if (account != null) log = new PhoneLog(context, account.getString("id"));
            } catch (Exception unavailable) { message = "Beveiligde opslag niet beschikbaar. Bewaar de appgegevens voor herstel."; }
            refresh();
        });
        worker.scheduleWithFixedDelay(this::tick, 2, 3, TimeUnit.SECONDS);
    }

    String device() {
        // The class lock keeps two callers from each creating an id; commit is synchronous, and a
        // failed save throws rather than returning an id that was not stored.
        synchronized (PhoneRuntime.class) {
            SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
            String current = preferences.getString("id", null);
            if (current == null) {
                current = UUID.randomUUID().toString();
                if (!preferences.edit().putString("id", current).commit()) {
                    throw new IllegalStateException("Apparaat-ID niet bewaard.");
                }
            }
            return current;
        }
    }

    /**
     * setPackage limits the broadcast to this app's own receivers.
     */
    void refresh() { context.sendBroadcast(new Intent(context.getPackageName() + ".REFRESH").setPackage(context.getPackageName())); }

    /**
     * Only one task can be queued or running at a time; a call while busy only sets a waiting
     * message. The task keeps its own message if it set one, else the progress text becomes a
     * generic success, and busy is cleared in finally.
     */
    synchronized void run(Task task) {
        if (busy) { message = "Even wachten; je vorige handeling wordt verwerkt."; refresh(); return; }
        busy = true;
        worker.execute(() -> {
            try { message = "Bezig met verwerken…"; refresh(); task.run(); if (message.equals("Bezig met verwerken…")) message = "Handeling uitgevoerd."; }
            catch (Exception failed) { message = failed.getMessage() == null ? "Handeling mislukt." : failed.getMessage(); }
            finally { busy = false; refresh(); }
        });
    }

    JSONObject call(String endpoint, JSONObject body) throws Exception { return AccountApi.call(endpoint, body, token); }

    void signIn(boolean registration, String name, String email, String password, String vehicle) {
        run(() -> {
            String endpoint = registration ? "register" : "login";
            // No token is sent for login or registration.
            JSONObject login = AccountApi.call(endpoint, new JSONObject().put("name", name).put("email", email)
                    .put("password", password).put("vehicle", vehicle).put("device", device())
                    .put("client", "android"), null);
            JSONObject next = login.getJSONObject("account");
            String nextToken = login.getString("token");
            // The session is saved before the fields change, so a failed save leaves the previous
            // sign-in in place.
            session.write(new JSONObject().put("token", nextToken).put("account", next));
            token = nextToken; account = next; log = new PhoneLog(context, next.getString("id"));
            if (registration) {
                Vault draft = new Vault(context, "enrollment_draft");
                JSONObject pending = draft.read();
                // The draft moves to the account's own vault only when chip_read is true and
                // identity_authenticated is present and false, since its default is true; the
                // draft is then emptied.
                if (pending.optBoolean("chip_read") && !pending.optBoolean("identity_authenticated", true)) {
                    new Vault(context, "enrollment_" + next.getString("id")).write(pending);
                    draft.write(new JSONObject());
                }
            }
            connection = "Aangemeld · geen ILT";
            message = registration ? "Account opgeslagen. Er is geen abonnement gestart." : "Je bent ingelogd.";
        });
    }

    boolean locationAllowed() {
        return context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns null when there is no fix or the fix is more than 60 seconds old by elapsed
     * realtime, or its age is negative; for example, a fix 75 s old gives null.
     */
    JSONObject position() throws Exception {
        Location snapshot = location;
        if (snapshot == null) return null;
        long age = SystemClock.elapsedRealtimeNanos() - snapshot.getElapsedRealtimeNanos();
        if (age < 0 || age > 60_000_000_000L) return null;
        return new JSONObject().put("latitude", snapshot.getLatitude())
                .put("longitude", snapshot.getLongitude()).put("accuracy_m", snapshot.getAccuracy())
                .put("at", snapshot.getTime()).put("mock", snapshot.isFromMockProvider());
    }

    boolean perform(String action, JSONObject command) throws Exception {
        // Only the primary account can act; duty_start also needs the app on screen and location
        // permission.
        if (account == null || log == null || !account.optBoolean("primary")) {
            throw new IllegalStateException("Gebruik je gekoppelde telefoon.");
        }
        if (action.equals("duty_start") && (!visible || !locationAllowed())) {
            throw new IllegalStateException("Start de dienst op de telefoon en geef locatietoegang.");
        }
        boolean applied = log.act(action, command, position());
        if (applied && action.equals("duty_start")) {
            // If the foreground service cannot start, the duty stays recorded locally and only the
            // message warns.
            try { context.startForegroundService(new Intent(context, DutyService.class)); }
            catch (RuntimeException unavailable) { message = "Lokaal gestart. Achtergrondregistratie uit; houd de app open."; }
        }
        if (applied && action.equals("duty_end")) context.stopService(new Intent(context, DutyService.class));
        // Replaces only the generic progress text, so a service warning set above is kept.
        if (applied && message.equals("Bezig met verwerken…")) message = "Registratie lokaal opgeslagen. Geen ILT-aanlevering.";
        return applied;
    }

    void tick() {
        // Nothing syncs unless the app is on screen or in background mode and a primary account is
        // loaded.
        if ((!visible && !background) || account == null || log == null || !account.optBoolean("primary")) return;
        try {
            JSONObject snapshot = log.snapshot();
            JSONObject sync = new JSONObject().put("phase", snapshot.getString("phase"))
                    .put("revision", snapshot.getLong("revision"))
                    .put("pending", snapshot.getJSONArray("events").length()).put("session_epoch", epoch);
            JSONObject acknowledgement = snapshot.optJSONObject("ack");
            // The stored ack is sent on every tick until a later command replaces it.
            if (acknowledgement != null) sync.put("command_id", acknowledgement.getString("id"))
                    .put("command_result", acknowledgement.getString("result"));
            JSONObject reply = call("phone/sync", sync);
            connection = "Telefoon verbonden · geen ILT";
            JSONObject command = reply.optJSONObject("command");
            if (command != null) {
                boolean accepted;
                try { accepted = perform(command.getString("action"), command); }
                catch (Exception rejected) { accepted = false; message = rejected.getMessage() == null ? "Handeling mislukt." : rejected.getMessage(); }
                // A duplicate or applied command returns true and sends no rejection; a stale one
                // or one that throws is stored as rejected.
                if (!accepted) log.ack(command, "rejected");
            }
        } catch (AccountApi.Failure failed) {
            // 401 keeps local rides while asking for a new sign-in, and 409 reports another app
            // window active; any other exception counts as offline.
            connection = failed.status == 401 ? "Opnieuw aanmelden · ritten behouden"
                    : failed.status == 409 ? "Ander appvenster actief" : "Verbinding niet beschikbaar";
        } catch (Exception unavailable) { connection = "Offline · lokaal bewaard"; }
        refresh();
    }

    void logout() {
        run(() -> {
            // Refuses while a duty is open; the server logout comes before clearing the session,
            // so a failed call leaves the user signed in.
            if (log != null && !log.snapshot().getString("phase").equals("idle")) {
                throw new IllegalStateException("Sluit eerst je dienst af.");
            }
            call("logout", new JSONObject());
            session.write(new JSONObject());
            token = null; account = null; log = null;
            context.stopService(new Intent(context, DutyService.class));
            message = "Uitgelogd. Autoschermen ontkoppeld; lokale ritten behouden.";
        });
    }
}
