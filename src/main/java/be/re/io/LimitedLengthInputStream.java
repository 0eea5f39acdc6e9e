/*
 * Passes at most length bytes of the wrapped stream through, counting them down in remaining with
 * every read and skip. Once remaining reaches zero, reads return -1, and the bytes after the limit
 * stay unread in the wrapped stream.
 */
package be.re.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Returns end of stream after length bytes of the wrapped stream.
 */
public class LimitedLengthInputStream extends FilterInputStream
 {
  private long                                     remaining;

  public LimitedLengthInputStream(InputStream in, long length)
   {

    super(in);
    remaining = length;
   }

  public int available() throws IOException
   {

    // The int cast cannot overflow, because the minimum is never above in.available().
    return (int) Math.min(in.available(), remaining);
   }

  public boolean markSupported()
   {

    // A reset could not restore remaining, so marking is refused.
    return false;
   }

  public int read() throws IOException
   {
    byte[]                                         b = new byte[1];

    return read(b, 0, 1) == -1 ? -1 : (0xff & b[0]);
   }

  public int read(byte[] b, int off, int len) throws IOException
   {
    int                                            result;

    if(remaining <= 0)
     return -1;
    // Example: with remaining 3, a request for 10 bytes reads at most 3, and the next read returns
    // -1. A result of -1 leaves remaining as it is.
    result = in.read(b, off, (int) Math.min(len, remaining));
    if(result > 0)
     remaining -= result;
    return result;
   }

  public long skip(long n) throws IOException
   {
    long                                           result;

    result = in.skip(Math.min(n, remaining));
    remaining -= result;
    return result;
   }
 }
