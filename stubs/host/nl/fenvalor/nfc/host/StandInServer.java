// Stands in for the account server api.ritregistratie.example and the diagnostic gateway
// api.probe-gateway.example: one HTTPS server on localhost whose CA, made at start, this JVM trusts.
package nl.fenvalor.nfc.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    public static final String TERMS = "2026-12";
    private static StandInServer instance;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    // Keyed by e-mail: accounts {id, name, email, vehicle, password, device}, the last sync, billing.
    private final Map<String, JSONObject> accounts = new HashMap<>(), syncs = new HashMap<>(), billing = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>(), cars = new HashMap<>(), acks = new HashMap<>(),
            devices = new HashMap<>(), nonces = new HashMap<>();
    private final Set<String> codes = new HashSet<>(); // shown by a car screen, not yet paired
    private final Map<String, List<JSONObject>> queues = new HashMap<>();
    private final List<JSONObject> probes = new ArrayList<>();

    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    /** One server per Robolectric sandbox; the URLs of the calling sandbox's server are (re)set on each call. */
    public static synchronized StandInServer start() throws Exception {
        if (instance == null) instance = new StandInServer();
        System.setProperty("fenvalor.account.url", instance.base + "/v1/");
        System.setProperty("fenvalor.probe.url", instance.base + "/nfc-proef");
        return instance;
    }

    private StandInServer() throws Exception {
        // The CA and certificate are made once per JVM and kept in a JDK object that every sandbox sees, so a
        // server started in another sandbox is trusted as well.
        char[] pass = "stand-in".toCharArray();
        KeyStore keys = (KeyStore) System.getProperties().get("fenvalor.standin.tls"), trust = KeyStore.getInstance("PKCS12");
        if (keys == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            KeyPair ca = g.generateKeyPair(), leaf = g.generateKeyPair();
            keys = KeyStore.getInstance("PKCS12"); keys.load(null, null);
            keys.setKeyEntry("leaf", leaf.getPrivate(), pass, new X509Certificate[]{certificate(leaf, ca, false), certificate(ca, ca, true)});
            System.getProperties().put("fenvalor.standin.tls", keys);
        }
        // The trust store holds only this CA, and the client context made from it becomes the
        // JVM-wide default below, so HTTPS to any other host fails, unlike a phone with an extra
        // CA installed, which still trusts its system CAs.
        trust.load(null, null);
        trust.setCertificateEntry("ca", keys.getCertificateChain("leaf")[1]);
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); km.init(keys, pass);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); tm.init(trust);
        // Clients trust the CA as a phone with it installed. TLS from the first provider having it (under
        // Robolectric Conscrypt, as on a phone; SunJSSE fails there on Conscrypt's EC parameters).
        SSLContext serverTls = SSLContext.getInstance("TLS"), clientTls = SSLContext.getInstance("TLS");
        serverTls.init(km.getKeyManagers(), null, null); clientTls.init(null, tm.getTrustManagers(), null);
        SSLContext.setDefault(clientTls);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        server.createContext("/", this::handle); server.start();
        base = "https://localhost:" + server.getAddress().getPort();
    }

    private static X509Certificate certificate(KeyPair subject, KeyPair issuer, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=FenvaLor stand-in CA"), BigInteger.valueOf(ca ? 1 : 2),
                new Date(now - 3_600_000L), new Date(now + 86_400_000L * 365), new X500Name(ca ? "CN=FenvaLor stand-in CA" : "CN=localhost"), subject.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (!ca) b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuer.getPrivate())));
    }

    private void handle(HttpExchange x) throws IOException {
        int status; JSONObject answer;
        try {
            String raw = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = new JSONObject(raw.isEmpty() ? "{}" : raw);
            String path = x.getRequestURI().getPath(), auth = x.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            synchronized (this) {
                if (path.startsWith("/v1/")) { answer = account(path.substring(4), body, token); status = path.equals("/v1/register") ? 201 : 200; }
                else { answer = gateway(path, body, x.getRequestHeaders().getFirst("X-Device-Id"), token); status = 201; }
            }
        } catch (Exception failed) {
            Refusal r = failed instanceof Refusal ? (Refusal) failed : new Refusal(400, "Ongeldige aanvraag.");
            status = r.status; answer = new JSONObject(Map.of("error", r.getMessage()));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, out.length);
        x.getResponseBody().write(out); x.close();
    }

    private String secret() {
        byte[] b = new byte[24]; random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private JSONObject signedIn(JSONObject a, String device) throws JSONException {
        String token = secret(); tokens.put(token, a.getString("email"));
        return new JSONObject().put("token", token).put("account", new JSONObject(a, new String[]{"id", "name", "email", "vehicle"})
                .put("primary", a.getString("device").equals(device)));
    }

    private JSONObject account(String endpoint, JSONObject body, String token) throws Exception {
        if (endpoint.equals("register")) {
            JSONObject a = new JSONObject(body, new String[]{"name", "email", "vehicle", "password", "device"}).put("id", UUID.randomUUID().toString());
            if (accounts.containsKey(a.getString("email"))) throw new Refusal(409, "Dit e-mailadres is al in gebruik.");
            if (a.getString("password").length() < 12) throw new Refusal(400, "Wachtwoord moet minstens 12 tekens hebben.");
            accounts.put(a.getString("email"), a);
            return signedIn(a, a.getString("device"));
        }
        if (endpoint.equals("login")) {
            JSONObject a = accounts.get(body.getString("email"));
            if (a == null || !a.getString("password").equals(body.getString("password"))) throw new Refusal(401, "E-mailadres of wachtwoord onjuist.");
            return signedIn(a, body.getString("device"));
        }
        String email = tokens.get(token == null ? "" : token);
        if (email == null) throw new Refusal(401, "Niet aangemeld. Log opnieuw in.");
        JSONObject none = new JSONObject(), b = billing.get(email);
        switch (endpoint) {
            case "logout":
                tokens.remove(token);
                cars.values().removeIf(email::equals);
                return none;
            case "phone/sync": {
                long now = System.currentTimeMillis();
                JSONObject last = syncs.get(email);
                String epoch = body.getString("session_epoch"), acked = body.optString("command_id", null);
                if (last != null && !last.getString("session_epoch").equals(epoch) && now - last.getLong("at") < 10_000)
                    throw new Refusal(409, "Een ander appvenster is actief.");
                syncs.put(email, body.put("at", now));
                List<JSONObject> queue = queues.computeIfAbsent(email, k -> new ArrayList<>());
                if (acked != null) { acks.put(acked, body.getString("command_result")); queue.removeIf(c -> acked.equals(c.optString("id"))); }
                return queue.isEmpty() ? none : none.put("command", queue.get(0));
            }
            case "car/inspect": case "car/approve": {
                String code = body.getString("code");
                if (!codes.contains(code)) throw new Refusal(404, "Code onbekend of al gekoppeld.");
                if (endpoint.equals("car/inspect")) return none.put("code", code);
                if (!accounts.get(email).getString("password").equals(body.getString("password"))) throw new Refusal(403, "Wachtwoord onjuist.");
                String id = UUID.randomUUID().toString(); codes.remove(code); cars.put(id, email);
                return none.put("id", id);
            }
            case "cars": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> c : cars.entrySet()) if (c.getValue().equals(email)) list.put(new JSONObject().put("id", c.getKey()));
                return none.put("cars", list);
            }
            case "car/revoke":
                if (!cars.remove(body.getString("id"), email)) throw new Refusal(404, "Autoscherm niet gevonden.");
                return none;
            case "billing/status":
                return none.put("billing", b == null ? JSONObject.NULL : b).put("checkout_available", checkout(b)).put("terms_version", TERMS)
                        .put("message", b == null ? "Er is nog geen abonnement gestart." : "Abonnementsstatus volgens de betaalprovider.");
            case "billing/checkout":
                if (!body.optBoolean("consent") || !TERMS.equals(body.optString("terms_version")) || !checkout(b))
                    throw new Refusal(400, "Akkoord met de actuele voorwaarden ontbreekt.");
                // The checkout and portal URLs are built from a random string here instead of
                // being created through Stripe's API, so no payment page exists behind them.
                return none.put("url", "https://checkout.stripe.com/c/pay/cs_test_" + secret());
            case "billing/portal":
                if (b == null || !b.optBoolean("portal_available")) throw new Refusal(404, "Geen abonnement om te beheren.");
                return none.put("url", "https://billing.stripe.com/p/session/test_" + secret());
            default: throw new Refusal(404, "Onbekend adres.");
        }
    }

    /** Checkout is offered while there is no live subscription. */
    private static boolean checkout(JSONObject b) { return b == null || b.optString("status").matches("canceled|incomplete_expired"); }

    private JSONObject gateway(String path, JSONObject body, String device, String token) throws Exception {
        if (token == null || !token.equals(devices.get(device))) throw new Refusal(401, "Testkoppeling onbekend.");
        if (path.equals("/nfc-proef/v1/nfc/challenges")) {
            String nonce = secret(); nonces.put(nonce, device); return new JSONObject().put("nonce", nonce);
        }
        if (!path.equals("/nfc-proef/v1/nfc/probes")) throw new Refusal(404, "Onbekend adres.");
        if (!nonces.remove(body.getString("nonce"), device)) throw new Refusal(409, "Nonce onbekend of al gebruikt.");
        probes.add(body.put("device", device));
        return new JSONObject().put("stored", true).put("driver_validated", false).put("nfc_authenticated", false).put("ilt_sent", false);
    }

    // The car screen's side and the tests' view of the server.

    /** A new code as a car screen shows it, until an account approves it. */
    public synchronized String showCarCode() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 6; i++) b.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(36)));
        codes.add(b.toString());
        return b.toString();
    }

    /** A duty action sent by a paired car screen for the revision its phone last synced, valid 30 seconds; null when none is paired. */
    public synchronized String carCommand(String action) throws JSONException {
        for (String email : cars.values()) {
            long revision = syncs.containsKey(email) ? syncs.get(email).getLong("revision") : 0;
            queueCommand(email, action, revision, System.currentTimeMillis() + 30_000);
            return action + " voor revisie " + revision;
        }
        return null;
    }

    public synchronized String queueCommand(String email, String action, long revision, long expiresMillis) throws JSONException {
        String id = UUID.randomUUID().toString();
        queues.computeIfAbsent(email, k -> new ArrayList<>()).add(new JSONObject().put("id", id).put("action", action)
                .put("revision", revision).put("expires", expiresMillis));
        return id;
    }

    public synchronized void setBilling(String email, JSONObject b) { billing.put(email, b); }
    public synchronized JSONObject lastSync(String email) { return syncs.get(email); }
    public synchronized Map<String, String> acks() { return new HashMap<>(acks); }
    public synchronized int cars(String email) { return Collections.frequency(cars.values(), email); }
    public synchronized void gatewayDevice(String device, String token) { devices.put(device, token); }
    public synchronized List<JSONObject> probes() { return new ArrayList<>(probes); }
}
