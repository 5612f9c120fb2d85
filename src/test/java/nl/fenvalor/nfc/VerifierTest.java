package nl.fenvalor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Date;

import nl.fenvalor.nfc.host.EdlChip;
import nl.fenvalor.nfc.host.EdlIssuer;
import org.junit.Test;

public class VerifierTest {
    static final String MRZ = NfcTest.MRZ;

    /** Verifies the chip's data over a BAP session opened with the MRZ; gives the AA algorithm, or the refusal. */
    static String verify(EdlChip chip, String mrz, EdlIssuer issuer) {
        try {
            // The chip answers nothing else until the applet is selected.
            chip.transceive(Bap.SELECT);
            Bap bap = Bap.establish(chip::transceive, mrz, new SecureRandom());
            return EdlVerifier.verify(new EdlVerifier.Card() {
                @Override public byte[] read(int file) throws Exception { return bap.readFile(file); }
                @Override public byte[] challenge(byte[] challenge) throws Exception { return bap.internalAuthenticate(challenge); }
            }, mrz, issuer.trust(), new Date(), new SecureRandom()).algorithm;
        } catch (Exception refused) { return refused.getMessage(); }
    }

    /** Good RSA and EC licences pass; an altered group, a wrong AA answer, another MRZ, a revoked signer and an expired licence fail. */
    @Test public void verification() throws Exception {
        EdlIssuer rsa = new EdlIssuer(MRZ, false), ec = new EdlIssuer(MRZ, true);
        assertEquals("RSA-ISO9796-2-SHA256", verify(rsa.chip(), MRZ, rsa));
        assertEquals("ECDSA-PLAIN-SHA256", verify(ec.chip(), MRZ, ec));
        byte[] dg1 = rsa.files.get(1);
        // One bit of DG1 changes, so its hash no longer matches the one the issuer signed.
        dg1[dg1.length - 1] ^= 1;
        assertEquals("Datagroephash klopt niet.", verify(rsa.chip(), MRZ, rsa));
        // Flipped back because rsa is used again below.
        dg1[dg1.length - 1] ^= 1;
        EdlChip chip = rsa.chip();
        chip.wrongAa = true;
        assertEquals("RSA-AA-trailer ongeldig.", verify(chip, MRZ, rsa));
        String other = EdlIssuer.mrz("D1NLD12345678901ABCDEFGI<<<<<");
        // The chip is made for the other MRZ and opened with it, so BAP alone does not refuse.
        assertEquals("MRZ en authentieke chip verschillen.", verify(rsa.chip(other), other, rsa));
        EdlIssuer revoked = new EdlIssuer(MRZ, false, LocalDate.now().plusYears(5), true);
        assertEquals("RDW-certificaatketen/CRL niet vertrouwd.", verify(revoked.chip(), MRZ, revoked));
        EdlIssuer expired = new EdlIssuer(MRZ, false, LocalDate.now().minusDays(2), false);
        assertEquals("Rijbewijsdatum ongeldig of verlopen.", verify(expired.chip(), MRZ, expired));
    }

    /** The MRZ rules BAP and the camera scan rest on: the check digit, and OCR corrections of at most two digits. */
    @Test public void mrzRules() {
        Bap.validateMrz(MRZ);
        // Check digit raised by one, wrapping 9 to 0.
        String digit = MRZ.substring(0, 29) + (MRZ.charAt(29) - '0' + 1) % 10;
        // A wrong check digit, null, one character too many, and a BEL licence are all refused.
        for (String bad : new String[]{digit, null, MRZ + "<", EdlIssuer.mrz("D1BEL12345678901ABCDEFGH<<<<<")})
            assertThrows(IllegalArgumentException.class, () -> Bap.validateMrz(bad));
        // S and O among the digits are read as 5 and 0; an I as well makes three changes, too many.
        String scanned = MRZ.replace("12345678901", "1234S6789O1");
        // Two valid MRZs in one text give no pick.
        MrzOcr.Result corrected = MrzOcr.parse("rijbewijs\n" + scanned + "\n"), ambiguous = MrzOcr.parse(MRZ + "\n" + NfcTest.OTHER),
                guessed = MrzOcr.parse(scanned.replace("1234", "I234"));
        assertEquals(MRZ, corrected.mrz);
        assertTrue(corrected.corrected);
        assertNull(ambiguous.mrz);
        assertTrue(ambiguous.ambiguous);
        assertNull(guessed.mrz);
        assertFalse(guessed.ambiguous);
    }
}
