/*
 * Encrypts and decrypts strings with a block cipher over little-endian 32-bit words and a
 * four-word key, carrying ciphertext as trimmed Base64 through Base64Kit. Encryption appends the
 * plaintext byte length as an extra word before mixing, and decryption reads that word back to cut
 * off the zero padding, so the two only work as a pair. Strings become bytes with the platform
 * default charset, so both sides must share it.
 */
package com.pribevan.mars.core.common.utils;

public class Xxtea {
    /**
     * Added to sum once per encoding round; decoding starts from q times this value and subtracts
     * it back to zero.
     */
    private static int DELTA = -1640531527;

    private static int mix(int sum, int y, int z, int p, int e, int[] k) {
        // k[p & 3 ^ e] only ever reads key words 0 to 3, since both p & 3 and e stay in 0..3; key
        // words past the fourth are never used.
        return (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
    }

    /* 加密字符串*/
    public static String encrypt(String data, String key) {
        return Base64Kit.Trimmed_Encode(encryptBytes(data.getBytes(),key.getBytes()));
    }

    /* 解密字符串*/
    public static String decrypt(String data, String key) {
        try {
            // Any exception, such as new String failing on the null that toByteArray returns for
            // an impossible length, makes decrypt return "".
            return new String(decryptBytes(Base64Kit.Trimmed_Decode(data),key.getBytes()));
        }catch (Exception e){
        }
        return "";
    }

    private static byte[] encryptBytes(byte[] data, byte[] key) {
        // Empty input skips the cipher and comes back empty.
        if (data.length == 0) {
            return data;
        }
        // The length word makes even one data byte two words, so every non-empty input gets mixed.
        return toByteArray(encodeWords(toIntArray(data, true), toIntArray(key, false)), false);
    }

    private static byte[] decryptBytes(byte[] data, byte[] key) {
        if (data.length == 0) {
            return data;
        }
        // Ciphertext is split without a length word; the last decoded word is the plaintext length
        // that toByteArray then strips.
        return toByteArray(decodeWords(toIntArray(data, false), toIntArray(key, false)), true);
    }

    private static int[] encodeWords(int[] v, int[] k) {
        int n = v.length - 1;
        // A single word is returned unmixed; encryptBytes never gets here thanks to the length
        // word, but decryptBytes does for ciphertext of four bytes or fewer.
        if (n < 1) {
            return v;
        }

        // Short keys are zero-padded to four words, e.g. a 5-byte key gives two words followed by
        // two zero words.
        if (k.length < 4) {
            int[] keys = new int[4];
            System.arraycopy(k, 0, keys, 0, k.length);
            k = keys;
        }

        int z = v[n];
        int y = v[0];
        int sum = 0;
        // Rounds shrink as data grows: 8 data bytes plus the length word give n = 2 and q = 6 + 52
        // / 3 = 23; more than 52 words give 6.
        int q = 6 + 52 / (n + 1);
        while ((q--) > 0) {
            sum += DELTA;
            int e = (sum >>> 2) & 3;
            int p;
            for (p = 0; p < n; p++) {
                y = v[p + 1];
                // Each word is updated in place and becomes the z for the next one, so the chain
                // runs forward; after the loop p equals n for the wrap-around step.
                z = v[p] += mix(sum, y, z, p, e, k);
            }
            y = v[0];
            z = v[n] += mix(sum, y, z, p, e, k);
        }
        return v;
    }

    private static int[] decodeWords(int[] v, int[] k) {
        int n = v.length - 1;
        if (n < 1) {
            return v;
        }

        if (k.length < 4) {
            int[] keys = new int[4];
            System.arraycopy(k, 0, keys, 0, k.length);
            k = keys;
        }

        int p;
        int q;
        int y = v[0];
        int z = v[n];
        q = 6 + 52 / (n + 1);
        // Runs the rounds backward: sum starts where encoding ended and reaches zero after exactly
        // q steps because DELTA is odd, with int overflow wrapping alike in both directions.
        for (int sum = q * DELTA; sum != 0; sum -= DELTA) {
            int e = (sum >>> 2) & 3;
            // Words are subtracted from the last down to the first, undoing encodeWords in
            // reverse; p ends at 0 for the wrap-around step on v[0].
            for (p = n; p > 0; p--) {
                z = v[p - 1];
                y = v[p] -= mix(sum, y, z, p, e, k);
            }
            z = v[n];
            y = v[0] -= mix(sum, y, z, p, e, k);
        }
        return v;
    }

    private static int[] toIntArray(byte[] data, boolean includeLength) {
        int len = data.length >>> 2;
        // Rounds the word count up: 5 bytes give 2 words, and 8 bytes also give 2.
        len = ((data.length & 3) == 0 ? len : (len + 1));
        int[] v;
        if (includeLength) {
            v = new int[len + 1];
            // The true byte length sits in the extra last word, e.g. bytes {1,2,3,4,5} become
            // {0x04030201, 0x00000005, 5}.
            v[len] = data.length;
        } else {
            v = new int[len];
        }
        len = data.length;
        for (int i = 0; i < len; ++i) {
            // Byte i goes into word i/4 at bit 8*(i%4); the 0xFF mask keeps a negative byte from
            // sign-extending over the other bytes of the word.
            v[i >>> 2] |= (0x000000FF & data[i]) << ((i & 3) << 3);
        }
        return v;
    }

    private static byte[] toByteArray(int[] v, boolean includeLength) {
        int n = v.length << 2;
        if (includeLength) {
            int m = v[v.length - 1];
            // A stored length beyond the bytes the words can hold is rejected with null, which
            // decrypt turns into ""; a smaller length trims the zero padding.
            if (m > n) {
                return null;
            }
            n = m;
        }
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; ++i) {
            bytes[i] = (byte) ((v[i >>> 2] >>> ((i & 3) << 3)) & 0xFF);
        }
        return bytes;
    }
}
