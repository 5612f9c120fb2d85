/*
 * Stand-in for the phone and its launcher: starts one activity of the app under Robolectric the way a phone's
 * launcher does, with the host stand-ins in place (key store, account and gateway server, NFC with the licence
 * chip, a bonded Bluetooth printer, GPS), prints the texts and buttons on the screen, and then follows lines
 * typed on standard input (an empty one lets a second pass): "Label" taps that button or list row (of the dialog on top
 * first), "Hint=value" fills that field, and the phone's own part: "!toestaan" grants the permissions asked for, "!gps"
 * gives a GPS fix, "!chip MRZ" holds a licence with that MRZ to the phone, "!bestand PATH" picks that file in the
 * document picker, "!bon" shows what the printer received; and other programs' part: "!autoscherm" shows a pairing
 * code on a car screen, "!autoscherm ACTION" has a paired car screen send a duty action, "!gateway" has the gateway
 * operator issue a test pairing, "!rdw" puts the stand-in issuer's CSCA, CRL and signer policy in the app's assets.
 * Started activities, their results and started services are followed.
 */
package nl.fenvalor.nfc.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public final class Start {
    public static void main(String[] args) {
        System.setProperty("fenvalor.start", args.length > 0 ? args[0] : "MainActivity");
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = IsoDepShadow.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels for the camera stand-in
    public static final class Phone {
        private final Application app = RuntimeEnvironment.getApplication();
        private final ArrayDeque<Activity> back = new ArrayDeque<>();
        private final Map<Activity, Intent> askedForResult = new HashMap<>();
        private final Map<Activity, ActivityController<? extends Activity>> lifecycle = new HashMap<>();
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private Activity current;
        private StandInServer server;
        private BluetoothDevice printer;
        private ShadowActivity.IntentForResult outside; // the last one asked of another app
        private KeyPair rdw; // the stand-in issuer's CSCA key, for every licence of this start

        @Test public void run() throws Exception {
            KeyStoreStandIn.install();
            rdw = EdlIssuer.pair("RSA", 2048);
            server = StandInServer.start();
            IsoDepShadow.nfcOn(app);
            BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
            printer = bluetooth.getRemoteDevice("00:11:22:33:44:55");
            shadowOf(printer).setName("Bonprinter");
            shadowOf(bluetooth).setEnabled(true);
            shadowOf(bluetooth).setBondedDevices(Set.of(printer));
            shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Class<? extends Activity> type = Class.forName("nl.fenvalor.nfc." + System.getProperty("fenvalor.start")).asSubclass(Activity.class);
            open(Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, type.getName())));
            settle();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; settle()) {
                line = line.trim();
                if (line.isEmpty()) continue; // an empty line lets a second pass
                if (line.startsWith("!")) { phone(line); continue; }
                Dialog dialog = ShadowDialog.getLatestDialog();
                View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
                if (!(top != null && act(top, line)) && !act(current.getWindow().getDecorView(), line)) System.out.println("? niet gevonden: " + line);
            }
        }

        /** What the phone's owner or its hardware does, and the car screen, the gateway operator and the licence issuer. */
        private void phone(String line) throws Exception {
            if (line.equals("!toestaan")) {
                ShadowActivity.PermissionsRequest asked = shadowOf(current).getLastRequestedPermission();
                if (asked == null) return;
                lifecycle.get(current).pause(); // under the system's permission dialog
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                // Every asked permission comes back granted, since a new int array holds only
                // PERMISSION_GRANTED. On a phone the owner can deny some of them.
                current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
                lifecycle.get(current).resume();
            } else if (line.equals("!gps")) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(52.37); fix.setLongitude(4.89); fix.setAccuracy(6f);
                fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            } else if (line.startsWith("!chip ")) IsoDepShadow.present(current, new EdlIssuer(line.substring(6).trim(), false, LocalDate.now().plusYears(5), false, rdw).chip());
            else if (line.equals("!rdw")) {
                // Of this issuer only the CSCA and CRL are taken; the MRZ is any.
                EdlIssuer issuer = new EdlIssuer(EdlIssuer.mrz("D1NLD00000000000<<<<<<<<<<<<<"), false, LocalDate.now().plusYears(5), false, rdw);
                // Shipped as assets/edl/ of a package in the build's output, which the running app's assets take in.
                Path apk = Path.of("target/rdw-edl.apk");
                try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
                    for (Map.Entry<String, byte[]> f : Map.of("csca/rdw.cer", issuer.csca.getEncoded(), "crl/rdw.crl", issuer.crl.getEncoded(),
                            "policies.txt", (EdlIssuer.POLICY + "\n").getBytes()).entrySet()) { out.putNextEntry(new ZipEntry("assets/edl/" + f.getKey())); out.write(f.getValue()); }
                }
                AssetManager assets = app.getAssets(); // the activities' too
                List<ApkAssets> all = new ArrayList<>(List.of(assets.getApkAssets())); all.add(ApkAssets.loadFromPath(apk.toString()));
                assets.setApkAssets(all.toArray(new ApkAssets[0]), true);
                System.out.println("RDW-CSCA, CRL en DS-beleid " + EdlIssuer.POLICY + " staan in de assets van de app (" + apk + ")");
            } else if (line.startsWith("!bestand ")) {
                // Only a create-document request takes a file. An open-document request gets no
                // answer here, unlike the system picker.
                if (outside == null || !Intent.ACTION_CREATE_DOCUMENT.equals(outside.intent.getAction())) { System.out.println("? geen bestandskiezer open"); return; }
                File file = new File(line.substring(9).trim());
                Uri uri = Uri.fromFile(file);
                shadowOf(current.getContentResolver()).registerOutputStream(uri, new FileOutputStream(file));
                shadowOf(current).receiveResult(outside.intent, Activity.RESULT_OK, new Intent().setData(uri));
                outside = null;
            } else if (line.equals("!autoscherm")) System.out.println("Autoscherm toont code " + server.showCarCode());
            else if (line.startsWith("!autoscherm ")) {
                String sent = server.carCommand(line.substring(12).trim());
                System.out.println(sent == null ? "? geen gekoppeld autoscherm" : "Autoscherm stuurt " + sent);
            } else if (line.equals("!gateway")) {
                String device = "proef-" + UUID.randomUUID().toString().substring(0, 8), token = UUID.randomUUID().toString().replace("-", "");
                server.gatewayDevice(device, token);
                System.out.println("Gateway geeft testkoppeling: apparaat-ID " + device + ", token " + token);
            } else if (line.equals("!bon")) {
                InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
                System.out.println(new String(sink.readNBytes(sink.available())));
            } else System.out.println("? onbekend: " + line);
        }

        /** Lets the main looper and the app's threads run, follows started activities, results and services, and prints the screen. */
        private void settle() throws Exception {
            // This idles for a fixed second rather than until the app is idle. Work that takes
            // longer shows only after a later line, which is what an empty line is for.
            for (int i = 0; i < 10; i++) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(100); }
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                services.put(started.getComponent().getClassName(), Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create().startCommand(0, 1));
            }
            for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> running = services.remove(stopped.getComponent().getClassName());
                if (running != null) running.destroy();
            }
            ShadowActivity.IntentForResult next = shadowOf(current).getNextStartedActivityForResult();
            // Only activities of the app's own package are opened here. An intent for another app
            // is printed and kept in outside, where a phone would start that app.
            if (next != null && next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                lifecycle.get(current).pause();
                back.push(current);
                open(Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent));
                lifecycle.get(back.peek()).stop();
                if (next.requestCode >= 0) askedForResult.put(current, next.intent);
                settle(); return;
            }
            if (next != null) { System.out.println("→ " + next.intent); outside = next; }
            if (current.isFinishing() && !back.isEmpty()) {
                Activity done = current; current = back.pop();
                lifecycle.get(done).pause();
                lifecycle.get(current).restart(); // the result comes before the screen below resumes, as on a phone
                Intent asked = askedForResult.remove(done);
                if (asked != null) shadowOf(current).receiveResult(asked, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                lifecycle.get(current).resume();
                lifecycle.remove(done).stop().destroy();
                settle(); return;
            }
            System.out.println("=== " + current.getClass().getSimpleName());
            print(current.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) { System.out.println("--- dialoog"); print(dialog.getWindow().getDecorView()); }
        }

        private void open(ActivityController<? extends Activity> started) {
            current = started.setup().get();
            lifecycle.put(current, started);
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof EditText) System.out.println("[" + view.getContentDescription() + "=" + ((EditText) view).getText() + "]");
            else if (view instanceof Button) System.out.println("<" + ((Button) view).getText() + ">" + (view.isEnabled() ? "" : " (uit)"));
            else if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }

        private static boolean act(View view, String line) {
            if (view.getVisibility() != View.VISIBLE) return false;
            int split = line.indexOf('=');
            if (view instanceof EditText && split > 0 && line.substring(0, split).equals(String.valueOf(view.getContentDescription()))) {
                ((EditText) view).setText(line.substring(split + 1)); return true;
            }
            if (view instanceof Button && ((Button) view).getText().toString().equals(line)) return view.performClick();
            if (view instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view;
                for (int i = 0; i < list.getCount(); i++) if (String.valueOf(list.getItemAtPosition(i)).equals(line))
                    return list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
            }
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (act(((ViewGroup) view).getChildAt(i), line)) return true;
            return false;
        }
    }
}
