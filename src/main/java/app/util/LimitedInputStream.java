/*
 * Wraps a stream and counts down remaining on every byte read or skipped; at 0, reads return -1 as
 * at end of stream while the underlying stream stays unread. mark() saves the countdown and
 * reset() restores it, so re-read bytes count again.
 */
package app.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that stops returning data after 1048577 bytes (1 MiB + 1) have been read or skipped.
 */
public final class LimitedInputStream extends FilterInputStream {
  public long markPosition = -1;
  public long remaining = 1048577;

  public LimitedInputStream(InputStream inputStream) {
    super(inputStream);
  }

  @Override
  public final int available() throws IOException {
    return (int) Math.min(in.available(), remaining);
  }

  @Override
  public final synchronized void mark(int i) {
    in.mark(i);
    // Stores the countdown, not a byte offset.
    markPosition = remaining;
  }

  @Override
  public final int read() throws IOException {
    if (remaining == 0) {
      return -1;
    } else {
      int result = in.read();
      if (result != -1) {
        // End of stream consumes no budget.
        --remaining;
      }
      return result;
    }
  }

  @Override
  public final synchronized void reset() throws IOException {
    if (!in.markSupported()) {
      throw new IOException("Mark not supported");
    }
    if (markPosition == -1) {
      throw new IOException("Mark not set");
    }

    in.reset();
    remaining = markPosition;
  }

  @Override
  public final long skip(long n) throws IOException {
    long toSkip = Math.min(n, remaining);
    long skipped = in.skip(toSkip);
    remaining -= skipped;
    return skipped;
  }

  @Override
  public final int read(byte b[], int off, int len) throws IOException {
    if (remaining == 0) {
      return -1;
    }

    // Clips the request, e.g. remaining 10 and len 4096 reads at most 10 bytes.
    len = (int) Math.min(len, remaining);
    int result = in.read(b, off, len);
    if (result != -1) {
      remaining -= result;
    }
    return result;
  }
}
