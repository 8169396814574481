// Stand-in for the Mars backend: its body cipher. XXTEA (the SDK's core/common/utils/Xxtea) over UTF-8,
// carried as base64url without padding (the SDK's Base64Kit.Trimmed_Encode / Trimmed_Decode).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encrypt packs the UTF-8 bytes little-endian into ints plus a final length int, and enciphers
 * them with the key's UTF-8 bytes zero-padded to at least four ints. Decrypt also accepts standard
 * base64 characters, and gives null when the data is not whole ints, is under two ints, or holds a
 * length that does not fit.
 */
final class Crypto {
    private static final int DELTA = 0x9E3779B9;

    private Crypto() {
    }

    static String encrypt(String text, String key) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        if (data.length == 0) {
            return "";
        }
        int[] v = encode(toInts(data, true), keyInts(key));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(toBytes(v, false));
    }

    /** Returns null when the text is not base64url or not enciphered with this key. */
    static String decrypt(String text, String key) {
        byte[] data;
        try {
            data = Base64.getUrlDecoder().decode(text.trim().replace('+', '-').replace('/', '_').replace("=", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (data.length == 0) {
            return "";
        }
        if ((data.length & 3) != 0 || data.length < 8) {
            return null;
        }
        byte[] out = toBytes(decode(toInts(data, false), keyInts(key)), true);
        return out == null ? null : new String(out, StandardCharsets.UTF_8);
    }

    private static int[] keyInts(String key) {
        int[] k = toInts(key.getBytes(StandardCharsets.UTF_8), false);
        if (k.length < 4) {
            int[] four = new int[4];
            System.arraycopy(k, 0, four, 0, k.length);
            k = four;
        }
        return k;
    }

    private static int mx(int sum, int y, int z, int p, int e, int[] k) {
        return ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[p & 3 ^ e] ^ z));
    }

    private static int[] encode(int[] v, int[] k) {
        int n = v.length - 1;
        if (n < 1) {
            return v;
        }
        int z = v[n], y, sum = 0, q = 6 + 52 / (n + 1);
        while (q-- > 0) {
            sum += DELTA;
            int e = (sum >>> 2) & 3, p;
            for (p = 0; p < n; p++) {
                y = v[p + 1];
                z = v[p] += mx(sum, y, z, p, e, k);
            }
            y = v[0];
            z = v[n] += mx(sum, y, z, p, e, k);
        }
        return v;
    }

    private static int[] decode(int[] v, int[] k) {
        int n = v.length - 1;
        if (n < 1) {
            return v;
        }
        int z, y = v[0], q = 6 + 52 / (n + 1);
        for (int sum = q * DELTA; sum != 0; sum -= DELTA) {
            int e = (sum >>> 2) & 3, p;
            for (p = n; p > 0; p--) {
                z = v[p - 1];
                y = v[p] -= mx(sum, y, z, p, e, k);
            }
            z = v[n];
            y = v[0] -= mx(sum, y, z, p, e, k);
        }
        return v;
    }

    private static int[] toInts(byte[] data, boolean withLength) {
        int len = (data.length + 3) >>> 2;
        int[] v = new int[withLength ? len + 1 : len];
        if (withLength) {
            v[len] = data.length;
        }
        for (int i = 0; i < data.length; i++) {
            v[i >>> 2] |= (data[i] & 0xFF) << ((i & 3) << 3);
        }
        return v;
    }

    private static byte[] toBytes(int[] v, boolean withLength) {
        int n = v.length << 2;
        if (withLength) {
            int m = v[v.length - 1];
            n -= 4;
            if (m < n - 3 || m > n) {
                return null;
            }
            n = m;
        }
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = (byte) (v[i >>> 2] >>> ((i & 3) << 3));
        }
        return out;
    }
}
