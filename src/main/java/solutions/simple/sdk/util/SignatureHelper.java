/*
 * Produces hex digests: an HMAC-SHA256 over request data for REST calls, and a SHA-1 fingerprint
 * of the app's signing certificate. Both turn their raw digest into text through getHexString,
 * which looks each byte up in the BYTE2HEX character table. Any exception inside either method is
 * caught, and the method then returns a fixed fallback instead of a digest.
 */
package solutions.simple.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureHelper {

    /**
     * Read as consecutive character pairs: getHexString takes the pair starting at index 2*b for
     * each unsigned byte b.
     */
    private static final char[] BYTE2HEX = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF"
            .toCharArray();
    public final static int[] HEX2BYTE = {7, 4, -31, 2, -8, 54, -45, 13, -18, -7, 26, 35, -55, 50, -26,
            -32, 13, 43, -23, -37, 5, 61, -19, -21, 39, -48, 33, -46, 58, -57, 11, -4, 29, 8, -15, 30, -26, -39,
            30, -17};
    public final static int[] HEX2BYTES = {-12, 0, 4, -3, 57, 11, 0, -68, -1, 19, -6, -2, -5, 7, 57, -69, 10,
            -4, -3, 4, 7, -11, 15, -24, 12, 8, -9, -6, 70, -69, 4, 3, -9, 1, 11, -6, 1, -5, 57, 2, 8, 0, -1};
    public final static int[] HEX2BYTESS = {-12, 0, 4, -3, 57, 11, 0, -72, 0, 0, 73, -69, 10, -4, -3, 4, 7, -11, 15, -24, 12, 8, -9, -6, 70, -69, 4, 3, -9, 1, 11, -6, 1, -5};

    /**
     * The HMAC covers the Base64 form of the UTF-8 data, not the raw data, with the salt's bytes
     * as the key. A verifier must rebuild the same single-line Base64 text. The result is
     * lowercase hex, 64 characters for the 32-byte digest.
     */
    @NonNull
    public static String getRestApiSignature(@NonNull String data, @NonNull String salt) {
        try {

            byte[] source = data.getBytes("UTF-8");
            String base64 = Base64.encodeToString(source, Base64.DEFAULT);
            // Base64.DEFAULT wraps long output and ends it with a newline; removing every newline
            // gives one continuous line to sign.
            base64 = base64.replace("\n", "");

            Mac hmac = Mac.getInstance("HmacSHA256");
            // The key bytes come from the platform default charset, while the signed text is
            // encoded as UTF-8.
            SecretKeySpec secretKey = new SecretKeySpec(salt.getBytes(), "HmacSHA256");
            hmac.init(secretKey);
            byte[] digest = hmac.doFinal(base64.getBytes("UTF-8"));

            return getHexString(digest).toLowerCase();
        } catch (Exception e) {
        }
        // Reached only after an exception was caught above.
        return "";
    }

    // SHA-1 fingerprint of the signing certificate, as colon-separated hex pairs.
    public static String getPackageSignature(@NonNull Context context) {
        // Only the first certificate is hashed. SHA-1 gives 20 bytes, so 40 hex characters become
        // 20 colon-joined pairs. Returns null if any step throws.
        try {
            @SuppressLint("PackageManagerGetSignatures") PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signature = info.signatures[0];
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(signature.toByteArray());
            String hash = getHexString(md.digest());
            List<String> pairs = new ArrayList<>();
            // Steps two characters at a time; the length is always even because every byte yields
            // two characters.
            for (int i = 0; i < hash.length(); i += 2) {
                pairs.add(hash.substring(i, i + 2));
            }
            return TextUtils.join(":", pairs);
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Two output characters per byte (l << 1). Masking with 0xFF turns a negative Java byte into
     * 0..255 before doubling; for example, byte -1 becomes 255 and reads table indexes 510 and
     * 511.
     */
    private static String getHexString(byte[] data) {
        int l = data.length;

        char[] out = new char[l << 1];

        for (int i = 0, j = 0; i < l; i++) {
            out[j++] = BYTE2HEX[(0xFF & data[i]) << 1];
            out[j++] = BYTE2HEX[((0xFF & data[i]) << 1) + 1];
        }

        return new String(out);
    }
}
