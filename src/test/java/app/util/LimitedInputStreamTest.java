/*
 * Tests LimitedInputStream over a zero-filled source of 2 << 20 = 2,097,152 bytes. Reads stop
 * after 1,048,577 bytes, and skips count towards that limit. Reset restores the count saved by
 * mark, and reset without a mark throws IOException.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class LimitedInputStreamTest {
    private static LimitedInputStream twoMiB() {
        return new LimitedInputStream(new BufferedInputStream(new ByteArrayInputStream(new byte[2 << 20]), 4096));
    }

    @Test
    public void stopsAfterOneMiBAndOneByte() throws IOException {
        LimitedInputStream in = twoMiB();
        long total = 0;
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf, 0, buf.length)) != -1; ) total += n;
        assertEquals(1048577, total);
        assertEquals(-1, in.read());
        // Once the limit is reached, nothing is reported available, even though 2,097,152 −
        // 1,048,577 = 1,048,575 source bytes remain.
        assertEquals(0, in.available());
    }

    @Test
    public void markResetAndSkipKeepTheCount() throws IOException {
        LimitedInputStream in = twoMiB();
        assertEquals(1000, in.skip(1000));
        in.mark(100);
        assertEquals(50, in.read(new byte[50], 0, 50));
        in.reset();
        long rest = 0;
        for (long n; (n = in.skip(4 << 20)) > 0; ) rest += n;
        // Reset moved the position back to 1000, so the 50 bytes read were undone. That leaves
        // 1,048,577 − 1000 = 1,047,577 bytes to skip before the limit.
        assertEquals(1048577 - 1000, rest);
        assertEquals(-1, in.read());
    }

    @Test(expected = IOException.class)
    public void resetWithoutMarkFails() throws IOException {
        twoMiB().reset();
    }
}
