/*
 * Authenticates a driving-licence chip read over NFC and returns its licence number only when
 * every check passes; any failure throws. `verify` drives the flow in a fixed order. It reads
 * EF.COM and the security object, and `passive` checks the security object's CMS signature against
 * the configured roots, CRLs and policies. Each data group read afterwards is hashed and compared
 * with the signed hashes before it is parsed. Decoded identity data is then checked against the
 * MRZ, and a fresh challenge proves the chip holds the private key from data group 13. All file
 * parsing goes through `tlvs`, `one` and `field`, which accept only a flat, size-limited TLV
 * layout.
 */
package nl.fenvalor.nfc;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Verifies Dutch eDL NFC data. */
public final class EdlVerifier {
    /**
     * One shared Bouncy Castle instance is passed explicitly to each KeyFactory, Signature,
     * certificate converter and CRL check, so those calls do not depend on the provider being
     * registered globally.
     */
    public static final Provider PROVIDER = new BouncyCastleProvider();
    /**
     * Upper bound on the byte length of any buffer given to `tlvs`. `MAX_FIELDS` caps the number
     * of top-level fields per call.
     */
    static final int MAX_FILE = 65_536;
    static final int MAX_FIELDS = 100;

    /**
     * `read` returns the raw bytes of the file with the given number. `verify` asks for 0x1E, 0x1D
     * and then data group numbers. `challenge` must return the chip's signature over the challenge
     * bytes.
     */
    public interface Card {
        byte[] read(int file) throws Exception;
        byte[] challenge(byte[] challenge) throws Exception;
    }

    /** RDW CSCA/CRL and the document-signer certificate policies. */
    public static final class Trust {
        final List<X509Certificate> roots;
        final List<X509CRL> crls;
        final Set<String> policies;

        /**
         * With this constructor the policy set is empty, so `available()` is false and `verify`
         * refuses to run; callers must supply at least one document-signer policy identifier.
         */
        public Trust(List<X509Certificate> roots, List<X509CRL> crls) {
            this(roots, crls, Set.of());
        }

        public Trust(List<X509Certificate> roots, List<X509CRL> crls,
                Set<String> policies) {
            // The copies are unmodifiable and reject null elements, so later changes to the
            // caller's collections cannot alter the trust used by a running check.
            this.roots = List.copyOf(roots);
            this.crls = List.copyOf(crls);
            this.policies = Set.copyOf(policies);
        }

        public boolean available() {
            // All three inputs are required; `verify` tests this before touching the card.
            return !roots.isEmpty() && !crls.isEmpty() && !policies.isEmpty();
        }
    }

    /**
     * A `Result` is built only at the end of `verify`, after every check has passed, so the
     * constant `true` flag always holds. `algorithm` names the Active Authentication scheme picked
     * from the data group 13 key type.
     */
    public static final class Result {
        public final boolean documentAuthenticated = true;
        public final String licenceNumber;
        public final String algorithm;

        Result(String licenceNumber, String algorithm) {
            this.licenceNumber = licenceNumber;
            this.algorithm = algorithm;
        }
    }

    /**
     * `tag` holds the first tag byte combined with up to two follow-up bytes, for example 0x5F0E.
     * `value` is a copy of the field's content bytes.
     */
    static final class Tlv {
        final int tag;
        final byte[] value;
        Tlv(int tag, byte[] value) { this.tag = tag; this.value = value; }
    }

    public static Result verify(Card card, String mrz, Trust trust, Date when, SecureRandom rng) throws Exception {
        // The MRZ and the trust configuration are checked before any card I/O, so a misconfigured
        // verifier never reads chip data.
        Bap.validateMrz(mrz);
        if (!trust.available()) {
            throw new GeneralSecurityException("Vertrouwde RDW-CSCA en actuele CRL ontbreken.");
        }
        // Every group read is stored here so the `finally` block can zero it, whether `verify`
        // returns or throws.
        Map<Integer, byte[]> dataGroups = new HashMap<>();
        byte[] ef30 = null, sod = null, challenge = null, response = null;
        try {
            // The security object is verified by `passive` before EF.COM's contents are trusted.
            // The signed hash map it returns is the reference for every later data group.
            ef30 = card.read(0x1E);
            sod = card.read(0x1D);
            Map<Integer, byte[]> signed = passive(sod, trust, when);
            // EF.COM must be exactly one 0x60 field containing exactly one 0x5C list, in which
            // each byte is a data group tag.
            byte[] list = field(one(ef30, 0x60).value, 0x5C);
            Set<Integer> present = new HashSet<>();
            // EF.COM tag to data group number
            Map<Integer, Integer> fileByTag = Map.of(0x61, 1, 0x67, 5, 0x75, 6,
                    0x6D, 11, 0x71, 12, 0x6F, 13, 0x6E, 14);
            // Each tag byte maps to a group number; an unknown or repeated tag rejects the card.
            // For example, the list 61 67 75 6D 71 6F 6E gives {1, 5, 6, 11, 12, 13, 14}.
            for (byte raw : list) {
                Integer group = fileByTag.get(raw & 255);
                if (group == null || !present.add(group)) {
                    throw new GeneralSecurityException("Onbekende/dubbele datagroep.");
                }
            }
            // The listed groups must equal the hashed groups exactly and must include 1, 5, 6, 11,
            // 12 and 13; group 14 is optional here.
            if (!present.equals(signed.keySet()) || !present.containsAll(List.of(1, 5, 6, 11, 12, 13))) {
                throw new GeneralSecurityException("EF.COM en ondertekende datagroepen verschillen.");
            }
            // Only groups 1, 12 and 13 are read. Each is hash-checked before any of its bytes are
            // parsed.
            for (int file : List.of(1, 12, 13)) {
                byte[] group = card.read(file);
                dataGroups.put(file, group);
                checkHash(signed, file, group);
            }
            // Data group 13 must be a single 0x6F field whose content is a DER
            // SubjectPublicKeyInfo.
            SubjectPublicKeyInfo active = SubjectPublicKeyInfo.getInstance(
                    one(dataGroups.get(13), 0x6F).value);
            String algorithmId = active.getAlgorithm().getAlgorithm().getId();
            PublicKey activeKey;
            String algorithm;
            // An EC key also needs data group 14 to be listed, read, hash-checked and to carry
            // valid algorithm metadata before the key is built. An RSA key skips group 14.
            if (algorithmId.equals("1.2.840.10045.2.1")) {
                if (!present.contains(14)) throw new GeneralSecurityException("AA-informatie ontbreekt.");
                byte[] group14 = card.read(14);
                dataGroups.put(14, group14);
                checkHash(signed, 14, group14);
                checkEcMetadata(group14);
                activeKey = KeyFactory.getInstance("EC", PROVIDER).generatePublic(
                        new X509EncodedKeySpec(active.getEncoded()));
                algorithm = "ECDSA-PLAIN-SHA256";
            } else if (algorithmId.equals("1.2.840.113549.1.1.1")) {
                activeKey = KeyFactory.getInstance("RSA", PROVIDER).generatePublic(
                        new X509EncodedKeySpec(active.getEncoded()));
                algorithm = "RSA-ISO9796-2-SHA256";
            } else throw new GeneralSecurityException("Onbekende AA-sleutel.");
            // Field 0x82 inside data group 12 is compared in constant time with the bytes
            // `Bap.join` builds from a single zero byte and MRZ characters 1 to 28. This binds the
            // authenticated chip to the MRZ the caller supplied.
            byte[] personal = field(one(dataGroups.get(12), 0x71).value, 0x82);
            byte[] mrzData = Bap.join(new byte[]{0}, mrz.substring(1, 29)
                    .getBytes(StandardCharsets.US_ASCII));
            if (!MessageDigest.isEqual(personal, mrzData)) {
                throw new GeneralSecurityException("MRZ en authentieke chip verschillen.");
            }
            // Data group 1 must be a single 0x61 field. Its 0x5F02 field holds the identity fields
            // read below, and its 0x5F03 country field must read NLD.
            byte[] identity = field(one(dataGroups.get(1), 0x61).value, 0x5F02);
            if (!new String(field(identity, 0x5F03), StandardCharsets.US_ASCII).equals("NLD")) {
                throw new GeneralSecurityException("Geen Nederlands rijbewijs.");
            }
            LocalDate expiry = bcdDate(field(identity, 0x5F0B));
            LocalDate issue = bcdDate(field(identity, 0x5F0A));
            // The check date is taken in the Europe/Amsterdam zone, not the JVM default. A licence
            // that expires today, or was issued today, is still accepted.
            LocalDate today = when.toInstant().atZone(ZoneId.of("Europe/Amsterdam")).toLocalDate();
            if (expiry.isBefore(today) || issue.isAfter(today) || expiry.isBefore(issue)) {
                throw new GeneralSecurityException("Rijbewijsdatum ongeldig of verlopen.");
            }
            String licence = new String(field(identity, 0x5F0E), StandardCharsets.US_ASCII);
            // The licence number must be exactly ten ASCII digits; anything else, including
            // letters or surrounding spaces, is rejected.
            if (!licence.matches("[0-9]{10}")) throw new GeneralSecurityException("Rijbewijsnummer ongeldig.");
            // A fresh 8-byte challenge is drawn for each call. The card gets a clone, so the array
            // checked in `verifyActive` is the one generated here.
            challenge = new byte[8];
            rng.nextBytes(challenge);
            response = card.challenge(challenge.clone());
            verifyActive(activeKey, challenge, response);
            return new Result(licence, algorithm);
        } finally {
            // Zeroes every raw buffer held in local variables, on success and on failure. The
            // licence string in the `Result` is not wiped.
            for (byte[] group : dataGroups.values()) Arrays.fill(group, (byte) 0);
            for (byte[] value : new byte[][]{ef30, sod, challenge, response}) {
                if (value != null) Arrays.fill(value, (byte) 0);
            }
        }
    }

    /** Parses a flat list of BER-TLV fields with short tags and at most two length bytes. */
    static List<Tlv> tlvs(byte[] data) throws Exception {
        // The size limit is checked before parsing, so oversized files are rejected without
        // allocating field copies.
        if (data.length > MAX_FILE) throw new IOException("Bestand te groot.");
        List<Tlv> result = new ArrayList<>();
        int offset = 0;
        while (offset < data.length) {
            // A first byte whose low five bits are all ones starts a multi-byte tag. Follow-up
            // bytes are appended while the last one has its high bit set, up to two of them. For
            // example, 5F 0E gives tag 0x5F0E.
            int tag = data[offset++] & 255;
            if ((tag & 31) == 31) {
                int parts = 0;
                do {
                    if (offset >= data.length || ++parts > 2) throw new IOException("Tag ongeldig.");
                    tag = (tag << 8) | (data[offset++] & 255);
                } while ((tag & 128) != 0);
            }
            if (offset >= data.length) throw new IOException("Lengte ontbreekt.");
            // Short form: a length byte below 128 is the length itself. Long form: 0x81 or 0x82
            // followed by one or two length bytes. A leading zero byte or a value below 128 is
            // rejected as non-canonical, so 82 01 00 gives 256 but 81 7F fails.
            int length = data[offset++] & 255;
            if (length >= 128) {
                int bytes = length & 127;
                if (bytes < 1 || bytes > 2 || offset + bytes > data.length || data[offset] == 0) {
                    throw new IOException("Lengte ongeldig.");
                }
                length = 0;
                while (bytes-- > 0) length = (length << 8) | (data[offset++] & 255);
                if (length < 128) throw new IOException("Niet-canonieke lengte.");
            }
            // Comparing against the remaining byte count instead of computing `offset + length`
            // avoids any integer overflow.
            if (length > data.length - offset) throw new IOException("Onvolledig bestand.");
            result.add(new Tlv(tag, Arrays.copyOfRange(data, offset, offset + length)));
            offset += length;
            // The count is checked after adding, so the 101st field is the one that throws.
            if (result.size() > MAX_FIELDS) throw new IOException("Te veel velden.");
        }
        return result;
    }

    /**
     * The whole buffer must be exactly one field with the expected tag; trailing fields or a
     * different tag are rejected.
     */
    static Tlv one(byte[] data, int tag) throws Exception {
        List<Tlv> values = tlvs(data);
        if (values.size() != 1 || values.get(0).tag != tag) {
            throw new IOException("Onverwacht bestandsformaat.");
        }
        return values.get(0);
    }

    /**
     * Searches only the top level of `data`. The tag must appear exactly once, so a missing or
     * repeated field throws rather than picking one.
     */
    static byte[] field(byte[] data, int tag) throws Exception {
        byte[] found = null;
        for (Tlv value : tlvs(data)) {
            if (value.tag == tag) {
                if (found != null) throw new IOException("Dubbel veld.");
                found = value.value;
            }
        }
        if (found == null) throw new IOException("Verplicht veld ontbreekt.");
        return found;
    }

    /**
     * Four packed BCD bytes read as DDMMYYYY. For example, 31 12 20 30 becomes "31122030", which
     * gives 2030-12-31. A digit pair forming an invalid date, such as day 00, makes `LocalDate.of`
     * throw a DateTimeException.
     */
    static LocalDate bcdDate(byte[] data) throws Exception {
        if (data.length != 4) throw new IOException("Datumformaat.");
        StringBuilder out = new StringBuilder();
        for (byte value : data) {
            int high = (value >> 4) & 15, low = value & 15;
            if (high > 9 || low > 9) throw new IOException("BCD-datum ongeldig.");
            out.append(high).append(low);
        }
        return LocalDate.of(Integer.parseInt(out.substring(4, 8)),
                Integer.parseInt(out.substring(2, 4)), Integer.parseInt(out.substring(0, 2)));
    }

    static void checkHash(Map<Integer, byte[]> signed, int file, byte[] data) throws Exception {
        // A group missing from the signed map is treated the same as a hash mismatch. The SHA-256
        // hash covers the whole raw file, including its outer tag.
        byte[] expected = signed.get(file);
        if (expected == null || !MessageDigest.isEqual(expected,
                MessageDigest.getInstance("SHA-256").digest(data))) {
            throw new GeneralSecurityException("Datagroephash klopt niet.");
        }
    }

    static void checkEcMetadata(byte[] data) throws Exception {
        int found = 0;
        // Data group 14 must be a single 0x6E field whose content is an ASN.1 SET. Every element
        // must be a SEQUENCE, or `getInstance` throws.
        for (org.bouncycastle.asn1.ASN1Encodable value : ASN1Set.getInstance(one(data, 0x6E).value)) {
            ASN1Sequence item = ASN1Sequence.getInstance(value);
            if (item.size() > 0 && item.getObjectAt(0) instanceof ASN1ObjectIdentifier
                    && ((ASN1ObjectIdentifier) item.getObjectAt(0)).getId().equals("2.23.136.1.1.5")) {
                found++;
                // The matching entry must have exactly three elements: the identifier, the integer
                // 1, and the expected algorithm identifier. Entries with other identifiers are
                // ignored.
                if (item.size() != 3 || !ASN1Integer.getInstance(item.getObjectAt(1)).getValue().equals(BigInteger.ONE)
                        || !ASN1ObjectIdentifier.getInstance(item.getObjectAt(2)).getId().equals("0.4.0.127.0.7.1.1.4.1.3")) {
                    throw new GeneralSecurityException("AA-algoritme ongeldig.");
                }
            }
        }
        // Exactly one matching entry is required; zero or two both reject.
        if (found != 1) throw new GeneralSecurityException("AA-metadata ontbreekt of is dubbel.");
    }

    static Map<Integer, byte[]> passive(byte[] object, Trust trust, Date when) throws Exception {
        // An outer 0x77 wrapper is stripped if present; otherwise the bytes are parsed directly as
        // CMS SignedData.
        byte[] cms = object.length > 0 && (object[0] & 255) == 0x77 ? one(object, 0x77).value : object;
        CMSSignedData signedData = new CMSSignedData(cms);
        // The content type must match, the content must be encapsulated rather than detached, and
        // there must be exactly one signer.
        if (!signedData.getSignedContentTypeOID().equals("2.23.136.1.1.1")
                || signedData.getSignedContent() == null || signedData.getSignerInfos().size() != 1) {
            throw new GeneralSecurityException("SOD-inhoud ongeldig.");
        }
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        // The digest must be SHA-256, and the signature algorithm must be one of three RSA
        // identifiers; any other signer algorithm is rejected.
        if (!signer.getDigestAlgOID().equals("2.16.840.1.101.3.4.2.1") || !Set.of(
                "1.2.840.113549.1.1.1", "1.2.840.113549.1.1.10", "1.2.840.113549.1.1.11")
                .contains(signer.getEncryptionAlgOID())) {
            throw new GeneralSecurityException("SOD-algoritme niet ondersteund.");
        }
        // Signed attributes must exist with exactly one content-type and one message-digest
        // attribute. `signer.verify` below then checks both against the content and the signature.
        if (signer.getSignedAttributes() == null
                || signer.getSignedAttributes().getAll(CMSAttributes.contentType).size() != 1
                || signer.getSignedAttributes().getAll(CMSAttributes.messageDigest).size() != 1) {
            throw new GeneralSecurityException("Ondertekende attributen ontbreken.");
        }
        // Exactly one embedded certificate must match the signer identifier, so an ambiguous or
        // absent signer certificate is refused.
        Collection<X509CertificateHolder> matches = signedData.getCertificates().getMatches(signer.getSID());
        if (matches.size() != 1) throw new GeneralSecurityException("Ondertekenaar ontbreekt of is dubbel.");
        X509Certificate signerCert = new JcaX509CertificateConverter()
                .setProvider(PROVIDER).getCertificate(matches.iterator().next());
        // The certificate's chain, policy and revocation status are checked before its key is used
        // to verify the signature.
        validateCertificate(signerCert, trust, when);
        if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
                .setProvider(PROVIDER).build(signerCert))) {
            throw new GeneralSecurityException("SOD-handtekening ongeldig.");
        }
        // The signed content must be a three-element SEQUENCE: version 0, an algorithm SEQUENCE
        // whose first element is the SHA-256 identifier, and a SEQUENCE of (group, hash) pairs.
        ASN1Sequence security = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(
                (byte[]) signedData.getSignedContent().getContent()));
        if (security.size() != 3 || !ASN1Integer.getInstance(security.getObjectAt(0)).getValue().equals(BigInteger.ZERO)
                || !ASN1ObjectIdentifier.getInstance(ASN1Sequence.getInstance(security.getObjectAt(1)).getObjectAt(0))
                .getId().equals("2.16.840.1.101.3.4.2.1")) {
            throw new GeneralSecurityException("LDS-formaat ongeldig.");
        }
        Map<Integer, byte[]> groups = new HashMap<>();
        for (org.bouncycastle.asn1.ASN1Encodable value : ASN1Sequence.getInstance(security.getObjectAt(2))) {
            ASN1Sequence pair = ASN1Sequence.getInstance(value);
            if (pair.size() != 2) throw new GeneralSecurityException("Hashrecord ongeldig.");
            // `intValueExact` throws if the group number does not fit in an int. Numbers outside 1
            // to 14, hashes that are not 32 bytes, and repeated groups (where `put` returns a
            // previous value) all reject.
            int group = ASN1Integer.getInstance(pair.getObjectAt(0)).intValueExact();
            byte[] hash = ASN1OctetString.getInstance(pair.getObjectAt(1)).getOctets();
            if (group < 1 || group > 14 || hash.length != 32 || groups.put(group, hash) != null) {
                throw new GeneralSecurityException("Datagroep ongeldig of dubbel.");
            }
        }
        if (groups.size() > 14) throw new GeneralSecurityException("Te veel datagroepen.");
        return groups;
    }

    static void validateCertificate(X509Certificate certificate, Trust trust, Date when) throws Exception {
        // Throws if `when` lies outside the certificate's validity period.
        certificate.checkValidity(when);
        // `getExtensionValue` returns the extension wrapped in a DER OCTET STRING, which is why
        // the value is unwrapped once more before parsing the policies.
        byte[] wrappedPolicy = certificate.getExtensionValue("2.5.29.32");
        if (wrappedPolicy == null) {
            throw new GeneralSecurityException("DS-certificaatbeleid ontbreekt.");
        }
        boolean configuredPolicy = false;
        for (PolicyInformation information : CertificatePolicies.getInstance(ASN1Primitive
                .fromByteArray(ASN1OctetString.getInstance(wrappedPolicy).getOctets()))
                .getPolicyInformation()) {
            // At least one of the certificate's policy identifiers must appear in the configured
            // set.
            configuredPolicy = configuredPolicy
                    || trust.policies.contains(information.getPolicyIdentifier().getId());
        }
        if (!configuredPolicy) {
            throw new GeneralSecurityException("DS-certificaatbeleid niet goedgekeurd.");
        }
        boolean[] use = certificate.getKeyUsage();
        // The signer must not be a CA, since `getBasicConstraints` returns -1 for a non-CA. Its
        // key usage must include digitalSignature at index 0 and no other bit. For example,
        // digitalSignature plus nonRepudiation fails.
        if (certificate.getBasicConstraints() != -1 || use == null || !use[0]) {
            throw new GeneralSecurityException("DocumentSigner-profiel ongeldig.");
        }
        for (int i = 1; i < use.length; i++) {
            if (use[i]) throw new GeneralSecurityException("Onverwacht sleutelgebruik.");
        }
        // Every root whose subject equals the certificate's issuer is tried in turn. Any
        // GeneralSecurityException inside the try skips to the next root. Only a root that passes
        // every step returns; if none does, the final exception is thrown.
        for (X509Certificate root : trust.roots) {
            if (!certificate.getIssuerX500Principal().equals(root.getSubjectX500Principal())) continue;
            try {
                root.checkValidity(when);
                boolean[] rootUse = root.getKeyUsage();
                // The root must be a CA whose key usage includes keyCertSign (index 5) and cRLSign
                // (index 6).
                if (root.getBasicConstraints() < 0 || rootUse == null || rootUse.length < 7
                        || !rootUse[5] || !rootUse[6]) {
                    throw new GeneralSecurityException("CSCA-profiel ongeldig.");
                }
                // The path holds only the signer certificate, with the root as the anchor.
                // Revocation is disabled here because the CRL is checked by hand below.
                PKIXParameters parameters = new PKIXParameters(Set.of(new TrustAnchor(root, null)));
                parameters.setDate(when);
                parameters.setRevocationEnabled(false);
                CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(List.of(certificate));
                CertPathValidator.getInstance("PKIX").validate(path, parameters);
                X509CRL selected = null;
                // A CRL qualifies if its issuer matches the root, its signature verifies with the
                // root's key, its thisUpdate is not after `when`, it has a nextUpdate after
                // `when`, and it has no unsupported critical extensions. Among qualifying CRLs,
                // the one with the latest thisUpdate wins: of two issued two days and one day
                // before `when`, the later one is used.
                for (X509CRL candidate : trust.crls) {
                    if (!candidate.getIssuerX500Principal().equals(root.getSubjectX500Principal())) continue;
                    try {
                        candidate.verify(root.getPublicKey(), PROVIDER);
                        if (!candidate.getThisUpdate().after(when)
                                && candidate.getNextUpdate() != null
                                && candidate.getNextUpdate().after(when)
                                && !candidate.hasUnsupportedCriticalExtension()
                                && (selected == null || candidate.getThisUpdate()
                                .after(selected.getThisUpdate()))) {
                            selected = candidate;
                        }
                    } catch (GeneralSecurityException ignored) {}
                }
                // A root with no current CRL is rejected just like a revoked certificate, so the
                // next matching root, if any, is tried.
                if (selected == null || selected.isRevoked(certificate)) {
                    throw new GeneralSecurityException("Actuele CRL ontbreekt of certificaat ingetrokken.");
                }
                return;
            } catch (GeneralSecurityException ignored) {}
        }
        throw new GeneralSecurityException("RDW-certificaatketen/CRL niet vertrouwd.");
    }

    /** Checks the chip's Active Authentication response to the challenge. */
    public static void verifyActive(PublicKey key, byte[] challenge, byte[] signature) throws Exception {
        // The data layout assumed below is tied to an 8-byte challenge.
        if (challenge.length != 8) throw new GeneralSecurityException("AA-challenge moet acht bytes zijn.");
        if (key instanceof RSAPublicKey) {
            RSAPublicKey rsa = (RSAPublicKey) key;
            // Block length in bytes, rounded up from the modulus bit length: a 2048-bit modulus
            // gives 256. Moduli shorter than 1024 bits and signatures of any other length are
            // rejected.
            int bytes = (rsa.getModulus().bitLength() + 7) / 8;
            if (bytes < 128 || signature.length != bytes) throw new GeneralSecurityException("RSA-AA-lengte ongeldig.");
            BigInteger value = new BigInteger(1, signature);
            // The signature value must lie strictly between 0 and the modulus before
            // exponentiation.
            if (value.signum() == 0 || value.compareTo(rsa.getModulus()) >= 0) {
                throw new GeneralSecurityException("RSA-AA-bereik ongeldig.");
            }
            // The raw public-key operation recovers the message block, which `unsigned` left-pads
            // to the full block length.
            BigInteger recovered = value.modPow(rsa.getPublicExponent(), rsa.getModulus());
            byte[] block = unsigned(recovered, bytes);
            // If the 0x6A header and the 34 CC trailer are not found, the block computed from
            // modulus minus the recovered value is tried instead. The check after it rejects the
            // signature if neither form matches.
            if (block[0] != 0x6A || block[bytes - 2] != 0x34 || block[bytes - 1] != (byte) 0xCC) {
                block = unsigned(rsa.getModulus().subtract(recovered), bytes);
            }
            if (block[0] != 0x6A || block[bytes - 2] != 0x34 || block[bytes - 1] != (byte) 0xCC) {
                throw new GeneralSecurityException("RSA-AA-trailer ongeldig.");
            }
            // Block layout: header byte, then a message part, then a 32-byte SHA-256 digest, then
            // the two trailer bytes. For a 256-byte block, bytes 1 to 221 are the message and
            // bytes 222 to 253 the digest. That digest must equal SHA-256 of the message part
            // followed by the challenge.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    Bap.join(Arrays.copyOfRange(block, 1, bytes - 34), challenge));
            if (!MessageDigest.isEqual(Arrays.copyOfRange(block, bytes - 34, bytes - 2), digest)) {
                throw new GeneralSecurityException("RSA-AA-challenge onjuist.");
            }
            // The recovered block is zeroed once the check has succeeded.
            Arrays.fill(block, (byte) 0);
            return;
        }
        if (key instanceof ECPublicKey) {
            ECPublicKey ec = (ECPublicKey) key;
            // The plain signature is r followed by s, each as long as the curve order in bytes. A
            // 256-bit order gives 32 bytes each and a 64-byte signature.
            int bytes = (ec.getParams().getOrder().bitLength() + 7) / 8;
            if (signature.length != bytes * 2) throw new GeneralSecurityException("ECDSA-AA-lengte ongeldig.");
            BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, 0, bytes));
            BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, bytes, bytes * 2));
            // Both r and s must lie between 1 and the order minus one before they are passed to
            // the verifier.
            if (r.signum() == 0 || s.signum() == 0 || r.compareTo(ec.getParams().getOrder()) >= 0
                    || s.compareTo(ec.getParams().getOrder()) >= 0) {
                throw new GeneralSecurityException("ECDSA-AA-bereik ongeldig.");
            }
            // SHA256withECDSA expects a DER-encoded signature, so r and s are re-encoded as an
            // ASN.1 SEQUENCE of two INTEGERs. Only the challenge itself is hashed.
            Signature verifier = Signature.getInstance("SHA256withECDSA", PROVIDER);
            verifier.initVerify(key);
            verifier.update(challenge);
            if (!verifier.verify(new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[]{
                    new ASN1Integer(r), new ASN1Integer(s)}).getEncoded())) {
                throw new GeneralSecurityException("ECDSA-AA-challenge onjuist.");
            }
            return;
        }
        // Only RSA and EC keys are handled; any other key type is refused.
        throw new GeneralSecurityException("AA-sleuteltype niet ondersteund.");
    }

    static byte[] unsigned(BigInteger value, int length) throws Exception {
        // `toByteArray` may add a leading zero sign byte, which is dropped when it makes the array
        // exactly one byte too long. The result is then left-padded with zeros. With length 4,
        // 0x80000000 becomes 00 80 00 00 00, then 80 00 00 00; and 1 becomes 00 00 00 01.
        byte[] raw = value.toByteArray();
        if (raw.length == length + 1 && raw[0] == 0) raw = Arrays.copyOfRange(raw, 1, raw.length);
        if (raw.length > length) throw new GeneralSecurityException("RSA-blok te lang.");
        byte[] out = new byte[length];
        System.arraycopy(raw, 0, out, length - raw.length, raw.length);
        return out;
    }
}
