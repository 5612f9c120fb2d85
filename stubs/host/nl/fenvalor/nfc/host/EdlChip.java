// Stands in for the NFC chip of a Dutch driving licence (eDL): answers SELECT, ISO/IEC 18013-3 BAP
// (ICAO 9303 BAC), secure-messaging READ BINARY and INTERNAL AUTHENTICATE (Active Authentication)
// for one MRZ, its files and its AA private key, as IsoDep.transceive would.
package nl.fenvalor.nfc.host;

import static java.util.Arrays.copyOf;
import static java.util.Arrays.copyOfRange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;

public final class EdlChip {
    static final Provider BC = new BouncyCastleProvider();
    private static final byte[] AID = {(byte) 0xA0, 0, 0, 2, 0x48, 2, 0};
    private static final int ENC = Cipher.ENCRYPT_MODE, DEC = Cipher.DECRYPT_MODE;
    private final SecureRandom rng = new SecureRandom();
    private final Map<Integer, byte[]> files;
    private final PrivateKey aa;
    private final byte[] kEnc, kMac;
    /** When set, every AA signature comes back with one byte flipped. */
    public boolean wrongAa;
    private boolean applet;
    private byte[] rndIcc, ksEnc, ksMac, current;
    private long ssc;

    /** files by short file id: 0x1E EF.COM, 0x1D EF.SOD, 1..14 data groups. */
    public EdlChip(String mrz, Map<Integer, byte[]> files, PrivateKey aa) throws GeneralSecurityException {
        byte[] seed = copyOf(sha("SHA-1", mrz.substring(1, 29).getBytes(StandardCharsets.US_ASCII)), 16);
        kEnc = key(seed, 1); kMac = key(seed, 2);
        this.files = files; this.aa = aa;
    }

    public byte[] transceive(byte[] apdu) throws IOException {
        try { return answer(apdu); }
        catch (IndexOutOfBoundsException e) { return sw(0x6700); }
        catch (GeneralSecurityException e) { throw new IOException(e); }
    }

    private byte[] answer(byte[] a) throws GeneralSecurityException {
        int cla = a[0] & 255, ins = a[1] & 255;
        // Reads only short APDUs with a one-byte Lc; the extended lengths that ISO 7816-4 also
        // defines are not understood.
        byte[] data = a.length > 5 ? copyOfRange(a, 5, 5 + (a[4] & 255)) : new byte[0];
        if (cla == 0 && ins == 0xA4) {
            ksEnc = null; current = null;
            // Only a plain SELECT by name (P1 04) with this exact AID opens the applet. A SELECT
            // by file identifier, which ISO 7816-4 also defines, answers 6A82 and closes the
            // applet. A secure-messaging SELECT after BAP gets 6D00.
            applet = a[2] == 4 && Arrays.equals(data, AID);
            return sw(applet ? 0x9000 : 0x6A82);
        }
        if (!applet) return sw(0x6985);
        if (cla == 0x0C) return ksEnc == null ? sw(0x6988) : secure(a, data);
        // A plain command ends any secure-messaging session.
        ksEnc = null;
        if (cla != 0) return sw(0x6E00);
        if (ins == 0x84 && a.length == 5 && a[4] == 8) return join(rndIcc = random(8), sw(0x9000));
        if (ins == 0x82 && rndIcc != null && data.length == 40) return mutual(data);
        return sw(ins == 0xB0 || ins == 0x88 ? 0x6982 : 0x6D00);
    }

    private byte[] mutual(byte[] d) throws GeneralSecurityException {
        byte[] rnd = rndIcc, e = copyOf(d, 32); rndIcc = null;
        if (!Arrays.equals(mac(kMac, e), copyOfRange(d, 32, 40))) return sw(0x6300);
        byte[] s = des(true, DEC, kEnc, e); // RND.IFD || RND.ICC || K.IFD
        if (!Arrays.equals(copyOfRange(s, 8, 16), rnd)) return sw(0x6300);
        byte[] kIcc = random(16), seed = new byte[16];
        for (int i = 0; i < 16; i++) seed[i] = (byte) (s[16 + i] ^ kIcc[i]);
        byte[] r = des(true, ENC, kEnc, join(rnd, copyOf(s, 8), kIcc));
        ksEnc = key(seed, 1); ksMac = key(seed, 2);
        ssc = ByteBuffer.wrap(join(copyOfRange(rnd, 4, 8), copyOfRange(s, 4, 8))).getLong();
        return join(r, mac(kMac, r), sw(0x9000));
    }

    private byte[] secure(byte[] a, byte[] data) throws GeneralSecurityException {
        byte[] do87 = null, do97 = null, do8e = null;
        int end = data.length;
        for (int i = 0; i < data.length; ) {
            int at = i, tag = data[i++] & 255, n = data[i++] & 255;
            // Each data object is read with a one-byte length, so the 81 and 82 long forms of
            // BER-TLV are not parsed here. The tlv helper below writes those forms for values of
            // 128 bytes or more.
            byte[] v = copyOfRange(data, i, i += n);
            if (tag == 0x87) do87 = v; else if (tag == 0x97) do97 = v; else if (tag == 0x8E) { do8e = v; end = at; }
        }
        ssc++;
        if (do8e == null || !Arrays.equals(do8e, mac(ksMac, join(counter(), pad(copyOf(a, 4)), copyOf(data, end))))) {
            ksEnc = null; return sw(0x6988);
        }
        byte[] in = do87 == null ? new byte[0] : unpad(des(true, DEC, ksEnc, copyOfRange(do87, 1, do87.length)));
        // Le is taken from DO97's first byte only, with 00 meaning 256, so a two-byte Le is cut to
        // its first byte.
        int le = do97 == null ? 0 : do97[0] == 0 ? 256 : do97[0] & 255, ins = a[1] & 255, p1 = a[2] & 255;
        if (ins == 0xB0) {
            if (p1 >= 0x80 && (current = files.get(p1 & 0x1F)) == null) return sw(0x6A82);
            int offset = p1 >= 0x80 ? a[3] & 255 : p1 << 8 | a[3] & 255;
            if (current == null) return sw(0x6986);
            if (offset >= current.length) return sw(0x6B00);
            return protect(copyOfRange(current, offset, Math.min(current.length, offset + le)));
        }
        return ins == 0x88 && in.length == 8 ? protect(sign(in)) : sw(0x6D00);
    }

    /** Response DO87 (data) + DO99 (status) + DO8E (MAC) under the session keys. */
    private byte[] protect(byte[] data) throws GeneralSecurityException {
        byte[] body = join(data.length == 0 ? data : tlv(0x87, new byte[]{1}, des(true, ENC, ksEnc, pad(data))),
                new byte[]{(byte) 0x99, 2, (byte) 0x90, 0});
        ssc++;
        return join(body, new byte[]{(byte) 0x8E, 8}, mac(ksMac, join(counter(), body)), sw(0x9000));
    }

    private byte[] sign(byte[] challenge) throws GeneralSecurityException {
        byte[] s;
        if (aa instanceof RSAPrivateKey) { // ISO 9796-2 scheme 1, partial recovery, SHA-256
            RSAPrivateKey k = (RSAPrivateKey) aa;
            int n = (k.getModulus().bitLength() + 7) / 8;
            byte[] m1 = random(n - 35);
            byte[] block = join(new byte[]{0x6A}, m1, sha("SHA-256", join(m1, challenge)), new byte[]{0x34, (byte) 0xCC});
            s = BigIntegers.asUnsignedByteArray(n, new BigInteger(1, block).modPow(k.getPrivateExponent(), k.getModulus()));
        } else {
            Signature g = Signature.getInstance("SHA256withPLAIN-ECDSA", BC);
            g.initSign(aa); g.update(challenge); s = g.sign();
        }
        if (wrongAa) s[s.length / 2] ^= 1;
        return s;
    }

    private byte[] counter() { return ByteBuffer.allocate(8).putLong(ssc).array(); }
    private byte[] random(int n) { byte[] b = new byte[n]; rng.nextBytes(b); return b; }
    private static byte[] sw(int sw) { return new byte[]{(byte) (sw >> 8), (byte) sw}; }

    static byte[] sha(String algorithm, byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance(algorithm).digest(data);
    }

    /** ICAO 9303 key derivation: SHA-1(seed || counter), 16 bytes, DES parity adjusted. */
    static byte[] key(byte[] seed, int counter) throws GeneralSecurityException {
        byte[] k = copyOf(sha("SHA-1", join(seed, new byte[]{0, 0, 0, (byte) counter})), 16);
        for (int i = 0; i < 16; i++) k[i] = (byte) (k[i] & 0xFE | (Integer.bitCount(k[i] & 0xFE) + 1) & 1);
        return k;
    }

    /** CBC with zero IV: 2-key 3DES (triple) or single DES with the key's first half. */
    static byte[] des(boolean triple, int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(triple ? "DESede/CBC/NoPadding" : "DES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(triple ? join(key, copyOf(key, 8)) : copyOf(key, 8),
                triple ? "DESede" : "DES"), new IvParameterSpec(new byte[8]));
        return c.doFinal(data);
    }

    /** ISO 9797-1 MAC algorithm 3 with padding method 2. */
    static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] c = des(false, ENC, key, pad(data));
        byte[] y = des(false, DEC, copyOfRange(key, 8, 16), copyOfRange(c, c.length - 8, c.length));
        return des(false, ENC, key, y);
    }

    static byte[] pad(byte[] d) { return copyOf(join(d, new byte[]{(byte) 0x80}), (d.length / 8 + 1) * 8); }

    static byte[] unpad(byte[] d) { int i = d.length - 1; while (d[i] == 0) i--; return copyOf(d, i); }

    /** BER-TLV with a one- or two-byte tag and a short, 81 or 82 length. */
    static byte[] tlv(int tag, byte[]... parts) {
        byte[] v = join(parts); int n = v.length;
        return join(tag > 255 ? new byte[]{(byte) (tag >> 8), (byte) tag} : new byte[]{(byte) tag},
                n < 128 ? new byte[]{(byte) n} : n < 256 ? new byte[]{(byte) 0x81, (byte) n}
                        : new byte[]{(byte) 0x82, (byte) (n >> 8), (byte) n}, v);
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
