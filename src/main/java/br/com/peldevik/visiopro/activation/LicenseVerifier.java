/*
 * Normalizes license codes to 16 characters, formats them as four hyphenated groups, and hashes
 * the normalized text with SHA-256.
 */
package br.com.peldevik.visiopro.activation;

import java.security.MessageDigest;
import java.util.Locale;

final class LicenseVerifier {
    static String clean(String value) { return (value == null ? "" : value).toUpperCase(Locale.US).replaceAll("[\\s-]", "").replace('O', '0').replace('I', '1').replace('L', '1'); }
    /**
     * The alphabet omits I, L, O and U; U is not remapped, so a code containing it fails with
     * INVALID_LICENSE.
     */
    static String format(String value) { final String code = clean(value); if (!code.matches("[0123456789ABCDEFGHJKMNPQRSTVWXYZ]{16}")) throw new IllegalArgumentException("INVALID_LICENSE"); return code.substring(0,4) + "-" + code.substring(4,8) + "-" + code.substring(8,12) + "-" + code.substring(12,16); }
    static String digest(String value) throws Exception {
        final byte[] data = MessageDigest.getInstance("SHA-256").digest(clean(value).getBytes("UTF-8"));
        final StringBuilder out = new StringBuilder();
        // Masking with 255 prints each signed byte as two lowercase hex digits, 64 in all.
        for (byte item : data) out.append(String.format(Locale.US, "%02x", item & 255));
        return out.toString();
    }
}
