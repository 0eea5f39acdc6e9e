/*
 * Passes every stream operation on to the stream that the ThreadGroupResourceManager returns for
 * the calling thread's ThreadGroup; set and get register and look up these streams. When there is
 * no stream, reads report end of stream, available and skip return 0, markSupported returns false,
 * and close, mark and reset do nothing. The multiplexer keeps no read state of its own, so each
 * group sees only its own stream's position.
 */
package be.re.io;

import be.re.util.ThreadGroupResource;
import be.re.util.ThreadGroupResourceManager;

import java.io.IOException;
import java.io.InputStream;

/**
   Reads from a series of InputStreams. In a normal situation there is only
   one thread that can read from the encapsulated InputStream. In some cases
   it may be useful to be able to select an InputStream based on some
   property, for instance the current ThreadGroup. Each ThreadGroup can have
   its own InputStream.
 */

public
class InputStreamMultiplexer
   extends InputStream
   implements ThreadGroupResource
{
   /**
    * Looked up again on every call, so a stream set for a group takes effect on that group's next
    * operation.
    */
   private ThreadGroupResourceManager streams = new ThreadGroupResourceManager();


   public int
   available()
      throws IOException
   {
      // Having no stream means nothing to read, so 0 is returned rather than an exception.
      InputStream stream = (InputStream)streams.get(Thread.currentThread().getThreadGroup());

      if(stream != null)
      {
         return stream.available();
      }
      
      return 0;
   }


   public void
   close()
      throws IOException
   {
      // Closes only the current group's stream; the mapping keeps the closed stream and other
      // groups' streams stay open.
      InputStream stream = (InputStream)streams.get(Thread.currentThread().getThreadGroup());

      if(stream != null)
      {
         stream.close();
      }
   }
   

   public Object
   get(ThreadGroup threadGroup)
   {
      return streams.get(threadGroup);
   }


   /**
    * mark, markSupported and reset synchronize on the multiplexer, unlike read and skip, so these
    * calls from different groups wait for each other although they touch different streams.
    */
   public synchronized void
   mark(int readlimit)
   {
      InputStream stream = (InputStream)streams.get(Thread.currentThread().getThreadGroup());

      if(stream != null)
      {
         stream.mark(readlimit);
      }
   }
   

   public synchronized boolean
   markSupported()
   {
      InputStream stream = (InputStream)streams.get(Thread.currentThread().getThreadGroup());

      if(stream != null)
      {
         return stream.markSupported();
      }
      
      return false;
   }
   

   public int
   read()
      throws IOException
   {
      InputStream stream = (InputStream)streams.get(Thread.currentThread().getThreadGroup());

      if(stream != null)
      {
         return stream.read();
      }
      
      // -1 tells a thread whose group has no stream that the stream has ended.
      return -1;
   }
   

   public int
   read(byte b[])
      throws IOException
   {
      InputStream stream = (InputStream)streams.get(Thread.currentThread().getThreadGroup());

      if(stream != null)
      {
         return stream.read(b);
      }
      
      return -1;
   }
   

   public int
   read(byte b[], int off, int len)
      throws IOException
   {
      InputStream stream = (InputStream)streams.get(Thread.currentThread().getThreadGroup());

      if(stream != null)
      {
         return stream.read(b, off, len);
      }
      
      return -1;
   }
   

   public synchronized void
   reset()
      throws IOException
   {
      InputStream stream = (InputStream)streams.get(Thread.currentThread().getThreadGroup());

      if(stream != null)
      {
         stream.reset();
      }
   }
   

   /**
    * Registers or replaces the stream for a group; the value returned is whatever the manager's
    * set returns.
    */
   public Object
   set(ThreadGroup threadGroup, Object stream)
   {
      return streams.set(threadGroup, stream);
   }


   public long
   skip(long n)
      throws IOException
   {
      InputStream stream = (InputStream)streams.get(Thread.currentThread().getThreadGroup());

      if(stream != null)
      {
         return stream.skip(n);
      }
      
      // With no stream nothing can be skipped, so the count of skipped bytes is 0.
      return 0;
   }
}
