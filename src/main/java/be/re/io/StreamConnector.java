package be.re.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an input stream to an output stream, either at once with copy or
 * in a background thread with the constructor. Both streams are closed at the
 * end, except System.out and System.err, which are only flushed.
 */
public class StreamConnector
 {
  public StreamConnector(final InputStream in, final OutputStream out)
   {
    Thread                                         thread;

    thread = new Thread(new Runnable()
     {
      public void run()
       {
        try
         {
          copy(in, out);
         }
        catch(IOException exc)
         {
          throw new RuntimeException(exc);
         }
       }
     });
    thread.setDaemon(true);
    thread.start();
   }

  public static void copy(InputStream in, OutputStream out) throws IOException
   {
    byte[]                                         buffer = new byte[0x10000];
    int                                            len;

    try
     {
      while((len = in.read(buffer)) != -1)
       out.write(buffer, 0, len);
      out.flush();
     }
    finally
     {
      in.close();
      if(out != System.out && out != System.err)
       out.close();
     }
   }
 }
