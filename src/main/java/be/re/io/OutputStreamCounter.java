/*
 * Passes bytes through to an optional target stream while totalling how many were written. With no
 * target it only counts, which gives the size of the output without storing it.
 */
package be.re.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the number of bytes that are written to the stream iff no exceptions
 * occur on the call itself.
 */
public class OutputStreamCounter extends OutputStream
 {
  private long                                     count            = 0;
  private OutputStream                             out;

  public OutputStreamCounter()
   {

    super();
   }

  public OutputStreamCounter(OutputStream out)
   {

    super();
    // May be null, in which case writes are counted but go nowhere.
    this.out = out;
   }

  public void close() throws IOException
   {

    if(out != null)
     out.close();
   }

  public void flush() throws IOException
   {

    if(out != null)
     out.flush();
   }

  public long getCount()
   {

    return count;
   }

  public void setOutputStream(OutputStream out)
   {

    // Swapping the target leaves the running count as it is.
    this.out = out;
   }

  public void write(int b) throws IOException
   {

    if(out != null)
     out.write(b);
    // Counted after the write, so a call that throws adds nothing to the total.
    count++;
   }

  public void write(byte b[]) throws IOException
   {

    if(out != null)
     out.write(b);
    count += b.length;
   }

  public void write(byte b[], int off, int len) throws IOException
   {

    if(out != null)
     out.write(b, off, len);
    count += len;
   }
 }
