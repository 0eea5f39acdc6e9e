package be.re.util;

/**
 * A failure of password-based encryption.
 */
public class PBEException extends Exception
 {
  public PBEException(String message)
   {
    super(message);
   }

  public PBEException(Throwable cause)
   {
    super(cause);
   }
 }
