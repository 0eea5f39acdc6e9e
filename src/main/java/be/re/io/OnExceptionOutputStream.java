/*
 * Forwards every write, flush and close to the wrapped stream and, when one of them throws,
 * reports the throwable to an optional handler before passing it on. IOExceptions reach the caller
 * unchanged, while any other throwable, including RuntimeExceptions and Errors, is rethrown
 * wrapped in a RuntimeException.
 */
package be.re.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OnExceptionOutputStream extends FilterOutputStream
 {
  /**
   * Handler told about each failure; null means failures are only rethrown.
   */
  private OnException                              onException;

  public OnExceptionOutputStream(OutputStream out)
   {

    this(out, null);
   }

  public OnExceptionOutputStream(OutputStream out, OnException onException)
   {

    super(out);
    this.onException = onException;
   }

  public void close() throws IOException
   {

    // Only the wrapped stream is closed, so no flush is issued before it here.
    try
     {
      out.close();
     }
    catch(Throwable exc)
     {
      // The handler runs before the rethrow, so it sees the failure even if the caller then
      // swallows it.
      if(onException != null)
       onException.handle(exc);
      if(exc instanceof IOException)
       throw (IOException) exc;
      else
       throw new RuntimeException(exc);
     }
   }

  public void flush() throws IOException
   {

    try
     {
      out.flush();
     }
    catch(Throwable exc)
     {
      if(onException != null)
       onException.handle(exc);
      if(exc instanceof IOException)
       throw (IOException) exc;
      else
       throw new RuntimeException(exc);
     }
   }

  /**
   * May be changed at any time; the next failing call uses the new handler.
   */
  public void setOnException(OnException onException)
   {

    this.onException = onException;
   }

  public void write(byte[] b) throws IOException
   {

    try
     {
      // Hands the whole array to the wrapped stream in one call rather than one byte at a time.
      out.write(b);
     }
    catch(Throwable exc)
     {
      if(onException != null)
       onException.handle(exc);
      if(exc instanceof IOException)
       throw (IOException) exc;
      else
       throw new RuntimeException(exc);
     }
   }

  public void write(byte[] b, int off, int len) throws IOException
   {

    try
     {
      out.write(b, off, len);
     }
    catch(Throwable exc)
     {
      if(onException != null)
       onException.handle(exc);
      if(exc instanceof IOException)
       throw (IOException) exc;
      else
       throw new RuntimeException(exc);
     }
   }

  public void write(int b) throws IOException
   {

    try
     {
      out.write(b);
     }
    catch(Throwable exc)
     {
      if(onException != null)
       onException.handle(exc);
      if(exc instanceof IOException)
       throw (IOException) exc;
      else
       throw new RuntimeException(exc);
     }
   }
 }
