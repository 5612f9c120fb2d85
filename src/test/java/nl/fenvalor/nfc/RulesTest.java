/*
 * Checks the domain rules below the screens. It covers DutyRules' phase table and freshness test,
 * PhoneLog's handling of resent and expired commands, and PhoneRuntime.perform's preconditions. It
 * also covers how a tick reports sync answers and an unreadable session vault. Tests that need a
 * runtime wait on its worker first, then set its log, account and visible fields directly.
 */
package nl.fenvalor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import nl.fenvalor.nfc.host.StandInServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: duty transitions and freshness, the command log, perform's refusals, sync failures, an unreadable vault. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Before public void phone() throws Exception { Phone.reset(); StandInServer.start(); }

    private static JSONObject command(String id, long revision, long expires) throws Exception { return new JSONObject().put("id", id).put("revision", revision).put("expires", expires); }

    /** The six allowed transitions, every other pair refused; fresh only for the current revision before expiry. */
    @Test public void dutyRules() {
        Map<String, String> allowed = Map.of("idle+duty_start", "duty", "duty+ride_start", "ride", "ride+ride_end", "duty",
                "duty+pause_start", "pause", "pause+pause_end", "duty", "duty+duty_end", "idle");
        int refused = 0;
        for (String phase : new String[]{"idle", "duty", "ride", "pause"})
            for (String action : new String[]{"duty_start", "ride_start", "ride_end", "pause_start", "pause_end", "duty_end"}) {
                String expected = allowed.get(phase + "+" + action);
                // A pair missing from the map must throw with the status message. If next gave
                // null instead, assertEquals would still pass, but refused would fall short and
                // the count below would fail.
                try { assertEquals(expected, DutyRules.next(phase, action)); }
                catch (IllegalStateException e) { assertNull(expected); assertEquals("Deze handeling past niet bij je huidige dienststatus.", e.getMessage()); refused++; }
            }
        // Four phases times six actions make 24 pairs; less the six allowed, 18 must be refused.
        assertEquals(18, refused);
        // Only the second and third arguments vary. Revision 2 against 3 is stale, and 1000
        // against 1000 is stale where 1001 passes, so the time boundary is strict.
        assertTrue(DutyRules.fresh(3, 3, 1001, 1000));
        assertFalse(DutyRules.fresh(3, 2, 1001, 1000));
        assertFalse(DutyRules.fresh(3, 3, 1000, 1000));
    }

    /** A resent command id counts as applied and changes nothing, even after the revision moved on; an expired one is refused. */
    @Test public void commandLog() throws Exception {
        PhoneLog log = new PhoneLog(app, UUID.randomUUID().toString());
        long later = System.currentTimeMillis() + 60_000;
        // The log has to reach duty first, since the table above allows ride_start only from duty.
        log.act("duty_start", null, null);
        JSONObject ride = command("c1", 1, later);
        assertTrue(log.act("ride_start", ride, null));
        String applied = log.snapshot().toString();
        // The phase is now ride, where the table refuses ride_start. Still getting true, with an
        // unchanged snapshot, shows the known id c1 is accepted without being applied again.
        assertTrue(log.act("ride_start", ride, null));
        assertEquals(applied, log.snapshot().toString());
        // c2 carries a newer revision but expired a millisecond ago, so act gives false and the
        // snapshot stays as it was after c1.
        assertFalse(log.act("ride_end", command("c2", 2, System.currentTimeMillis() - 1), null));
        assertEquals(applied, log.snapshot().toString());
    }

    /** Only the primary phone changes duty state; a duty starts only with the app in view and location allowed. */
    @Test public void performRefusals() throws Exception {
        PhoneRuntime runtime = PhoneRuntime.get(app);
        // Waiting on an empty task lets the worker get through its earlier work before log and
        // account are replaced by hand.
        runtime.worker.submit(() -> {}).get();
        String id = UUID.randomUUID().toString();
        runtime.log = new PhoneLog(app, id);
        runtime.account = new JSONObject().put("id", id).put("primary", false);
        // The primary refusal comes out even though the app is not yet visible and location is not
        // granted.
        assertEquals("Gebruik je gekoppelde telefoon.", assertThrows(IllegalStateException.class, () -> runtime.perform("duty_start", null)).getMessage());
        runtime.account.put("primary", true);
        // One message covers both a hidden app and missing coarse location. The next steps take
        // away each in turn, then grant both for success.
        String refusal = "Start de dienst op de telefoon en geef locatietoegang.";
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(refusal, assertThrows(IllegalStateException.class, () -> runtime.perform("duty_start", null)).getMessage());
        runtime.visible = true;
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(refusal, assertThrows(IllegalStateException.class, () -> runtime.perform("duty_start", null)).getMessage());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(runtime.perform("duty_start", null));
        assertEquals("duty", runtime.log.snapshot().getString("phase"));
    }

    /** Sync answers 401 (unknown session) and 409 (a second app instance), and a session vault that can't be read. */
    @Test public void syncFailuresAndUnreadableVault() throws Exception {
        // Stores a session whose token the sync is expected to reject, so the first tick ends in
        // the re-login message.
        new Vault(app, "account_session").write(new JSONObject().put("token", "verlopen").put("account", new JSONObject().put("id", "x").put("primary", true)));
        PhoneRuntime first = PhoneRuntime.get(app);
        first.visible = true;
        first.worker.submit(first::tick).get();
        assertEquals("Opnieuw aanmelden · ritten behouden", first.connection);
        first.signIn(true, "Test", AccountTest.email(), "wachtwoord-123", "HG56G");
        first.worker.submit(first::tick).get();
        assertEquals("Telefoon verbonden · geen ILT", first.connection);
        // Reset drops the first runtime but not StandInServer or the app's files. A second runtime
        // ticking against the same server must then report another app window as active.
        Phone.reset();
        PhoneRuntime second = PhoneRuntime.get(app);
        second.visible = true;
        second.worker.submit(second::tick).get();
        assertEquals("Ander appvenster actief", second.connection);
        // Overwriting the stored session file with 40 zero bytes makes the vault unreadable. After
        // reset, the first screen must show the storage warning and still offer login.
        Files.write(new File(app.getFilesDir(), "vault_account_session").toPath(), new byte[40]);
        Phone.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits on the new runtime's worker, then settles the looper, so startup work has reached
        // the screen before the lookups.
        PhoneRuntime.get(main).worker.submit(() -> {}).get();
        Phone.settle();
        Phone.find(main, "Beveiligde opslag niet beschikbaar. Bewaar de appgegevens voor herstel.");
        Phone.find(main, "Ik heb al een account · inloggen");
    }
}
