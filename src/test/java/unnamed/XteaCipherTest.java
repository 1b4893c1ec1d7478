/*
 * Checks XteaCipher on the bytes 0 to 18. Enciphering in place must report all 19 bytes, give a
 * fixed first block, and leave the 3 bytes past the two whole 8-byte blocks as they are.
 * Deciphering must then restore the input.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XteaCipherTest {
    @Test
    public void enciphersWholeBlocksAndDeciphersThemBack() {
        byte[] plain = new byte[19];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) i;
        }
        byte[] data = plain.clone();
        assertEquals(19, new XteaCipher(true).transform(data, 0, 19, data, 0));
        assertEquals("73e121ba89af6b36", hex(data, 0, 8));
        assertEquals("trailing bytes of an incomplete block stay as they are", hex(plain, 16, 3), hex(data, 16, 3));
        // This deciphers the same 19 bytes in place, so the unchanged tail must also survive this
        // pass.
        new XteaCipher(false).transform(data, 0, 19, data, 0);
        assertArrayEquals(plain, data);
    }

    static String hex(byte[] data, int offset, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            s.append(String.format("%02x", data[i] & 0xFF));
        }
        return s.toString();
    }
}
