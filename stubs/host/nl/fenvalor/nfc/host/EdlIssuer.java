// Stands in for the issuer (RDW) of a Dutch driving licence: its CSCA, current CRL and document
// signer, and the chip it personalises (EF.COM, data groups, EF.SOD, Active Authentication key).
package nl.fenvalor.nfc.host;

import static nl.fenvalor.nfc.host.EdlChip.BC;
import static nl.fenvalor.nfc.host.EdlChip.tlv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import nl.fenvalor.nfc.EdlVerifier;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;

public final class EdlIssuer {
    /** The approved document-signer policy (example arc). */
    public static final String POLICY = "2.999.1.1";
    private static final X500Name CA = new X500Name("C=NL,O=RDW,CN=CSCA NL proef");
    private static final long DAY = 86_400_000L;
    public final String mrz;
    public final X509Certificate csca;
    public final X509CRL crl;
    /** The chip's Active Authentication key: RSA 1024 or EC P-256. */
    public final KeyPair aa;
    /**
     * By short file id: 0x1E EF.COM, 0x1D EF.SOD, data groups 1, 5, 6, 11, 12, 13 (and 14 for EC).
     * Changing a file afterwards alters it after signing.
     */
    public final Map<Integer, byte[]> files = new TreeMap<>();

    /** A licence valid five more years, not revoked. */
    public EdlIssuer(String mrz, boolean ec) throws Exception { this(mrz, ec, LocalDate.now().plusYears(5), false); }

    /** expiry: the licence's expiry date (issued ten years earlier); revoked: the CRL lists the DS. */
    public EdlIssuer(String mrz, boolean ec, LocalDate expiry, boolean revoked) throws Exception {
        this(mrz, ec, expiry, revoked, pair("RSA", 2048));
    }

    /** root: the CSCA's key pair, for licences of one issuer under one CSCA. */
    public EdlIssuer(String mrz, boolean ec, LocalDate expiry, boolean revoked, KeyPair root) throws Exception {
        this.mrz = mrz;
        KeyPair ds = pair("RSA", 2048);
        aa = ec ? pair("EC", 256) : pair("RSA", 1024);
        // Both certificates run from one day before now for a fixed span (3650 days for the CSCA,
        // 1800 for the DS) whatever the expiry argument says, so the DS certificate need not cover
        // the issue date written into DG1.
        csca = cert(CA, root.getPublic(), root.getPrivate(), 1, 3650,
                Extension.create(Extension.basicConstraints, true, new BasicConstraints(true)),
                Extension.create(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)));
        X509Certificate signer = cert(new X500Name("C=NL,O=RDW,CN=DS NL proef"), ds.getPublic(), root.getPrivate(), 2, 1800,
                Extension.create(Extension.certificatePolicies, false,
                        new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(POLICY)))),
                Extension.create(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature)));
        long now = System.currentTimeMillis();
        X509v2CRLBuilder list = new X509v2CRLBuilder(CA, new Date(now - DAY));
        list.setNextUpdate(new Date(now + 30 * DAY));
        if (revoked) list.addCRLEntry(signer.getSerialNumber(), new Date(now - DAY), CRLReason.keyCompromise);
        crl = new JcaX509CRLConverter().setProvider(BC).getCRL(list.build(by(root.getPrivate())));

        // DG1 holds only the country, the issue and expiry dates as BCD ddMMyyyy (an expiry of 31
        // March 2030 gives the bytes 31 03 20 30) and mrz characters 5 to 14, none of the holder's
        // names or other personal fields an issued licence records.
        files.put(1, tlv(0x61, tlv(0x5F02, tlv(0x5F03, ascii("NLD")), tlv(0x5F0A, bcd(expiry.minusYears(10))),
                tlv(0x5F0B, bcd(expiry)), tlv(0x5F0E, ascii(mrz.substring(5, 15))))));
        // Data groups 5 and 6 hold one short ASCII word each rather than image data, and DG11
        // likewise holds just a word.
        files.put(5, tlv(0x67, ascii("pasfoto")));
        files.put(6, tlv(0x75, ascii("handtekening")));
        files.put(11, tlv(0x6D, ascii("aanvullend")));
        files.put(12, tlv(0x71, tlv(0x82, new byte[]{0}, ascii(mrz.substring(1, 29)))));
        files.put(13, tlv(0x6F, aa.getPublic().getEncoded()));
        if (ec) files.put(14, tlv(0x6E, tlv(0x31, tlv(0x30, oid("2.23.136.1.1.5"), tlv(2, new byte[]{1}),
                oid("0.4.0.127.0.7.1.1.4.1.3")))));
        ByteArrayOutputStream hashes = new ByteArrayOutputStream(), tags = new ByteArrayOutputStream();
        for (var f : files.entrySet()) {
            hashes.writeBytes(tlv(0x30, tlv(2, new byte[]{(byte) (int) f.getKey()}), tlv(4, EdlChip.sha("SHA-256", f.getValue()))));
            tags.write(f.getValue()[0]);
        }
        files.put(0x1E, tlv(0x60, tlv(0x5C, tags.toByteArray())));
        // LDS security object: version 0, SHA-256, the data-group hashes
        byte[] lds = tlv(0x30, tlv(2, new byte[]{0}), tlv(0x30, oid("2.16.840.1.101.3.4.2.1")), tlv(0x30, hashes.toByteArray()));
        CMSSignedDataGenerator sod = new CMSSignedDataGenerator();
        sod.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
                .setProvider(BC).build()).build(by(ds.getPrivate()), signer));
        sod.addCertificate(new JcaX509CertificateHolder(signer));
        files.put(0x1D, tlv(0x77, sod.generate(new CMSProcessableByteArray(
                new ASN1ObjectIdentifier("2.23.136.1.1.1"), lds), true).getEncoded("DER")));
    }

    public EdlVerifier.Trust trust() { return new EdlVerifier.Trust(List.of(csca), List.of(crl), Set.of(POLICY)); }

    public EdlChip chip() throws GeneralSecurityException { return chip(mrz); }

    /** A chip opened by another MRZ than the one in its DG12. */
    public EdlChip chip(String accessMrz) throws GeneralSecurityException {
        return new EdlChip(accessMrz, files, aa.getPrivate());
    }

    /** Appends the ICAO 7-3-1 check digit to the first 29 MRZ characters. */
    public static String mrz(String first29) {
        int sum = 0;
        for (int i = 0; i < 29; i++) sum += Math.max(0, Character.digit(first29.charAt(i), 36)) * new int[]{7, 3, 1}[i % 3];
        return first29 + sum % 10;
    }

    static KeyPair pair(String algorithm, int bits) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm, BC); g.initialize(bits); return g.generateKeyPair();
    }

    private static X509Certificate cert(X500Name subject, PublicKey key, PrivateKey root, int serial, int days,
            Extension... extensions) throws Exception {
        long now = System.currentTimeMillis();
        var b = new JcaX509v3CertificateBuilder(CA, BigInteger.valueOf(serial), new Date(now - DAY),
                new Date(now + days * DAY), subject, key);
        for (Extension e : extensions) b.addExtension(e);
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(b.build(by(root)));
    }

    private static ContentSigner by(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(key);
    }

    private static byte[] oid(String id) throws IOException { return new ASN1ObjectIdentifier(id).getEncoded(); }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    private static byte[] bcd(LocalDate d) { return Hex.decode(d.format(DateTimeFormatter.ofPattern("ddMMyyyy"))); }
}
