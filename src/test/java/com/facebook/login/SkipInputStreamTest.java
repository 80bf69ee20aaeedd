/*
 * Checks that SkipInputStream keeps moving forward when the wrapped stream's skip returns 0.
 * skip(3) consumes three of the four bytes, read then returns the last byte, 4, and skip(5) at the
 * end of the stream returns 0.
 */
package com.facebook.login;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import org.junit.Test;

public class SkipInputStreamTest {

    @Test
    public void skipReadsOnWhenTheStreamSkipsNothing() throws Exception {
        // a stream whose own skip never moves forward
        FilterInputStream lazy = new FilterInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4})) {
            @Override
            public long skip(long n) {
                return 0;
            }
        };
        SkipInputStream in = new SkipInputStream(lazy);
        assertEquals(3, in.skip(3));
        assertEquals(4, in.read());
        assertEquals(0, in.skip(5));
    }
}
