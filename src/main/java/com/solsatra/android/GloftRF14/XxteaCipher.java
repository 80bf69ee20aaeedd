/*
 * Encrypts bytes with XXTEA and parses hex strings. xxteaCrypt packs the data little-endian into
 * 32-bit words plus a trailing word holding the byte length, packs the key without that word,
 * mixes all words in place, and unpacks every word, the length word included, back to bytes.
 * hexToBytes stands alone.
 */
package com.solsatra.android.GloftRF14;

public final class XxteaCipher {
    // Hex digit table, never read
    static {
        char[] hexDigits = new char[16];
        hexDigits[0] = '0';
        hexDigits[1] = '1';
        hexDigits[2] = '2';
        hexDigits[3] = '3';
        hexDigits[4] = '4';
        hexDigits[5] = '5';
        hexDigits[6] = '6';
        hexDigits[7] = '7';
        hexDigits[8] = '8';
        hexDigits[9] = '9';
        hexDigits[10] = 'A';
        hexDigits[11] = 'B';
        hexDigits[12] = 'C';
        hexDigits[13] = 'D';
        hexDigits[14] = 'E';
        hexDigits[15] = 'F';
    }

    public static byte[] xxteaCrypt(byte[] data, byte[] key) {
        // Empty input comes back as the same array.
        if(data.length != 0) {
            int[] words = XxteaCipher.bytesToInts(data, true, null);
            int[] keyWords = XxteaCipher.bytesToInts(key, false, null);
            int last = words.length - 1;
            // The length word gives any non-empty input at least two words, so this always holds
            // here.
            if(last > 0) {
                // Short keys are zero-padded to four words; words past the fourth are never read,
                // since indexes are masked with & 3.
                if(keyWords.length < 4) {
                    int[] paddedKey = new int[4];
                    System.arraycopy(keyWords, 0, paddedKey, 0, keyWords.length);
                    keyWords = paddedKey;
                }

                int z = words[last];
                // Example: 5 bytes make 2 words plus the length word, so rounds = 52 / 3 + 6 = 23.
                int rounds = 52 / (last + 1) + 6;
                int sum = 0;
                while(true) {
                    int remaining = rounds - 1;
                    // The test uses the count before decrementing, so the body runs exactly rounds
                    // times.
                    if(rounds <= 0) {
                        break;
                    }

                    // adds the XXTEA delta 0x9E3779B9
                    sum -= 1640531527;
                    int keyShift = sum >>> 2 & 3;
                    int index = 0;
                    while(index < last) {
                        int y = words[index + 1];
                        z = ((z ^ keyWords[(index & 3 ^ keyShift)]) + (y ^ sum) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) + words[index];
                        words[index] = z;
                        ++index;
                    }

                    words[last] = words[last] + ((z ^ keyWords[(index & 3 ^ keyShift)]) + (words[0] ^ sum) ^ (z >>> 5 ^ words[0] << 2) + (words[0] >>> 3 ^ z << 4));
                    z = words[last];
                    rounds = remaining;
                }
            }

            // Four bytes per word: 5 input bytes give 12 output bytes.
            int byteCount = words.length << 2;
            data = new byte[byteCount];
            int byteIndex = 0;
            while(byteIndex < byteCount) {
                data[byteIndex] = ((byte)(words[byteIndex >>> 2] >>> ((byteIndex & 3) << 3)));
                ++byteIndex;
            }
        }

        return data;
    }

    private static int[] bytesToInts(byte[] bytes, boolean appendLength, int[] ints) {
        // Rounds up to whole words: 5 bytes need 2, 8 bytes need 2.
        int wordCount = (bytes.length & 3) == 0 ? bytes.length >>> 2 : (bytes.length >>> 2) + 1;
        if(appendLength) {
            int size = wordCount + 1;
            ints = new int[size];
            ints[size - 1] = bytes.length;
        }
        else {
            ints = new int[wordCount];
        }

        int length = bytes.length;
        int index = 0;
        while(index < length) {
            // Byte i lands in word i / 4 at shift 8 * (i % 4); & 255 stops sign extension from
            // setting the word's high bits.
            ints[index >>> 2] |= (bytes[index] & 255) << ((index & 3) << 3);
            ++index;
        }

        return ints;
    }

    public static byte[] hexToBytes(String hex) {
        byte[] result;
        try {
            // An odd last character is ignored, and any failure, including a null or non-hex
            // string, returns null rather than a partial array.
            result = new byte[hex.length() >> 1];
            int index = 0;
            while(index < result.length) {
                result[index] = (((byte)Integer.parseInt(hex.substring(index << 1, (index << 1) + 2), 16)));
                ++index;
            }
        }
        catch(Exception e) {
            result = null;
        }

        return result;
    }
}
