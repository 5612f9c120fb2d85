/*
 * Drives MainActivity's first screen under Robolectric, starting from a fresh phone. It finds the
 * two numbered cards, opens the login form and submits it empty, expecting a validation message on
 * screen.
 */
package nl.fenvalor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Before public void phone() throws Exception { Phone.reset(); }

    /** The welcome screen offers the trial and NFC enrolment cards and the login; an empty login stays local. */
    @Test public void welcomeAndEmptyLogin() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.settle();
        for (String text : new String[]{"01 · ONTDEKKEN", "Probeer de app · 10 ritten", "02 · VOORBEREIDEN", "Inschrijven met NFC"}) Phone.find(main, text);
        Phone.tap(main, "Ik heb al een account · inloggen");
        assertTrue(Phone.shows(main, "Welkom terug."));
        Phone.tap(main, "Inloggen");
        assertTrue(Phone.shows(main, "Vul e-mailadres en wachtwoord in. Nieuw wachtwoord: minimaal 12 tekens."));
        // An idle runtime with an empty message shows the empty form was refused on the screen
        // alone, without handing work to the runtime.
        assertFalse(PhoneRuntime.get(main).busy);
        assertEquals("", PhoneRuntime.get(main).message);
    }
}
