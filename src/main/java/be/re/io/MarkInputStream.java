package be.re.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
   An InputStream that supports mark and reset by buffering the bytes read
   after the mark.
 */

public
class MarkInputStream extends InputStream
{
   /**
    * Holds the values read since the mark, as ints, so a -1 for end of stream is replayed too.
    */
   private int[] buffer = null;
   private InputStream in;
   /**
    * Index of the last value returned from the buffer; -1 means none yet.
    */
   private int position = -1;
   /**
    * Index of the last value filled in the buffer; -1 means empty.
    */
   private int writtenPosition = -1;


   public
   MarkInputStream(InputStream in)
   {
      // Buffered so the single-byte reads made by read() don't each reach the underlying stream.
      this.in = new BufferedInputStream(in);
   }
   

   public int
   available()
      throws IOException
   {
      return in.available() + remaining();
   }
   

   public void
   close()
      throws IOException
   {
      in.close();
   }
   
   
   private void
   deleteBuffer()
   {
      buffer = null;
      position = -1;
      writtenPosition = -1;
   }
   

   public void
   mark(int readLimit)
   {
      if(buffer != null)
      {
         // The values not yet returned again are kept, even past readLimit.
         int[] newBuffer = new int[Math.max(readLimit, writtenPosition - position)];
      
         System.arraycopy(buffer, position + 1, newBuffer, 0, writtenPosition - position);
         writtenPosition -= position + 1;
         buffer = newBuffer;
      }
      else
      {
         // The first mark starts an empty buffer that can hold readLimit values.
         buffer = new int[readLimit];
         writtenPosition = -1;
      }
   
      position = -1;
   }
   
   
   public boolean
   markSupported()
   {
      return true;
   }
   

   public int
   read()
   throws IOException
   {
      if(buffer == null)
      {
         return in.read();
      }
   
      // Reading past readLimit drops the buffer, so the mark is lost and reset then throws.
      if(++position == buffer.length)
      {
         deleteBuffer();
         return in.read();
      }
   
      // Past the values buffered so far: read one more from the stream and keep it for replay.
      if(position > writtenPosition)
      {
         buffer[++writtenPosition] = in.read();
      }
   
      return buffer[position];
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
      int i;
   
      for(i = off; i < off + len; i++)
      {
         int c = read();
      
         if(c == -1)
         {
            // Returns -1 only if nothing was read, otherwise the count read so far.
            return (i == off) ? (-1) : (i - off);
         }
         
         b[i] = (byte)c;
      }
   
      return len;
   }
   

   private int
   remaining()
   {
      // These values were buffered but have not yet been returned again after a reset.
      return buffer == null ? 0 : writtenPosition - position;
   }
   

   public void
   reset()
      throws IOException
   {
      if(buffer == null)
      {
         throw new IOException("reset without mark");
      }
   
      // Rewinds to the mark, so the values read since then are returned again from the buffer.
      position = -1;
   }
   

   public long
   skip(long n)
      throws IOException
   {
      // InputStream skips by reading, a buffer at a time, so while a mark is active the skipped
      // bytes are buffered. At the end of the stream nothing more is skipped.
      return super.skip(n);
   }
}
