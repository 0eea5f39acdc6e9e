package be.re.io;

import java.io.OutputStream;

/**
 * Discards everything written to it.
 */
public class DevNullOutputStream extends OutputStream
 {
  public void write(int b)
   {
   }

  public void write(byte[] b, int off, int len)
   {
   }
 }
