/*
 * Checks the SDK's Xxtea against a fixed ciphertext and by round trips. It also checks that
 * TokenCodec's decode gives an empty string for a wrong key, an altered first field, or text that
 * is not base64.
 */
package com.pribevan.mars.core.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The body cipher of the wire format and the token codec of the local stores. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    @Test
    public void xxteaMatchesTheReferenceAndRoundTrips() {
        String plain = "Hello World! 你好，中国！";
        // A known answer: this text and key must give exactly this base64 string.
        assertEquals("QncB1C0rHQoZ1eRiPM4dsZtRi9pNrp7sqvX76cFXvrrIHXL6", Xxtea.encrypt(plain, "1234567890"));
        String json = "{\"cmd\":11,\"session\":\"device-1\"}";
        assertEquals(json, Xxtea.decrypt(Xxtea.encrypt(json, "mars-standin-key"), "mars-standin-key"));
        // A wrong key must not give the plain text back.
        assertNotEquals(json, Xxtea.decrypt(Xxtea.encrypt(json, "mars-standin-key"), "another-key"));
    }

    @Test
    public void tokenCodecRoundTripsAndRefusesAnotherKeyOrAChangedSum() {
        String stored = TokenCodec.encode("pass word 123", "player-7");
        assertEquals("pass word 123", TokenCodec.decode(stored, "player-7"));
        assertEquals("", TokenCodec.decode(stored, "player-8"));

        // The stored token decodes to five comma-separated fields; raising the first one by 1 and
        // re-encoding must make decode refuse it.
        String[] parts = new String(Base64Kit.Trimmed_Decode(stored)).split(",");
        int head = Integer.parseInt(parts[0]) + 1;
        String changed = Base64Kit.Trimmed_Encode((head + "," + parts[1] + "," + parts[2] + "," + parts[3] + "," + parts[4]).getBytes());
        assertEquals("", TokenCodec.decode(changed, "player-7"));
        assertEquals("", TokenCodec.decode("not base64 !", "player-7"));
    }
}
