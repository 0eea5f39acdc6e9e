package be.re.net;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL stream handlers for the schemes of the toolkit that the JDK lacks:
 * "jms:" and "jndi:" (composed URLs of the form
 * scheme:provider-url!/entry, worked on by URLManagerJMS through JNDI) and
 * "resource:" (a resource path on the class path, used by the help links).
 */
public class Handlers
 {
  private static class ComposedHandler extends URLStreamHandler
   {
    protected URLConnection openConnection(URL url)
     {
      // The URL manager works on these through JNDI. The connection has no
      // content.
      return
        new URLConnection(url)
         {
          public void connect()
           {
           }
         };
     }
   }

  private static class ResourceHandler extends URLStreamHandler
   {
    protected URLConnection openConnection(URL url) throws IOException
     {
      URL          resource =
        Handlers.class.getClassLoader().getResource
         (
          url.getPath().startsWith("/") ?
            url.getPath().substring(1) : url.getPath()
         );

      if (resource == null)
       {
        throw new FileNotFoundException(url.toString());
       }

      return resource.openConnection();
     }
   }

  private static boolean   added = false;

  public static synchronized void addUrlHandlers()
   {
    if (!added)
     {
      URL.setURLStreamHandlerFactory
       (
        protocol ->
          "jms".equals(protocol) || "jndi".equals(protocol) ?
            new ComposedHandler() :
            ("resource".equals(protocol) ? new ResourceHandler() : null)
       );
      added = true;
     }
   }
 }
