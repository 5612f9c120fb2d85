package nl.fenvalor.nfc;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the RDW trust material from assets/edl/: CSCA certificates in csca/, CRLs in crl/ and the approved
 * document-signer policy OIDs in policies.txt (one per line). Missing material gives a Trust that is not available.
 */
final class EdlTrustAssets {
    private EdlTrustAssets() {}

    static EdlVerifier.Trust load(Context context) throws Exception {
        AssetManager assets = context.getAssets();
        // The verifier's own provider: its CRLs verify themselves, where a JDK's default X509CRL.verify(key, provider)
        // fails on the NULL parameters of RSA signatures.
        CertificateFactory factory = CertificateFactory.getInstance("X.509", EdlVerifier.PROVIDER);
        List<X509Certificate> roots = new ArrayList<>();
        List<X509CRL> crls = new ArrayList<>();
        Set<String> policies = new HashSet<>();
        for (String name : list(assets, "edl/csca")) {
            try (InputStream in = assets.open("edl/csca/" + name)) { roots.add((X509Certificate) factory.generateCertificate(in)); }
        }
        for (String name : list(assets, "edl/crl")) {
            try (InputStream in = assets.open("edl/crl/" + name)) { crls.add((X509CRL) factory.generateCRL(in)); }
        }
        if (List.of(list(assets, "edl")).contains("policies.txt")) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(assets.open("edl/policies.txt"), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) if (!line.trim().isEmpty()) policies.add(line.trim());
            }
        }
        return new EdlVerifier.Trust(roots, crls, policies);
    }

    private static String[] list(AssetManager assets, String folder) throws Exception {
        String[] names = assets.list(folder);
        return names == null ? new String[0] : names;
    }
}
