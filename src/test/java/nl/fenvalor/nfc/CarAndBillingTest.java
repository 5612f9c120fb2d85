package nl.fenvalor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import nl.fenvalor.nfc.host.StandInServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Car-screen pairing, the subscription status and checkout. */
@RunWith(RobolectricTestRunner.class)
public class CarAndBillingTest {
    @Before public void phone() throws Exception { Phone.reset(); StandInServer.start(); }

    /** A car screen's code is checked and approved with the password, listed, revoked; a used code is refused with the server's text. */
    @Test public void pairListRevoke() throws Exception {
        String email = AccountTest.email();
        StandInServer server = StandInServer.start();
        MainActivity main = AccountTest.signedIn(email);
        Phone.tap(main, "Auto");
        // The server produces the code a car screen would display, so the test can type it as a
        // driver would.
        String code = server.showCarCode();
        AccountTest.fill(main.getWindow().getDecorView(), "Code op je autoscherm", code);
        Phone.tap(main, "Code controleren");
        AccountTest.await(main);
        AlertDialog approve = ShadowAlertDialog.getLatestAlertDialog();
        // The approval dialog repeats the code, so the driver can compare it with the car screen
        // before confirming.
        assertTrue(Phone.texts(approve.getWindow().getDecorView()).stream().anyMatch(t -> t.getText().toString().equals("Controleer code " + code + " op jouw autoscherm.")));
        AccountTest.fill(approve.getWindow().getDecorView(), "Bevestig met je wachtwoord", "wachtwoord-123");
        approve.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AccountTest.await(main);
        // After approval, the server counts exactly one paired screen for this account.
        assertEquals(1, server.cars(email));
        Phone.tap(main, "Gekoppelde schermen bekijken");
        AccountTest.await(main);
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, list.getItems().length);
        // Clicking the only listed screen revokes it, which brings the server's count back to
        // zero.
        list.clickOnItem(0);
        AccountTest.await(main);
        assertEquals(0, server.cars(email));
        // The code field still holds the same code, so this second check sends a code that is
        // already used and must get the server's refusal text.
        Phone.tap(main, "Code controleren");
        AccountTest.await(main);
        assertEquals("Code onbekend of al gekoppeld.", PhoneRuntime.get(main).message);
    }

    /** The status dialog says no subscription runs; choosing one with consent opens Stripe's checkout page. */
    @Test public void statusAndCheckout() throws Exception {
        MainActivity main = AccountTest.signedIn(AccountTest.email());
        Phone.tap(main, "Account");
        Phone.tap(main, "Abonnement en betaalstatus");
        AccountTest.await(main);
        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        // A freshly created account has no paid subscription, so the status text says none was
        // started.
        assertTrue(shadowOf(status).getMessage().toString().contains("Er is geen betaald abonnement gestart."));
        status.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Maandabonnement bevestigen", shadowOf(consent).getTitle());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AccountTest.await(main);
        // Checkout leaves the app as a VIEW intent; only the Stripe host prefix is checked, not
        // the session path.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://checkout.stripe.com/"));
    }
}
