/*
 * Copies the reader to the writer in 16384-character chunks and flushes at the end. Both are
 * closed in the finally, even when a read or a write fails, so callers cannot use either of them
 * afterwards.
 */
package be.re.io;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Copies a reader to a writer and closes both.
 */
public class ReaderWriterConnector
 {
  public static void copy(Reader in, Writer out) throws IOException
   {
    char[]                                         buffer = new char[0x4000];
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
      out.close();
     }
   }
 }
