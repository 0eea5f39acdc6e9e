package be.re.net;

import java.io.IOException;
import java.net.URL;

/**
 * A failed protocol request: the URL it was about and the status code the
 * server answered with.
 */
public class ProtocolException extends IOException
 {
  private int          code;
  private URL          url;

  public ProtocolException(URL url, int code, String message)
   {
    super(message);
    this.url = url;
    this.code = code;
   }

  public int getCode()
   {
    return code;
   }

  public URL getUrl()
   {
    return url;
   }
 }
