package be.re.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Reads the resource at a URL.
 */
public class URLInputStream extends FilterInputStream
 {
  public URLInputStream(URL url) throws IOException
   {

    super(url.openStream());
   }
 }
