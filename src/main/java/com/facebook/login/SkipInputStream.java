/*
 * Input stream wrapper whose skip keeps going until the requested count is skipped or the stream
 * ends, so a decoder reading through it is not cut short by a source that skips fewer bytes than
 * asked.
 */
package com.facebook.login;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class SkipInputStream extends FilterInputStream
{
	public SkipInputStream(InputStream is)
    {
        super(is);
    }

    public final long skip(long byteCount)
        throws IOException
    {
        long skipped = 0L;
        do
        {
            if (skipped >= byteCount)
            {
                break;
            }
            // Asks only for the remainder: for skip(100), if the underlying skip returns 60 and
            // then 40, the loop returns 100 after two passes.
            long step = in.skip(byteCount - skipped);
            if (step == 0L)
            {
                // Nothing was skipped: read one byte to make progress or detect the end of the stream.
                if (read() < 0)
                {
                    break;
                }
                step = 1L;
            }
            skipped += step;
        } while (true);
        // Less than byteCount only when the end was reached; a zero or negative byteCount returns
        // 0 at once.
        return skipped;
    }
}
