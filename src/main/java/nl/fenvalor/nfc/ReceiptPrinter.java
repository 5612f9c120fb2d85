package nl.fenvalor.nfc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/** Prints plain-text receipts on a bonded Bluetooth printer over an RFCOMM serial socket. */
final class ReceiptPrinter {
    interface Callback { void done(boolean written); }
    private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final Activity activity;
    private final SharedPreferences preferences;

    ReceiptPrinter(Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("printer", Context.MODE_PRIVATE);
    }

    private boolean allowed() {
        return Build.VERSION.SDK_INT < 31 || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    /** Lets the user pick one of the bonded devices and remembers its address. */
    void settings() {
        if (!allowed()) { activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 96); return; }
        BluetoothAdapter adapter = adapter();
        List<BluetoothDevice> devices = adapter == null || !adapter.isEnabled() ? List.of() : new ArrayList<>(adapter.getBondedDevices());
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle("Bluetooth-printer kiezen").setNegativeButton("Annuleren", null);
        if (devices.isEmpty()) dialog.setMessage("Geen gekoppelde Bluetooth-apparaten. Koppel de printer eerst in de Bluetooth-instellingen.");
        else {
            String current = preferences.getString("address", ""), labels[] = new String[devices.size()];
            for (int i = 0; i < labels.length; i++) {
                BluetoothDevice device = devices.get(i);
                labels[i] = (device.getName() == null ? "Onbekend apparaat" : device.getName()) + " · " + device.getAddress() + (device.getAddress().equals(current) ? " ✓" : "");
            }
            dialog.setItems(labels, (d, which) -> preferences.edit().putString("address", devices.get(which).getAddress()).apply());
        }
        dialog.show();
    }

    /** Formats the ticket and writes it off the UI thread; the callback gets true only after a successful write. */
    void print(String ticketJson, boolean copy, Callback callback) {
        String address = preferences.getString("address", null);
        BluetoothAdapter adapter = adapter();
        if (address == null || adapter == null || !allowed()) { callback.done(false); return; }
        new Thread(() -> {
            boolean written = false;
            try (BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL)) {
                socket.connect();
                OutputStream out = socket.getOutputStream();
                out.write(format(new JSONObject(ticketJson), copy).getBytes(StandardCharsets.US_ASCII));
                out.flush();
                written = true;
            } catch (Exception failed) { /* not written */ }
            callback.done(written);
        }, "receipt-printer").start();
    }

    private static String format(JSONObject t, boolean copy) {
        JSONObject supplier = t.optJSONObject("supplier");
        StringBuilder b = new StringBuilder();
        if (supplier != null) b.append(supplier.optString("name")).append('\n').append(supplier.optString("address")).append('\n');
        if (copy) b.append("*** KOPIE ***\n");
        b.append("--------------------------------\n")
                .append("Rit: ").append(t.optString("rit")).append('\n')
                .append("Kenteken: ").append(t.optString("kenteken")).append('\n')
                .append("Begin: ").append(t.optString("begin")).append('\n')
                .append("Eind: ").append(t.optString("eind")).append('\n')
                .append("Km: ").append(t.optString("km")).append('\n')
                .append("Duur: ").append(t.optString("duurMin")).append(" min\n")
                .append("--------------------------------\n")
                .append(String.format(Locale.forLanguageTag("nl-NL"), "Excl. btw: EUR %.2f\nBtw: EUR %.2f\nTotaal: EUR %.2f\n", t.optDouble("excl"), t.optDouble("btw"), t.optDouble("totaal")))
                .append("\n\n\n");
        return b.toString();
    }
}
