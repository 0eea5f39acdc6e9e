/*
 * Presents an array of streams as one stream, reading each to its end before moving to the next;
 * position is the index of the stream now being read.
 */
package be.re.io;

import java.io.IOException;
import java.io.InputStream;

/**
   Reads the given streams one after the other.
*/

public
class InputStreamArray extends InputStream
{
   /**
    * When true, close closes every wrapped stream; the one-argument constructor sets it.
    */
   private boolean close;
   private InputStream[] in;
   private int position = 0;
    
    
   public
   InputStreamArray(InputStream[] in)
   {
      this(in, true);
   }
   

   public
   InputStreamArray(InputStream[] in, boolean close)
   {
      this.in = in;
      this.close = close;
   }
   

   public void
   close()
      throws IOException
   {
      if(close)
      {
         for(int i = 0; i < in.length; i++)
         {
            in[i].close();
         }
      }
   }
   

   public int
   read()
      throws IOException
   {
      byte b[] = new byte[1];
      
      return read(b, 0, b.length) == -1 ? -1 : (0xff & b[0]);
   }
   

   public int
   read(byte b[])
      throws IOException
   {
      return read(b, 0, b.length);
   }
   

   public int
   read(byte b[], int off, int len)
      throws IOException
   {
      // Once all streams are used up, every further call reports end of stream; an empty array
      // gives -1 at once.
      if(position == in.length)
      {
         return -1;
      }

      int result = in[position].read(b, off, len);
   
      if(result != -1)
      {
         return result;
      }
   
      // Advances and retries, so the caller sees -1 only after the last stream ends; each empty
      // stream adds one level of recursion.
      position++;
      return read(b, off, len);
   }
}
