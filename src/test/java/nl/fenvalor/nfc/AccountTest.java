package nl.fenvalor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

import nl.fenvalor.nfc.host.StandInServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Registration, login and logout, the trial; the static helpers serve the other account tests too. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before public void phone() throws Exception { Phone.reset(); StandInServer.start(); }

    static String email() { return UUID.randomUUID() + "@test.nl"; }

    /** Waits until the runtime's queued user action is done, then settles the screen. */
    static void await(Context c) throws Exception {
        PhoneRuntime r = PhoneRuntime.get(c);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 1000 && r.busy; i++) Thread.sleep(10);
        Phone.settle();
    }

    /** The main screen with a freshly registered account (primary phone) on it. */
    static MainActivity signedIn(String email) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PhoneRuntime.get(main).signIn(true, "Test Chauffeur", email, "wachtwoord-123", "HG56G");
        await(main);
        return main;
    }

    static void fill(View root, String hint, String value) {
        for (TextView v : Phone.texts(root)) if (v instanceof EditText && hint.equals(String.valueOf(v.getContentDescription()))) { v.setText(value); return; }
        throw new AssertionError("geen veld " + hint);
    }

    static JSONObject vault(String name) throws Exception { return new Vault(RuntimeEnvironment.getApplication(), name).read(); }

    /** The registration form makes an account, and a chip-read enrolment draft moves to that account. */
    @Test public void register() throws Exception {
        new Vault(RuntimeEnvironment.getApplication(), "enrollment_draft").write(new JSONObject().put("chip_read", true).put("identity_authenticated", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.tap(main, "Ik heb al een account · inloggen");
        Phone.tap(main, "Nieuw ontwikkelaccount maken");
        View screen = main.getWindow().getDecorView();
        fill(screen, "Naam", "Anna de Vries"); fill(screen, "E-mailadres", email());
        fill(screen, "Wachtwoord · minimaal 12 tekens", "wachtwoord-123"); fill(screen, "Testwagen", "ZX12AB");
        Phone.tap(main, "Account maken");
        await(main);
        PhoneRuntime runtime = PhoneRuntime.get(main);
        assertEquals("Account opgeslagen. Er is geen abonnement gestart.", runtime.message);
        Phone.find(main, "Anna de Vries · ZX12AB"); Phone.find(main, "Klaar voor je dienst");
        String id = runtime.account.getString("id");
        assertEquals(id, vault("account_session").getJSONObject("account").getString("id"));
        assertTrue(vault("enrollment_" + id).getBoolean("chip_read"));
        assertEquals(0, vault("enrollment_draft").length());
        Phone.tap(main, "Account");
        Phone.find(main, "Chip lokaal gelezen. Identiteit nog niet geauthenticeerd.");
    }

    /** Logout is refused while a duty is open, then logs out; logging in again brings the account back. */
    @Test public void loginAndLogout() throws Exception {
        String email = email();
        MainActivity main = signedIn(email);
        PhoneRuntime runtime = PhoneRuntime.get(main);
        runtime.log.act("duty_start", null, null);
        Phone.tap(main, "Account");
        Phone.tap(main, "Uitloggen en autoschermen ontkoppelen");
        await(main);
        assertEquals("Sluit eerst je dienst af.", runtime.message);
        runtime.log.act("duty_end", null, null);
        Phone.tap(main, "Uitloggen en autoschermen ontkoppelen");
        await(main);
        assertNull(runtime.account);
        assertEquals(0, vault("account_session").length());
        Phone.tap(main, "Ik heb al een account · inloggen");
        fill(main.getWindow().getDecorView(), "E-mailadres", email); fill(main.getWindow().getDecorView(), "Wachtwoord", "wachtwoord-123");
        Phone.tap(main, "Inloggen");
        await(main);
        assertEquals("Je bent ingelogd.", runtime.message);
        assertTrue(runtime.account.getBoolean("primary"));
        Phone.find(main, "Mijn account");
    }

    /** The welcome trial card leads through the trial page to the registration form. */
    @Test public void trial() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.tap(main, "Probeer de app · 10 ritten");
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity trial = Robolectric.buildActivity(TrialActivity.class, next).setup().get();
        Phone.find(trial, "10 proefritten na aanmelding met je e-mailadres");
        Phone.tap(trial, "Aanmelden met e-mailadres");
        assertTrue(trial.isFinishing());
        next = shadowOf(trial).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity form = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Phone.find(form, "Bereid je account voor.");
        Phone.find(form, "Wachtwoord · minimaal 12 tekens");
        assertFalse(Phone.shows(form, "Welkom terug."));
    }
}
