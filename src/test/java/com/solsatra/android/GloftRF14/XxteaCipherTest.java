/*
 * Checks the XXTEA helpers: encrypting a short byte array under a fixed 16-byte key against a
 * result computed separately, and parsing hex.
 */
package com.solsatra.android.GloftRF14;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class XxteaCipherTest {

    @Test
    public void encryptsWholeWordsPlusTheLengthWord() {
        byte[] key = XxteaCipher.hexToBytes("000102030405060708090a0b0c0d0e0f");
        // the words 0x04030201, 5 and the length 5, in 52 / 3 + 6 = 23 rounds, worked out apart
        byte[] sealed = XxteaCipher.xxteaCrypt(new byte[] {1, 2, 3, 4, 5}, key);
        assertArrayEquals(new byte[] {(byte) 0x81, (byte) 0xaa, (byte) 0xf6, (byte) 0x82, (byte) 0xb5, (byte) 0x9c,
                (byte) 0xd0, 0x0d, 0x3f, (byte) 0xa2, (byte) 0xf2, 0x6e}, sealed);
        // An empty input gives an empty result, not a lone length word.
        assertEquals(0, XxteaCipher.xxteaCrypt(new byte[0], key).length);
    }

    @Test
    public void hexToBytesReadsPairsAndRefusesBadHex() {
        // Mixed case is read, and the odd trailing digit of "0aFF1" is dropped, so five digits
        // give two bytes.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, XxteaCipher.hexToBytes("0aFF1"));
        // Non-hex digits and null both give null rather than an exception.
        assertNull(XxteaCipher.hexToBytes("zz"));
        assertNull(XxteaCipher.hexToBytes(null));
    }
}
