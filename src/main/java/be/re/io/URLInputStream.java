package be.re.io;

import be.re.net.HTTPClient;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Reads the resource at a URL. HTTP goes through be.re.net.HTTPClient, so the user info of the URL
 * and the authenticator are used.
 */
public class URLInputStream extends FilterInputStream
 {
  public URLInputStream(URL url) throws IOException
   {

    super(open(url));
   }

  private static InputStream open(URL url) throws IOException
   {
    HTTPClient.Response                            response;

    if(!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol()))
     return url.openStream();
    response = HTTPClient.request("GET", url, null, new HashMap());
    if(response.getStatusCode() != 200)
     {
      response.close();
      throw new IOException(url + ": " + response.getStatusCode() + " " + response.getMessage());
     }
    return response.getBody() != null ? response.getBody() : new ByteArrayInputStream(new byte[0]);
   }
 }
