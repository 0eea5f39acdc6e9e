package be.re.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Replaces every line end (CR, LF or CRLF) written through it by the platform
 * line separator.
 */
public class ReplaceLineEndOutputStream extends FilterOutputStream
 {
  private boolean                                  afterCr   = false;
  private byte[]                                   separator =
   System.getProperty("line.separator").getBytes();

  public ReplaceLineEndOutputStream(OutputStream out)
   {

    super(out);
   }

  public void write(int b) throws IOException
   {
    if(b == '\r' ||
     (b == '\n' && !afterCr))
     out.write(separator);
    else
     if(b != '\n')
      out.write(b);
    afterCr = b == '\r';
   }
 }
