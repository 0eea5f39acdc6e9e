package be.re.io;

import be.re.net.HTTPClient;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Stores what is written at a URL. A file: URL is written directly, HTTP with a PUT through
 * be.re.net.HTTPClient (user info and authenticator) and other URLs through their connection,
 * which is completed by close.
 */
public class URLOutputStream extends FilterOutputStream
 {
  private ByteArrayOutputStream                    buffer;
  private URLConnection                            connection;
  private URL                                      url;

  public URLOutputStream(URL url) throws IOException
   {

    super(null);
    if("file".equals(url.getProtocol()))
     out = new FileOutputStream(new File(URI.create(url.toString())));
    else if("http".equals(url.getProtocol()) || "https".equals(url.getProtocol()))
     {
      this.url = url;
      out = buffer = new ByteArrayOutputStream();
     }
    else
     {
      connection = url.openConnection();
      connection.setDoOutput(true);
      out = connection.getOutputStream();
     }
   }

  public void close() throws IOException
   {
    HTTPClient.Response                            response;

    out.close();
    if(buffer != null)
     {
      response = HTTPClient.request("PUT", url, buffer.toByteArray(), new HashMap());
      response.close();
      if(response.getStatusCode() >= 300)
       throw new IOException(url + ": " + response.getStatusCode() + " " + response.getMessage());
     }
   }

  public void write(byte[] b, int off, int len) throws IOException
   {
    out.write(b, off, len);
   }
 }
