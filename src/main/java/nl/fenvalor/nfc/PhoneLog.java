/*
 * Keeps one account's duty state as a single JSON snapshot in a Vault named after the account.
 * snapshot() loads it, or builds an idle default when nothing is stored, and checks that it
 * belongs to the account. act() skips commands it has already applied and refuses stale ones,
 * moves the phase on through DutyRules.next, records the event and any ride change, raises the
 * revision and writes everything back. ack() stores a command result for the next sync. All three
 * methods synchronize on the instance, so their read-modify-write steps on one PhoneLog never
 * interleave.
 */
package nl.fenvalor.nfc;

import android.content.Context;

import java.time.Instant;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneLog {
    private final Vault vault;
    private final String account;

    PhoneLog(Context context, String account) {
        this.account = account;
        vault = new Vault(context, "workplace_" + account);
    }

    synchronized JSONObject snapshot() throws Exception {
        JSONObject snapshot = vault.read();
        // An empty vault gives an idle default at revision 0; it is written only when act or ack
        // saves it.
        if (snapshot.length() == 0) {
            snapshot.put("account", account)
                    .put("phase", "idle")
                    .put("revision", 0)
                    .put("events", new JSONArray())
                    .put("rides", new JSONArray())
                    .put("commands", new JSONArray());
        }
        if (!account.equals(snapshot.getString("account"))) {
            throw new IllegalStateException("Verkeerd lokaal account.");
        }
        return snapshot;
    }

    /**
     * Returns true when the action is applied or the command id was already applied, and false
     * when DutyRules.fresh rejects the command. A null command is a local action with no duplicate
     * or freshness check. The vault is written only at the end, so any exception before that
     * leaves the stored snapshot unchanged.
     */
    synchronized boolean act(String action, JSONObject command, JSONObject position) throws Exception {
        JSONObject snapshot = snapshot();
        JSONArray applied = snapshot.getJSONArray("commands");
        if (command != null) {
            for (int i = 0; i < applied.length(); i++) {
                if (command.getString("id").equals(applied.getString(i))) return true;
            }
            if (!DutyRules.fresh(snapshot.getLong("revision"), command.getLong("revision"),
                    command.getLong("expires"), System.currentTimeMillis())) return false;
        }
        String next = DutyRules.next(snapshot.getString("phase"), action);
        // One id is shared by the event and, on ride_end, the finished ride's "event" field.
        String id = UUID.randomUUID().toString();
        String now = Instant.now().toString();
        if (action.equals("duty_start")) snapshot.put("duty", UUID.randomUUID().toString());
        if (action.equals("ride_start")) snapshot.put("ride", new JSONObject()
                .put("id", UUID.randomUUID().toString()).put("started", now)
                .put("duty", snapshot.getString("duty")));
        if (action.equals("ride_end")) {
            // Throws when no ride is open; otherwise the open ride moves into the rides list.
            JSONObject ride = snapshot.getJSONObject("ride");
            snapshot.getJSONArray("rides").put(ride.put("ended", now).put("event", id).put("iltAccepted", false));
            snapshot.remove("ride");
        }
        // The event is recorded before duty_end removes the duty, so the closing event still
        // carries the duty id.
        snapshot.getJSONArray("events").put(new JSONObject().put("id", id).put("action", action)
                .put("at", now).put("duty", snapshot.optString("duty"))
                .put("position", position == null ? JSONObject.NULL : position)
                .put("iltAccepted", false));
        if (action.equals("duty_end")) snapshot.remove("duty");
        // Revision goes up by one per applied action, for example from 7 to 8.
        snapshot.put("phase", next).put("revision", snapshot.getLong("revision") + 1).put("changed", now);
        if (command != null) {
            applied.put(command.getString("id"));
            while (applied.length() > 100) applied.remove(0);
            snapshot.put("ack", new JSONObject().put("id", command.getString("id")).put("result", "applied"));
        }
        vault.write(snapshot);
        return true;
    }

    /**
     * Overwrites any earlier ack, so only the latest command result is kept.
     */
    synchronized void ack(JSONObject command, String result) throws Exception {
        JSONObject snapshot = snapshot();
        snapshot.put("ack", new JSONObject().put("id", command.getString("id")).put("result", result));
        vault.write(snapshot);
    }
}
