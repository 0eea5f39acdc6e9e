package be.re.util;

/**
 * A failure of password-based encryption.
 */
public class PBEException extends Exception
 {
  public PBEException(Throwable cause)
   {
    super(cause);
   }
 }
