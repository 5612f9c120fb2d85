/*
 * Finds a Dutch licence line in OCR text by sliding a 30-character window, repairing a few
 * letter-for-digit confusions, and keeping candidates for which Bap.validateMrz throws no
 * IllegalArgumentException. parse returns a single distinct match; when several differ it returns
 * no match and flags the result ambiguous. Consensus then asks for the same match on consecutive
 * reads.
 */
package nl.fenvalor.nfc;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Conservative recovery of one printed driving-licence MRZ line. It never invents check digits. */
public final class MrzOcr {
    public static final class Result {
        public final String mrz;
        public final boolean corrected, ambiguous;
        Result(String mrz, boolean corrected, boolean ambiguous) {
            this.mrz = mrz; this.corrected = corrected; this.ambiguous = ambiguous;
        }
    }

    public static Result parse(String raw) {
        // Null input or text over 20000 characters yields an empty, non-ambiguous result.
        if (raw == null || raw.length() > 20000) return new Result(null, false, false);
        // Removing whitespace, no-break spaces included, lets a line split across OCR rows still
        // form one 30-character run.
        String text = raw.toUpperCase(Locale.ROOT).replaceAll("[\\s\\u00A0]", "");
        Map<String, Boolean> accepted = new LinkedHashMap<>();
        for (int i = 0; i + 30 <= text.length(); i++) {
            String candidate = text.substring(i, i + 30);
            if (!candidate.matches("D[1IL]NLD.*")) continue;
            char[] chars = candidate.toCharArray();
            int changes = 0;
            if (chars[1] != '1') { chars[1] = '1'; changes++; }
            // Repair covers positions 5 to 15 only; for example a window starting DINLD with one O
            // at position 7 makes two changes and is still tried.
            for (int j = 5; j <= 15; j++) {
                char original = chars[j];
                switch (original) {
                    case 'O': chars[j] = '0'; break;
                    case 'I':
                    case 'L': chars[j] = '1'; break;
                    case 'B': chars[j] = '8'; break;
                    case 'S': chars[j] = '5'; break;
                    case 'Z': chars[j] = '2'; break;
                    default: break;
                }
                if (original != chars[j]) changes++;
            }
            if (changes > 2) continue;
            String checked = new String(chars);
            // Distinct strings are map keys, so one line found at several offsets counts once.
            try { Bap.validateMrz(checked); accepted.put(checked, changes > 0); } catch (IllegalArgumentException ignored) {}
        }
        if (accepted.size() == 1) {
            Map.Entry<String, Boolean> only = accepted.entrySet().iterator().next();
            return new Result(only.getKey(), only.getValue(), false);
        }
        // No matches give ambiguous false; two or more distinct matches give ambiguous true.
        return new Result(null, false, accepted.size() > 1);
    }

    /** Accepts a result once the same MRZ has been read twice in a row. */
    public static final class Consensus {
        private String previous; private int count;
        public boolean accept(Result result) {
            if (result.mrz == null) { reset(); return false; }
            // Sequence A, A returns true on the second call; A, B, A returns false each time; a
            // null mrz resets the count.
            if (result.mrz.equals(previous)) count++; else { previous = result.mrz; count = 1; }
            return count >= 2;
        }
        public void reset() { previous = null; count = 0; }
    }
}
