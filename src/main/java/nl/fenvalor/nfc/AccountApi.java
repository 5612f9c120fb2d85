package nl.fenvalor.nfc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** The account server's JSON API: sign-in, phone sync, car-screen pairing and billing. */
final class AccountApi {
    private static final String BASE = System.getProperty("fenvalor.account.url", "https://api.ritregistratie.example/v1/");

    /** A non-2xx answer; its message is the server's error text for the driver. */
    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private AccountApi() {}

    /** POSTs the body as JSON, or GETs when the body is null; the bearer token is sent when not null. */
    static JSONObject call(String endpoint, JSONObject body, String token) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(BASE + endpoint).openConnection();
        // Redirects are refused so the bearer token is only ever sent to the BASE host.
        try { c.setInstanceFollowRedirects(false); c.setConnectTimeout(5000); c.setReadTimeout(5000);
            c.setRequestProperty("Accept", "application/json");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
                c.setFixedLengthStreamingMode(b.length);
                try (OutputStream o = c.getOutputStream()) { o.write(b); }
            }
            int status = c.getResponseCode();
            String text = read(status < 400 ? c.getInputStream() : c.getErrorStream());
            if (status < 200 || status > 299) {
                String error = text.startsWith("{") ? new JSONObject(text).optString("error") : "";
                throw new Failure(status, error.isEmpty() ? "Server weigert de aanvraag (" + status + ")." : error);
            }
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally { c.disconnect(); }
    }

    /** Answers larger than 64 KiB are rejected. */
    private static String read(InputStream stream) throws IOException {
        if (stream == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = stream) { byte[] chunk = new byte[4096]; int n;
            while ((n = in.read(chunk)) != -1) { if (out.size() + n > 65536) throw new IOException("Antwoord te groot."); out.write(chunk, 0, n); } }
        return out.toString("UTF-8");
    }
}
