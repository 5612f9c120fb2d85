package nl.fenvalor.nfc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * ISO/IEC 18013-3 Basic Access Protection for the Dutch eDL: keys from the MRZ, mutual authentication and
 * secure messaging as in ICAO 9303 BAC (3DES, ISO 9797-1 MAC algorithm 3). Every failure throws IOException.
 */
final class Bap {
    interface Transceiver { byte[] transceive(byte[] command) throws IOException; }

    /** SELECT of the eDL application by AID A0 00 00 02 48 02 00, no answer data expected. */
    static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x0C, 0x07, (byte) 0xA0, 0x00, 0x00, 0x02, 0x48, 0x02, 0x00};
    private static final int CHUNK = 0xDF;
    private final Transceiver card;
    private final byte[] encKey, macKey;
    private long ssc;

    private Bap(Transceiver card, byte[] encKey, byte[] macKey, long ssc) {
        this.card = card; this.encKey = encKey; this.macKey = macKey; this.ssc = ssc;
    }

    /** Accepts one 30-character Dutch licence MRZ line whose check digit at 29 covers characters 0 to 28. */
    static void validateMrz(String mrz) {
        if (mrz == null || !mrz.matches("D1NLD[0-9]{11}[A-Z0-9<]{13}[0-9]")) throw new IllegalArgumentException("MRZ ongeldig.");
        int sum = 0;
        for (int i = 0; i < 29; i++) {
            char c = mrz.charAt(i);
            sum += (c == '<' ? 0 : Character.isDigit(c) ? c - '0' : c - 'A' + 10) * new int[]{7, 3, 1}[i % 3];
        }
        if (sum % 10 != mrz.charAt(29) - '0') throw new IllegalArgumentException("MRZ-controlecijfer klopt niet.");
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** Runs GET CHALLENGE and MUTUAL AUTHENTICATE with keys from the MRZ and returns the secure-messaging session. */
    static Bap establish(Transceiver card, String mrz, SecureRandom random) throws IOException {
        validateMrz(mrz);
        byte[] seed = Arrays.copyOf(sha1(mrz.substring(1, 29).getBytes(StandardCharsets.US_ASCII)), 16);
        byte[] kEnc = derive(seed, 1), kMac = derive(seed, 2);
        byte[] rndIcc = data(card.transceive(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08}), 8);
        byte[] rndIfd = new byte[8], kIfd = new byte[16];
        random.nextBytes(rndIfd); random.nextBytes(kIfd);
        byte[] eIfd = crypt(Cipher.ENCRYPT_MODE, kEnc, join(rndIfd, rndIcc, kIfd));
        byte[] answer = data(card.transceive(join(new byte[]{0x00, (byte) 0x82, 0x00, 0x00, 0x28}, eIfd, mac(kMac, pad(eIfd)), new byte[]{0x28})), 40);
        if (!MessageDigest.isEqual(mac(kMac, pad(Arrays.copyOf(answer, 32))), Arrays.copyOfRange(answer, 32, 40))) throw new IOException("BAP-MAC ongeldig.");
        byte[] r = crypt(Cipher.DECRYPT_MODE, kEnc, Arrays.copyOf(answer, 32));
        if (!MessageDigest.isEqual(Arrays.copyOf(r, 8), rndIcc) || !MessageDigest.isEqual(Arrays.copyOfRange(r, 8, 16), rndIfd)) throw new IOException("BAP-antwoord ongeldig.");
        byte[] kSeed = new byte[16];
        for (int i = 0; i < 16; i++) kSeed[i] = (byte) (kIfd[i] ^ r[16 + i]);
        long ssc = ByteBuffer.wrap(join(Arrays.copyOfRange(rndIcc, 4, 8), Arrays.copyOfRange(rndIfd, 4, 8))).getLong();
        Bap session = new Bap(card, derive(kSeed, 1), derive(kSeed, 2), ssc);
        for (byte[] secret : new byte[][]{seed, kEnc, kMac, kIfd, kSeed, r}) Arrays.fill(secret, (byte) 0);
        return session;
    }

    byte[] readCom() throws IOException { return readFile(0x1E); }

    /** Reads a whole file by short file id: its TLV header first, then the rest by offset, at most EdlVerifier.MAX_FILE bytes. */
    byte[] readFile(int shortFileId) throws IOException {
        byte[] head = command(0xB0, 0x80 | shortFileId, 0, null, 4);
        if (head.length < 2) throw new IOException("Bestand te kort.");
        int lengthBytes = (head[1] & 255) < 128 ? 0 : head[1] & 127;
        if (lengthBytes > 2 || head.length < 2 + lengthBytes) throw new IOException("Lengte ongeldig.");
        int length = lengthBytes == 0 ? head[1] & 255 : 0;
        for (int i = 0; i < lengthBytes; i++) length = (length << 8) | (head[2 + i] & 255);
        int total = 2 + lengthBytes + length;
        if (total > EdlVerifier.MAX_FILE) throw new IOException("Bestand te groot.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head, 0, Math.min(head.length, total));
        while (out.size() < total) {
            byte[] chunk = command(0xB0, out.size() >> 8, out.size() & 255, null, Math.min(CHUNK, total - out.size()));
            if (chunk.length == 0) throw new IOException("Bestand onvolledig.");
            out.write(chunk, 0, Math.min(chunk.length, total - out.size()));
        }
        return out.toByteArray();
    }

    /** INTERNAL AUTHENTICATE with the 8-byte challenge; returns the chip's Active Authentication answer. */
    byte[] internalAuthenticate(byte[] challenge) throws IOException { return command(0x88, 0, 0, challenge, 256); }

    void destroy() { Arrays.fill(encKey, (byte) 0); Arrays.fill(macKey, (byte) 0); ssc = 0; }

    /** One secure-messaging exchange: DO87 data, DO97 Le and DO8E MAC out; DO87, DO99 and DO8E back. */
    private byte[] command(int ins, int p1, int p2, byte[] data, int le) throws IOException {
        byte[] header = {0x0C, (byte) ins, (byte) p1, (byte) p2};
        byte[] do87 = data == null ? new byte[0] : tlv(0x87, join(new byte[]{1}, crypt(Cipher.ENCRYPT_MODE, encKey, pad(data))));
        byte[] do97 = {(byte) 0x97, 1, (byte) le};
        ssc++;
        byte[] do8e = tlv(0x8E, mac(macKey, pad(join(counter(), pad(header), do87, do97))));
        byte[] body = join(do87, do97, do8e);
        byte[] response = card.transceive(join(header, new byte[]{(byte) body.length}, body, new byte[]{0}));
        byte[] fields = data(response, -1);
        ssc++;
        byte[] encrypted = null, status = null, mac = null;
        int offset = 0, macStart = -1;
        try { while (offset < fields.length) {
            int tag = fields[offset] & 255, start = offset, length = fields[offset + 1] & 255, at = offset + 2;
            if (length > 127) { int n = length & 127; length = 0; for (int i = 0; i < n; i++) length = (length << 8) | (fields[at++] & 255); }
            if (at + length > fields.length) throw new IOException("SM-antwoord ongeldig.");
            byte[] value = Arrays.copyOfRange(fields, at, at + length);
            if (tag == 0x87) encrypted = value; else if (tag == 0x99) status = value; else if (tag == 0x8E) { mac = value; macStart = start; }
            offset = at + length;
        } } catch (IndexOutOfBoundsException cut) { throw new IOException("SM-antwoord ongeldig."); }
        if (mac == null || status == null) throw new IOException("SM-antwoord onvolledig.");
        if (!MessageDigest.isEqual(mac(macKey, pad(join(counter(), Arrays.copyOf(fields, macStart)))), mac)) throw new IOException("SM-MAC ongeldig.");
        if (status.length != 2 || status[0] != (byte) 0x90 || status[1] != 0) throw new IOException("Kaart weigert opdracht.");
        if (encrypted == null) return new byte[0];
        if (encrypted.length < 9 || encrypted[0] != 1) throw new IOException("SM-gegevens ongeldig.");
        return unpad(crypt(Cipher.DECRYPT_MODE, encKey, Arrays.copyOfRange(encrypted, 1, encrypted.length)));
    }

    private byte[] counter() { return ByteBuffer.allocate(8).putLong(ssc).array(); }

    /** Returns the answer data without status word 90 00; length -1 accepts any length. */
    private static byte[] data(byte[] response, int length) throws IOException {
        if (response == null || response.length < 2 || response[response.length - 2] != (byte) 0x90 || response[response.length - 1] != 0) {
            throw new IOException("Kaart weigert opdracht.");
        }
        if (length >= 0 && response.length != length + 2) throw new IOException("Antwoordlengte ongeldig.");
        return Arrays.copyOf(response, response.length - 2);
    }

    private static byte[] tlv(int tag, byte[] value) {
        byte[] length = value.length < 128 ? new byte[]{(byte) value.length}
                : value.length < 256 ? new byte[]{(byte) 0x81, (byte) value.length} : new byte[]{(byte) 0x82, (byte) (value.length >> 8), (byte) value.length};
        return join(new byte[]{(byte) tag}, length, value);
    }

    /** ISO 9797-1 padding method 2. */
    private static byte[] pad(byte[] data) {
        byte[] out = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        out[data.length] = (byte) 0x80;
        return out;
    }

    private static byte[] unpad(byte[] data) throws IOException {
        int end = data.length - 1;
        while (end >= 0 && data[end] == 0) end--;
        if (end < 0 || data[end] != (byte) 0x80) throw new IOException("Opvulling ongeldig.");
        return Arrays.copyOf(data, end);
    }

    /** A parity-adjusted two-key 3DES key: the first 16 bytes of SHA-1(seed || counter). */
    private static byte[] derive(byte[] seed, int counter) throws IOException {
        byte[] key = Arrays.copyOf(sha1(join(seed, new byte[]{0, 0, 0, (byte) counter})), 16);
        for (int i = 0; i < key.length; i++) key[i] = (byte) ((key[i] & 0xFE) | (Integer.bitCount(key[i] & 0xFE) % 2 == 0 ? 1 : 0));
        return key;
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(join(key, Arrays.copyOf(key, 8)), "DESede"), new IvParameterSpec(new byte[8]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) { throw new IOException(e); }
    }

    /** ISO 9797-1 MAC algorithm 3 over already padded data: single-DES CBC with K1, then decrypt K2 and encrypt K1. */
    private static byte[] mac(byte[] key, byte[] padded) throws IOException {
        try {
            Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
            byte[] last = Arrays.copyOfRange(des.doFinal(padded), padded.length - 8, padded.length);
            Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
            ecb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 8, 8, "DES"));
            last = ecb.doFinal(last);
            ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
            return ecb.doFinal(last);
        } catch (GeneralSecurityException e) { throw new IOException(e); }
    }

    private static byte[] sha1(byte[] data) throws IOException {
        try { return MessageDigest.getInstance("SHA-1").digest(data); } catch (GeneralSecurityException e) { throw new IOException(e); }
    }
}
