package com.solsatra.android.GloftRF14;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;

public class XxteaCipherTest {

    @Test
    public void encryptsWholeWordsPlusTheLengthWord() {
        byte[] key = XxteaCipher.hexToBytes("000102030405060708090a0b0c0d0e0f");
        byte[] plain = {1, 2, 3, 4, 5};
        byte[] sealed = XxteaCipher.xxteaCrypt(plain, key);
        assertEquals(12, sealed.length);
        assertFalse(Arrays.equals(Arrays.copyOf(plain, 12), sealed));
        // the same input and key give the same output; another key another one
        assertArrayEquals(sealed, XxteaCipher.xxteaCrypt(plain, key));
        assertFalse(Arrays.equals(sealed, XxteaCipher.xxteaCrypt(plain, new byte[16])));
        assertEquals(0, XxteaCipher.xxteaCrypt(new byte[0], key).length);
    }

    @Test
    public void hexToBytesReadsPairsAndRefusesBadHex() {
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, XxteaCipher.hexToBytes("0aFF1"));
        assertNull(XxteaCipher.hexToBytes("zz"));
        assertNull(XxteaCipher.hexToBytes(null));
    }
}
