package be.re.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
   Output stream that doesn't pass on close to the stream it is wrapping.
 */

public
class DontCloseOutputStream extends FilterOutputStream
{
   public
   DontCloseOutputStream(OutputStream out)
   {
      super(out);
   }


   /**
    * Does nothing, so the wrapped stream is neither flushed nor closed here, unlike
    * FilterOutputStream.close.
    */
   public void
   close()
      throws IOException
   {
   }
}
