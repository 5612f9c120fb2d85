package nl.fenvalor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.fenvalor.nfc.host.EdlChip;
import nl.fenvalor.nfc.host.EdlIssuer;
import nl.fenvalor.nfc.host.IsoDepShadow;
import nl.fenvalor.nfc.host.StandInServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

/** The licence chip on the phone's NFC (IsoDepShadow); the gateway is the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IsoDepShadow.class)
public class NfcTest {
    /**
     * OTHER differs from MRZ in one digit, and the chip is issued for MRZ, so a read with OTHER is
     * expected to fail. TOKEN is 32 characters long.
     */
    static final String MRZ = EdlIssuer.mrz("D1NLD12345678901ABCDEFGH<<<<<"), OTHER = EdlIssuer.mrz("D1NLD12345678902ABCDEFGH<<<<<"),
            TOKEN = "t".repeat(32);
    private static EdlIssuer issuer;
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before public void phone() throws Exception {
        Phone.reset(); server = StandInServer.start(); IsoDepShadow.nfcOn(app);
        // Kept in a static field, so one issuer serves every test of the class.
        if (issuer == null) issuer = new EdlIssuer(MRZ, false);
    }

    /** Types the MRZ and holds the licence to the phone until the probe is done. */
    void read(ProbeActivity p, String mrz) throws Exception { read(p, mrz, issuer.chip()); }

    static void read(ProbeActivity p, String mrz, EdlChip chip) throws Exception {
        AccountTest.fill(p.getWindow().getDecorView(), "MRZ · alleen lokaal op deze telefoon", mrz);
        IsoDepShadow.present(p, chip);
        // Reads the probe's private busy flag by reflection, so renaming that field breaks these
        // tests.
        Field busy = ProbeActivity.class.getDeclaredField("busy");
        busy.setAccessible(true);
        // Settles at most 20 times while busy and then carries on even if the read has not
        // finished.
        for (int i = 0; i < 20 && ((AtomicBoolean) busy.get(p)).get(); i++) Phone.settle();
        // Runs whatever the finished read posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    /** Prepares the gateway with a test link the stand-in knows; the screen must then say the expected text. */
    void link(ProbeActivity p, String device, String token, String expected) throws Exception {
        server.gatewayDevice(device, token);
        AccountTest.fill(p.getWindow().getDecorView(), "Testapparaat-ID (optioneel)", device);
        AccountTest.fill(p.getWindow().getDecorView(), "Testtoegangstoken (optioneel)", token);
        Phone.tap(p, "Diagnostische gateway voorbereiden");
        int i = 0;
        // Settles at least once and at most 10 times, until the expected text shows.
        do Phone.settle(); while (!Phone.shows(p, expected) && ++i < 10);
        assertTrue(Phone.shows(p, expected));
    }

    /** Enrolment reads the chip, keeps an unauthenticated draft and opens the registration form. */
    @Test public void enrolment() throws Exception {
        EnrollmentActivity e = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        Phone.tap(e, "Start camera en NFC");
        IntentForResult started = shadowOf(e).getNextStartedActivityForResult();
        // Request code 52 ties the probe's result back to enrolment.
        assertEquals(52, started.requestCode);
        ProbeActivity p = Robolectric.buildActivity(ProbeActivity.class, started.intent).setup().get();
        // Switches to typing the MRZ by hand instead of scanning it with the camera.
        Phone.tap(p, "MRZ handmatig controleren");
        read(p, MRZ);
        assertTrue(p.isFinishing());
        shadowOf(e).receiveResult(started.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        Phone.tap(e, "Account voorbereiden");
        // Settles up to 10 times, until enrolment finishes and hands over to the main screen.
        for (int i = 0; i < 10 && !e.isFinishing(); i++) Phone.settle();
        JSONObject draft = new Vault(app, "enrollment_draft").read();
        assertTrue(draft.getBoolean("chip_read"));
        // Reading the chip alone must not mark the identity as authenticated.
        assertFalse(draft.getBoolean("identity_authenticated"));
        Intent next = shadowOf(e).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(Phone.shows(main, "Bereid je account voor."));
    }

    /** The technical probe reads EF.COM and says the trusted RDW material is missing; another licence's MRZ fails. */
    @Test public void technicalProbe() throws Exception {
        ProbeActivity p = Robolectric.buildActivity(ProbeActivity.class).setup().get();
        read(p, MRZ);
        assertTrue(Phone.shows(p, "EF.COM lezen geslaagd.\nVertrouwde RDW-CSCA/CRL ontbreken."));
        read(p, OTHER);
        assertTrue(Phone.shows(p, "NFC-proef mislukt"));
    }

    /** A bad test link is refused before any call; a good one reports one probe result per nonce. */
    @Test public void gateway() throws Exception {
        ProbeActivity p = Robolectric.buildActivity(ProbeActivity.class).setup().get();
        Phone.tap(p, "Geavanceerde diagnostiek");
        // The stand-in would accept these links, so only the app's own check refuses them.
        link(p, "kort", TOKEN, "Geldige testkoppeling nodig");
        link(p, "toestel-02", "kort", "Geldige testkoppeling nodig");
        link(p, "toestel-01", TOKEN, "Diagnostiek voorbereid.");
        // Probes are counted before the read, so only the probe added here is checked.
        int stored = server.probes().size();
        read(p, MRZ);
        assertTrue(Phone.shows(p, "Diagnostisch resultaat opgeslagen bij gateway: bap-com-read."));
        read(p, MRZ); // the nonce is spent: a local read only
        assertTrue(Phone.shows(p, "Vertrouwde RDW-CSCA/CRL ontbreken."));
        assertEquals(stored + 1, server.probes().size());
        JSONObject probe = server.probes().get(stored);
        assertEquals("bap-com-read", probe.getString("result"));
        assertEquals("toestel-01", probe.getString("device"));
    }
}
