package nl.fenvalor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import nl.fenvalor.nfc.host.StandInServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** A duty on the Today tab, car-screen commands, history and export. */
@RunWith(RobolectricTestRunner.class)
public class DutyTest {
    @Before public void phone() throws Exception { Phone.reset(); StandInServer.start(); }

    /** Start duty (location granted, duty service started as the phone would, a GPS fix fed), a ride, a pause, end duty. */
    @Test public void duty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location and notification permission are granted up front, so this flow does not go
        // through a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = AccountTest.signedIn(AccountTest.email());
        PhoneRuntime runtime = PhoneRuntime.get(main);
        Phone.tap(main, "Dienst starten");
        AccountTest.await(main);
        Phone.find(main, "Beschikbaar");
        // Robolectric records the service intent but does not run the service; the test builds it
        // from that same intent and delivers one start command, with flags 0 and start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DutyService.class.getName(), start.getComponent().getClassName());
        ServiceController<DutyService> service = Robolectric.buildService(DutyService.class, start).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The accuracy of 7 is what later shows as "GPS ± 7 m" and is stored as accuracy_m on the
        // last logged event.
        fix.setLatitude(52.37); fix.setLongitude(4.89); fix.setAccuracy(7); fix.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp is taken from the current clock, so the fix's age on that
        // clock is zero.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        Phone.settle();
        Phone.find(main, "GPS ± 7 m · dienstmelding actief");
        // Each pair is a button label and the state text expected after it: a ride started and
        // finished, then a pause started and ended, each tap awaited before the check.
        for (String[] step : new String[][]{{"Rit starten", "Rit actief"}, {"Rit afronden", "Beschikbaar"}, {"Pauze nemen", "Pauze"}, {"Pauze beëindigen", "Beschikbaar"}}) {
            Phone.tap(main, step[0]); AccountTest.await(main); Phone.find(main, step[1]);
        }
        Phone.tap(main, "Dienst afsluiten");
        // Ending a duty asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AccountTest.await(main);
        Phone.find(main, "Klaar voor je dienst");
        // Ending the duty stops the same DutyService that was started.
        assertEquals(DutyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        JSONObject log = runtime.log.snapshot();
        assertEquals(1, log.getJSONArray("rides").length());
        JSONArray events = log.getJSONArray("events");
        // Six events match the six taps: start, the four loop steps and end. Index 5 is the end
        // event, and it carries the fed fix's accuracy exactly (delta 0).
        assertEquals(6, events.length());
        assertEquals(7, events.getJSONObject(5).getJSONObject("position").getDouble("accuracy_m"), 0);
        // The service is destroyed only after the checks; afterwards the runtime no longer reports
        // running in the background.
        service.destroy();
        assertFalse(runtime.background);
    }

    /** A fresh car-screen command is applied, a stale one rejected, and both acks reach the server. */
    @Test public void carCommands() throws Exception {
        String email = AccountTest.email();
        StandInServer server = StandInServer.start();
        MainActivity main = AccountTest.signedIn(email);
        PhoneRuntime runtime = PhoneRuntime.get(main);
        // The duty is started directly in the log, without the UI.
        runtime.log.act("duty_start", null, null);
        // Both commands are queued with the same 1 and the same time a minute ahead. The second
        // goes in only after the first tick has handled the first, and that order is what gives
        // one applied and one rejected command.
        long later = System.currentTimeMillis() + 60_000;
        String fresh = server.queueCommand(email, "ride_start", 1, later);
        // get() blocks until the tick has finished on the runtime's worker, so the first command
        // is handled before the second is queued.
        runtime.worker.submit(runtime::tick).get();
        String stale = server.queueCommand(email, "pause_start", 1, later);
        runtime.worker.submit(runtime::tick).get();
        runtime.worker.submit(runtime::tick).get();
        // Lets main-thread updates run, so the ride state reaches the screen.
        Phone.settle();
        Phone.find(main, "Rit actief");
        // Revision 2 counts the duty start and the one applied command; the rejected command
        // leaves the log unchanged.
        assertEquals(2, runtime.log.snapshot().getLong("revision"));
        assertEquals("applied", server.acks().get(fresh));
        assertEquals("rejected", server.acks().get(stale));
        assertEquals("Telefoon verbonden · geen ILT", runtime.connection);
    }

    /** Finished rides are listed, and the export writes the log as JSON to the document picked. */
    @Test public void historyAndExport() throws Exception {
        MainActivity main = AccountTest.signedIn(AccountTest.email());
        PhoneLog log = PhoneRuntime.get(main).log;
        // Three actions written straight into the log make one finished ride without tapping
        // through the Today tab.
        for (String action : new String[]{"duty_start", "ride_start", "ride_end"}) log.act(action, null, null);
        Phone.tap(main, "Ritten");
        Phone.find(main, "Lokaal bewaard · geen ILT-ontvangst");
        // A finished ride row shows its start and end joined by an arrow.
        assertTrue(Phone.shows(main, " → "));
        Phone.tap(main, "Mijn gegevens exporteren");
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // 91 is the request code the export picker is started with; the result below is delivered
        // against the same intent.
        assertEquals(91, picker.requestCode);
        // The document picked; Robolectric's file descriptors need java.io opened on Java 17, so the stream is handed over directly.
        File file = new File(main.getCacheDir(), "export.json");
        Uri uri = Uri.fromFile(file);
        // The registered stream receives whatever the app writes to this uri through its content
        // resolver, so the export ends up in the cache file.
        shadowOf(main.getContentResolver()).registerOutputStream(uri, new FileOutputStream(file));
        // Answers the picker as if the user chose the file, with RESULT_OK and the uri as data.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        AccountTest.await(main);
        JSONObject exported = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The exported text must equal the log snapshot's JSON string exactly, not just contain
        // the rides.
        assertEquals(log.snapshot().toString(), exported.toString());
        assertEquals(1, exported.getJSONArray("rides").length());
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Export opgeslagen."));
    }
}
