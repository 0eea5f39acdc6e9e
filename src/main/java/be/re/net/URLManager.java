/*
 * Gives protocol-independent copy, move, delete, create, link and query operations on URLs by
 * picking a ProtocolHandler for each URL's scheme and caching it per instance. Copy first tries
 * the target's handler, then the source's, then walks containers and finally copies single
 * resources through streams; move falls back to copy followed by destroy. The batch methods
 * resolve each source to a name inside the destination container and report each failure to a
 * Resume callback instead of stopping. getParent is static and purely string based, descending
 * into composed jar: URLs.
 */
package be.re.net;

import be.re.io.StreamConnector;
import be.re.io.URLInputStream;
import be.re.io.URLOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Protocol independent operations on resources. The work is delegated to the
 * protocol handler of the URL's scheme. Operations a handler can't do across
 * protocols fall back to stream copies.
 */
public class URLManager
 {
  /**
   * A process-wide flag read by handlers; the WebDAV handler shows a dialog only when it is set.
   */
  private static boolean        interactive = false;
  /**
   * Protocol name to handler, filled lazily by getProtocolHandler or explicitly by
   * setProtocolHandler.
   */
  private Map                   handlers = new HashMap();

  public URLManager()
   {
   }

  private URL childUrl(URL source, URL destination) throws IOException
   {
    String        name;

    // Messages go into a queue without a name of their own.
    if (!isContainer(destination) || "jms".equals(destination.getProtocol()))
     {
      return destination;
     }

    if ("file".equals(destination.getProtocol()) && Util.isArchive(destination))
     {
      // An archive file is addressed through its root, so "file:/x.zip" becomes
      // "jar:file:/x.zip!/".
      destination = new URL("jar:" + destination.toString() + "!/");
     }

    // A container named without its trailing slash would resolve the name beside it.
    destination = destination.toString().endsWith("/") ? destination : new URL(destination + "/");
    // The FTP transfer-type parameter belongs to the source URL and must not end up in the target
    // name.
    name = Util.getLastPathSegment(source).replaceAll(";type=[aAiI]$", "");

    return
      new URL
       (
        destination,
        name + (isContainer(source) && !name.endsWith("/") ? "/" : "")
       );
   }

  public void copy(URL[] sources, URL destination, Resume resume, boolean merge)
    throws IOException
   {
    // Checks for interruption between sources; a failing source is passed to resume and the loop
    // goes on with the next one.
    for (int i = 0; i < sources.length && !Thread.currentThread().isInterrupted(); ++i)
     {
      try
       {
        copy(sources[i], childUrl(sources[i], destination), merge);
       }
      catch (Throwable e)
       {
        resume.handle(sources[i], e);
       }
     }
   }

  private void copy(URL source, URL target, boolean merge) throws IOException
   {
    URL[]             children;
    ProtocolHandler   handler = getProtocolHandler(target);
    ProtocolHandler   sourceHandler = getProtocolHandler(source);

    // A stopped task's thread is interrupted; the copy ends before the next item.
    if (Thread.currentThread().isInterrupted())
     {
      throw new InterruptedIOException();
     }

    // Merging into an existing container leaves that container in place and copies each child into
    // it recursively, still with merge on.
    if (merge && isContainer(source) && exists(target) && isContainer(target))
     {
      children = getContained(source);

      for (int i = 0; i < children.length; ++i)
       {
        copy(children[i], childUrl(children[i], target), true);
       }
     }
    else if (handler.canCopy(source, target))
     {
      handler.copy(source, target, merge);
     }
    else if (sourceHandler != handler && sourceHandler.canCopy(source, target))
     {
      sourceHandler.copy(source, target, merge);
     }
    else if (isContainer(source))
     {
      if (!exists(target))
       {
        target = create(target, true);
       }

      children = getContained(source);

      for (int i = 0; i < children.length; ++i)
       {
        copy(children[i], childUrl(children[i], target), merge);
       }
     }
    else
     {
      streamCopy(source, target);
     }
   }

  public URL create(URL url, boolean container) throws IOException
   {
    return getProtocolHandler(url).create(url, container);
   }

  public void destroy(URL[] urls, Resume resume) throws IOException
   {
    for (int i = 0; i < urls.length; ++i)
     {
      try
       {
        getProtocolHandler(urls[i]).destroy(urls[i]);
       }
      catch (Throwable e)
       {
        resume.handle(urls[i], e);
       }
     }
   }

  /**
   * URLs of different schemes are never equal; for a scheme without a handler, URL.equals decides.
   */
  public boolean equal(URL url1, URL url2)
   {
    if (!url1.getProtocol().equals(url2.getProtocol()))
     {
      return false;
     }

    try
     {
      return getProtocolHandler(url1).equal(url1, url2);
     }
    catch (ProtocolException e)
     {
      return url1.equals(url2);
     }
   }

  public boolean exists(URL url) throws IOException
   {
    return getProtocolHandler(url).exists(url);
   }

  public URL[] getContained(URL url) throws IOException
   {
    return getProtocolHandler(url).getContained(url);
   }

  public Property[][] getContainedProperties(URL url) throws IOException
   {
    return getProtocolHandler(url).getContainedProperties(url);
   }

  /**
   * The container the resource is in, ending in "/", or null at the root. The
   * parent of the root of a composed URL like jar:&lt;url&gt;!/ is the parent of
   * the archive.
   */
  public static URL getParent(URL url)
   {
    String        entry;
    int           index;
    String        path;
    String        s = url.toString();

    try
     {
      // Example: "jar:file:/x.zip!/d/f" has the entry "d/f" and yields "jar:file:/x.zip!/d/".
      index = s.indexOf("!/");

      if (Util.isComposedUrl(url) && index != -1)
       {
        entry = s.substring(index + 2);

        if (entry.indexOf('?') != -1)
         {
          // A message or a selection of a queue is in the queue.
          if ("jms".equals(url.getProtocol()))
           {
            return new URL(url, s.substring(0, s.indexOf('?', index)));
           }

          entry = entry.substring(0, entry.indexOf('?'));
         }

        // At the archive root the parent is that of the URL Util.extractSubUrl returns for a jar:
        // URL; other composed schemes have none.
        if (entry.equals("") || entry.equals("/"))
         {
          return
            "jar".equals(url.getProtocol()) ?
              getParent(Util.extractSubUrl(url)) : null;
         }

        return new URL(url, s.substring(0, index + 2) + parentPath(entry));
       }

      path = url.getPath();

      if (path.equals("") || path.equals("/"))
       {
        return null;
       }

      return
        new URL
         (
          url,
          url.getProtocol() + ":" +
            (url.getAuthority() != null ? ("//" + url.getAuthority()) : "") +
            parentPath(path)
         );
     }
    catch (Exception e)
     {
      // Checked exceptions from URL construction are rethrown unchecked, since the method declares
      // none.
      throw new RuntimeException(e);
     }
   }

  public ProtocolHandler getProtocolHandler(URL url) throws ProtocolException
   {
    ProtocolHandler       handler;
    String                protocol = url.getProtocol();

    handler = (ProtocolHandler) handlers.get(protocol);

    if (handler == null)
     {
      // "file" and "jar" get separate URLManagerFile instances, one each under its own key, as do
      // "http" and "https", and "jms" and "jndi".
      handler =
        "file".equals(protocol) || "jar".equals(protocol) ?
          new URLManagerFile(this) :
          "ftp".equals(protocol) ?
            new URLManagerFTP() :
            "http".equals(protocol) || "https".equals(protocol) ?
              new URLManagerDAV(this) :
              "jms".equals(protocol) || "jndi".equals(protocol) ?
                new URLManagerJMS() : null;

      // Nothing is cached for an unknown scheme, so each later call throws again.
      if (handler == null)
       {
        throw
          new ProtocolException
           (
            url,
            0,
            "No protocol handler for " + protocol
           );
       }

      handlers.put(protocol, handler);
     }

    return handler;
   }

  public boolean isContainer(URL url) throws IOException
   {
    return getProtocolHandler(url).isContainer(url);
   }

  public static boolean isInteractive()
   {
    return interactive;
   }

  public void link(URL url, URL destination) throws IOException
   {
    URL         target = childUrl(url, destination);

    // The handler of the target decides; a false result becomes a ProtocolException with code 0.
    if (!getProtocolHandler(target).link(url, target))
     {
      throw new ProtocolException(url, 0, "Can't link " + url + " in " + target);
     }
   }

  public void move(URL[] sources, URL destination, Resume resume)
    throws IOException
   {
    for (int i = 0; i < sources.length && !Thread.currentThread().isInterrupted(); ++i)
     {
      try
       {
        move(sources[i], childUrl(sources[i], destination));
       }
      catch (Throwable e)
       {
        resume.handle(sources[i], e);
       }
     }
   }

  public void move(URL source, URL target) throws IOException
   {
    ProtocolHandler       handler = getProtocolHandler(target);

    // The source is destroyed only after the copy returns without an exception; copy runs without
    // merge.
    if (handler.canMove(source, target))
     {
      handler.move(source, target);
     }
    else
     {
      copy(source, target, false);
      getProtocolHandler(source).destroy(source);
     }
   }

  /**
   * Drops one trailing slash and keeps everything up to and including the last remaining one:
   * "/a/b/" and "/a/b" both give "/a/", and "b" gives "".
   */
  private static String parentPath(String path)
   {
    path =
      path.endsWith("/") ? path.substring(0, path.length() - 1) : path;

    return path.substring(0, path.lastIndexOf('/') + 1);
   }

  public static void setInteractive(boolean value)
   {
    interactive = value;
   }

  /**
   * Replaces any handler cached for that protocol, so later calls use the given one.
   */
  public void setProtocolHandler(String protocol, ProtocolHandler handler)
   {
    handlers.put(protocol, handler);
   }

  /**
   * The input stream is closed here even when copying fails.
   */
  private static void streamCopy(URL source, URL target) throws IOException
   {
    InputStream         in = new URLInputStream(source);

    try
     {
      StreamConnector.copy(in, new URLOutputStream(target));
     }
    finally
     {
      in.close();
     }
   }

  public boolean useTrashBin(URL url) throws ProtocolException
   {
    return getProtocolHandler(url).useTrashBin(url);
   }

  public interface ProtocolHandler
   {
    public boolean      canCopy(URL source, URL destination)
                          throws IOException, ProtocolException;
    public boolean      canMove(URL source, URL destination)
                          throws IOException, ProtocolException;
    public void         copy(URL source, URL destination, boolean overwrite)
                          throws IOException, ProtocolException;
    public URL          create(URL url, boolean container)
                          throws IOException, ProtocolException;
    public void         destroy(URL url) throws IOException, ProtocolException;
    public boolean      equal(URL url1, URL url2);
    public boolean      exists(URL url) throws IOException, ProtocolException;
    public URL[]        getContained(URL url)
                          throws IOException, ProtocolException;
    public Property[][] getContainedProperties(URL url)
                          throws IOException, ProtocolException;
    public boolean      isContainer(URL url)
                          throws IOException, ProtocolException;
    public boolean      link(URL url, URL newBinding)
                          throws IOException, ProtocolException;
    public void         move(URL source, URL destination)
                          throws IOException, ProtocolException;
    public boolean      useTrashBin(URL url);
   }

  /**
   * One cell of a property table: the resource it belongs to, the property
   * name and its value. The identifier cell names the resource.
   */
  public static class Property
   {
    /**
     * Public and mutable; handlers fix up value and url after building a row.
     */
    public boolean      identifier;
    public String       name;
    public URL          url;
    public Object       value;

    public Property(String name, Object value, boolean identifier, URL url)
     {
      this.name = name;
      this.value = value;
      this.identifier = identifier;
      this.url = url;
     }

    public String getIdentifier()
     {
      // An absent value reads as the empty string.
      return value != null ? value.toString() : "";
     }

    /**
     * The identifier a resource gets when its name is changed into newValue.
     */
    public String getIdentifier(String newValue)
     {
      // Here the new identifier is the new value unchanged.
      return newValue;
     }

    public String toString()
     {
      return value != null ? value.toString() : "";
     }
   }

  /**
   * Receives each per-item failure of copy, move and destroy; those methods then continue with the
   * next item.
   */
  public interface Resume
   {
    public void handle(URL url, Throwable throwable);
   }
 }
