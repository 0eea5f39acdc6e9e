package be.re.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
   Input stream that doesn't pass on close to the stream it is wrapping.
 */

public
class DontCloseInputStream extends FilterInputStream
{
   public
   DontCloseInputStream(InputStream in)
   {
      super(in);
   }


   /**
    * Does nothing, so the wrapped stream stays open for whoever owns it.
    */
   public void
   close()
      throws IOException
   {
   }
}
