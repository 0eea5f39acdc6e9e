package be.re.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stores what is written at a URL. A file: URL is written directly, other URLs
 * through their connection (PUT for HTTP), which is completed by close.
 */
public class URLOutputStream extends FilterOutputStream
 {
  private URLConnection                            connection;

  public URLOutputStream(URL url) throws IOException
   {

    super(null);
    if("file".equals(url.getProtocol()))
     out = new FileOutputStream(new File(URI.create(url.toString())));
    else
     {
      connection = url.openConnection();
      connection.setDoOutput(true);
      if(connection instanceof HttpURLConnection)
       ((HttpURLConnection) connection).setRequestMethod("PUT");
      out = connection.getOutputStream();
     }
   }

  public void close() throws IOException
   {
    int                                            code;

    out.close();
    if(connection instanceof HttpURLConnection)
     {
      code = ((HttpURLConnection) connection).getResponseCode();
      if(code >= 300)
       throw new IOException(connection.getURL() + ": " + code + " " +
        ((HttpURLConnection) connection).getResponseMessage());
     }
   }

  public void write(byte[] b, int off, int len) throws IOException
   {
    out.write(b, off, len);
   }
 }
