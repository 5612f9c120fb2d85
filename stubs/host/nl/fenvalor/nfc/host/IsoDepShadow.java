// Stands in for the phone's NFC link to a licence chip: a Robolectric shadow of IsoDep whose transceive the
// presented EdlChip answers, and a tag with ISO-DEP held to the phone through Robolectric's NfcAdapter.
package nl.fenvalor.nfc.host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.util.ReflectionHelpers;

/** Register per test class with @Config(shadows = IsoDepShadow.class); connect, close and isConnected are inherited. */
@Implements(IsoDep.class)
public class IsoDepShadow extends ShadowBasicTagTechnology {
    private static volatile EdlChip chip;

    /** A phone with NFC, switched on. */
    public static void nfcOn(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /** Holds a licence with this chip to the phone: the activity in reader mode gets its tag. */
    public static void present(Context context, EdlChip card) {
        chip = card;
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", from(byte[].class, new byte[7]),
                from(int[].class, new int[]{3 /* TagTechnology.ISO_DEP */}), from(Bundle[].class, new Bundle[]{new Bundle()}), from(long.class, 0L));
        shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(tag);
    }

    /** No radio here, so there is no timeout to set. */
    @Implementation protected void setTimeout(int timeout) {}

    /** The chip answers; a link closed meanwhile (the app's onPause) loses the answer. */
    @Implementation protected byte[] transceive(byte[] command) throws IOException {
        // Here the chip handles the command even on a link that is not connected, then the answer
        // is lost as an IOException. Android's IsoDep throws IllegalStateException before sending.
        byte[] answer = chip.transceive(command);
        if (!isConnected()) throw new IOException("Transceive failed");
        return answer;
    }
}
