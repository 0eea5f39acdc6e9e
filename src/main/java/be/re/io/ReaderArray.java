/*
 * Concatenates several readers, reading each to its end before moving on to the next in array
 * order. Each read call returns characters from one reader only.
 */
package be.re.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Constructs a Reader that combines a number of other Readers.
 */
public class ReaderArray extends Reader
 {
  private boolean                                  close;
  /**
   * Index of the reader now being read; it reaches in.length once every reader is exhausted.
   */
  private Reader[]                                 in;
  private int                                      position         = 0;

  public ReaderArray(Reader[] in)
   {

    this(in, true);
   }

  public ReaderArray(Reader[] in, boolean close)
   {

    this.in = in;
    this.close = close;
   }

  public void close() throws IOException
   {
    int                                            i;

    // With the flag off, the caller keeps ownership of the readers and must close them.
    if(close)
     for(i = 0; i < in.length; i++)
      in[i].close();
   }

  public int read() throws IOException
   {
    char[]                                         buf;

    buf = new char[1];
    return read(buf, 0, buf.length) == -1 ? -1 : 0xffff & buf[0];
   }

  public int read(char[] buf) throws IOException
   {

    return read(buf, 0, buf.length);
   }

  public int read(char[] buf, int off, int len) throws IOException
   {
    int                                            result;

    // An empty array, or one whose readers are all used up, gives end of stream at once.
    if(position == in.length)
     return -1;
    if((result = in[position].read(buf, off, len)) == -1)
     {
      // Skips the finished reader and retries on the next one, recursing once per exhausted
      // reader.
      position++;
      return read(buf, off, len);
     }
    else
     return result;
   }

  public boolean ready() throws IOException
   {

    if(position == in.length)
     return false;
    return in[position].ready();
   }
 }
