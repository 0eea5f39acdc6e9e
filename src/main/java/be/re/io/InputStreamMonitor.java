/*
 * Copies every byte read from the wrapped stream to a monitor stream, when one is given, and
 * flushes the monitor once the end of the stream is reached.
 */
package be.re.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
   Inputstream that capture all the bytes that are read.
 */

public
class InputStreamMonitor extends FilterInputStream
{
   private OutputStream monitor;
   
   
   public
   InputStreamMonitor(InputStream in, OutputStream monitor)
   {
      super(in);
      this.monitor = monitor;
   }
    
    
   public int
   read()
      throws IOException
   {
      byte[] b = new byte[1];
   
      // The single-byte read goes through the array read so that it is copied too; the mask maps
      // the signed byte to 0 to 255.
      return read(b, 0, b.length) == -1 ? -1 : (0xff & b[0]);
   }
   

   public int
   read(byte b[], int off, int len)
      throws IOException
   {
      int result = in.read(b, off, len);
   
      if(monitor != null)
      {
         if(result == -1)
         {
            monitor.flush();
         }
         else
         {
            // Only the result bytes actually read are copied, starting at off.
            monitor.write(b, off, result);
         }
      }
   
      return result;
   }
}
