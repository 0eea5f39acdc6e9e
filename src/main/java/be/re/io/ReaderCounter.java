/*
 * Wraps a reader and keeps a running total of the characters it hands back; the end-of-stream
 * value -1 is never counted. Skipped characters are not counted, because skip is passed straight
 * to the wrapped reader.
 */
package be.re.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Filter reader that counts the number of characters read.
 */
public class ReaderCounter extends FilterReader
 {
  private long                                     count        = 0;

  public ReaderCounter(Reader in)
   {

    super(in);
   }

  public long getCount()
   {

    return count;
   }

  public int read() throws IOException
   {
    int                                            value;

    value = in.read();
    if(value != -1)
     count++;
    return value;
   }

  public int read(char[] buf, int off, int len) throws IOException
   {
    int                                            result;

    result = in.read(buf, off, len);
    if(result != -1)
     count += result;
    return result;
   }
 }
