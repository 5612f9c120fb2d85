// Stands in for the phone's AndroidKeyStore (secure hardware): a JCA provider "AndroidKeyStore" with a
// KeyStore and an AES KeyGenerator taking KeyGenParameterSpec; the keys stay in this JVM's memory.
package nl.fenvalor.nfc.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreStandIn extends Provider {
    /**
     * Every Store instance reads this one static map, so keys last only as long as the JVM,
     * whereas AndroidKeyStore keeps them across app restarts.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private KeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static void install() { Security.removeProvider("AndroidKeyStore"); Security.addProvider(new KeyStoreStandIn()); }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public void engineLoad(InputStream in, char[] p) { }
        // No certificates; keys are made only by the generator, inside the "hardware".
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public Date engineGetCreationDate(String a) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream o, char[] p) { throw new UnsupportedOperationException(); }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;
        @Override protected void engineInit(AlgorithmParameterSpec s, SecureRandom r) { spec = (KeyGenParameterSpec) s; random = r == null ? new SecureRandom() : r; }
        @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int size, SecureRandom r) { throw new UnsupportedOperationException(); }
        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8]; random.nextBytes(b);
            // The key is a plain SecretKeySpec, so getEncoded gives its bytes and the spec's
            // purposes and block modes are ignored, whereas an AndroidKeyStore key gives no
            // encoded form and refuses other uses.
            SecretKey k = new SecretKeySpec(b, "AES"); KEYS.put(spec.getKeystoreAlias(), k); return k;
        }
    }
}
