package be.re.io;

import java.io.IOException;

/**
 * Called by OnExceptionOutputStream with the exception it is about to rethrow.
 */
public interface OnException
 {
  public void handle(Throwable exc) throws IOException;
 }
