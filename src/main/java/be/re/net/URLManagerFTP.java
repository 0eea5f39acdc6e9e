/*
 * Serves ftp: URLs by opening a new FTPClient connection for each operation and closing it in a
 * finally block. It copies single files between FTP and local files as streams, renames within one
 * server, and creates and recursively deletes files and directories. Entries are described by
 * property sets with the fact names of RFC 3659 listings such as "type", "size" and "modify". The
 * ";type=" path parameter picks the transfer type, and path() normalizes URLs into the paths sent
 * to the server.
 */
package be.re.net;

import be.re.io.ReplaceLineEndOutputStream;
import be.re.io.StreamConnector;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/**
 * The protocol handler for ftp: URLs over FTPClient. A ";type=a" or ";type=i"
 * parameter in the path selects the transfer type; binary is the default.
 * Copies between FTP and local files go through this handler.
 */
public class URLManagerFTP implements URLManager.ProtocolHandler
 {
  public URLManagerFTP()
   {
   }

  /**
   * Non-containers between FTP and FTP or local files.
   */
  public boolean canCopy(URL source, URL destination) throws IOException
   {
    // At least one side must be ftp, both sides ftp or file, and the source not a directory.
    // Example: file to ftp qualifies, ftp to http doesn't, and a local directory source doesn't
    // either.
    return
      ("ftp".equals(source.getProtocol()) || "ftp".equals(destination.getProtocol())) &&
        ("ftp".equals(source.getProtocol()) || "file".equals(source.getProtocol())) &&
        ("ftp".equals(destination.getProtocol()) || "file".equals(destination.getProtocol())) &&
        !(
          "ftp".equals(source.getProtocol()) ?
            isContainer(source) : Util.urlToFile(source).isDirectory()
        );
   }

  /**
   * A rename on the same server.
   */
  public boolean canMove(URL source, URL destination)
   {
    return
      "ftp".equals(source.getProtocol()) &&
        "ftp".equals(destination.getProtocol()) &&
        source.getHost().equalsIgnoreCase(destination.getHost()) &&
        source.getPort() == destination.getPort();
   }

  public void copy(URL source, URL destination, boolean overwrite)
    throws IOException
   {
    FTPClient           sourceClient = null;
    FTPClient           destinationClient = null;
    InputStream         in = null;
    OutputStream        out = null;
    // The source's ";type=" wins; otherwise the destination's, which defaults to "i".
    String              type =
      source.getPath().indexOf(";type=") != -1 ?
        type(source) : type(destination);

    // Without overwrite an existing destination is refused with code 0 before any connection to
    // transfer is opened.
    if
     (
      !overwrite &&
        (
          "ftp".equals(destination.getProtocol()) ?
            exists(destination) : Util.urlToFile(destination).exists()
        )
     )
     {
      throw new ProtocolException(destination, 0, destination + " exists");
     }

    try
     {
      if ("ftp".equals(source.getProtocol()))
       {
        // Source and destination each get their own connection, so data between two servers passes
        // through this process.
        sourceClient = new FTPClient(source);
        in = sourceClient.get(path(source), type);
       }
      else
       {
        in = new FileInputStream(Util.urlToFile(source));
       }

      if ("ftp".equals(destination.getProtocol()))
       {
        destinationClient = new FTPClient(destination);
        out = destinationClient.put(path(destination), type);
       }
      else
       {
        out = new FileOutputStream(Util.urlToFile(destination));
        // Only an ASCII transfer into a local file is wrapped in the line-end stream.
        out = type.equals("a") ? new ReplaceLineEndOutputStream(out) : out;
       }

      StreamConnector.copy(in, out);
     }
    finally
     {
      if (sourceClient != null)
       {
        sourceClient.close();
       }

      if (destinationClient != null)
       {
        destinationClient.close();
       }
     }
   }

  public URL create(URL url, boolean container) throws IOException
   {
    FTPClient   client = new FTPClient(url);

    try
     {
      if (container)
       {
        client.mkdir(path(url));
       }
      else
       {
        // Closing the upload stream at once leaves an empty file.
        client.put(path(url), type(url)).close();
       }
     }
    finally
     {
      client.close();
     }

    // A created directory is returned with a trailing slash.
    return
      container && !url.toString().endsWith("/") ?
        new URL(url.toString() + "/") : url;
   }

  private static void delete(FTPClient client, String path, boolean directory)
    throws IOException
   {
    Properties[]        entries;

    if (!directory)
     {
      client.delete(path);

      return;
     }

    // Depth first: children go before rmdir, and the "cdir" and "pdir" entries are skipped so the
    // walk doesn't revisit the directory or climb above it.
    entries = client.list(path);

    for (int i = 0; i < entries.length; ++i)
     {
      if (!isSelfOrParent(entries[i]))
       {
        delete
         (
          client,
          path + (path.endsWith("/") ? "" : "/") + entries[i].getProperty("name"),
          isDirectory(entries[i])
         );
       }
     }

    client.rmdir(path);
   }

  public void destroy(URL url) throws IOException
   {
    FTPClient   client = new FTPClient(url);
    Properties  info;

    try
     {
      info = client.info(path(url));

      // A missing entry is reported with code 550.
      if (info == null)
       {
        throw new ProtocolException(url, 550, url + " doesn't exist");
       }

      delete(client, path(url), isDirectory(info));
     }
    finally
     {
      client.close();
     }
   }

  public boolean equal(URL url1, URL url2)
   {
    // User info and scheme are ignored; paths are compared after path(), so "/d/" equals "/d".
    return
      url1.getHost().equalsIgnoreCase(url2.getHost()) &&
        url1.getPort() == url2.getPort() && path(url1).equals(path(url2));
   }

  public boolean exists(URL url) throws IOException
   {
    return info(url) != null;
   }

  public URL[] getContained(URL url) throws IOException
   {
    URLManager.Property[][]     properties = getContainedProperties(url);
    URL[]                       result = new URL[properties.length];

    for (int i = 0; i < result.length; ++i)
     {
      result[i] = properties[i][0].url;
     }

    return result;
   }

  public URLManager.Property[][] getContainedProperties(URL url)
    throws IOException
   {
    // The query is dropped and a slash is added so each member name resolves inside the listed
    // directory.
    String              base = Util.stripQuery(url.toString());
    FTPClient           client = new FTPClient(url);
    Properties[]        entries;
    List                result = new ArrayList();

    base = base.endsWith("/") ? base : (base + "/");

    try
     {
      entries = client.list(path(url));
     }
    finally
     {
      // The connection is closed before rows are built; only the listing is used afterwards.
      client.close();
     }

    for (int i = 0; i < entries.length; ++i)
     {
      if (!isSelfOrParent(entries[i]))
       {
        result.add
         (
          properties
           (
            new URL
             (
              base +
                Util.escapeUriPathSegment(entries[i].getProperty("name")) +
                (isDirectory(entries[i]) ? "/" : "")
             ),
            entries[i]
           )
         );
       }
     }

    return (URLManager.Property[][]) result.toArray(new URLManager.Property[0][]);
   }

  private static Properties info(URL url) throws IOException
   {
    FTPClient   client;

    // The root needs no connection; an empty property set makes exists true for it.
    if (path(url).equals("/"))
     {
      return new Properties();
     }

    client = new FTPClient(url);

    try
     {
      return client.info(path(url));
     }
    finally
     {
      client.close();
     }
   }

  public boolean isContainer(URL url) throws IOException, ProtocolException
   {
    Properties  info;

    if (path(url).equals("/"))
     {
      return true;
     }

    info = info(url);

    return info != null && isDirectory(info);
   }

  private static boolean isDirectory(Properties facts)
   {
    // The "cdir" and "pdir" entries count as directories too.
    return
      "dir".equalsIgnoreCase(facts.getProperty("type")) ||
        isSelfOrParent(facts);
   }

  private static boolean isSelfOrParent(Properties facts)
   {
    return
      "cdir".equalsIgnoreCase(facts.getProperty("type")) ||
        "pdir".equalsIgnoreCase(facts.getProperty("type"));
   }

  public boolean link(URL url, URL newBinding)
   {
    // Links aren't supported, so URLManager.link reports a failure.
    return false;
   }

  public void move(URL source, URL destination) throws IOException
   {
    FTPClient   client = new FTPClient(source);

    try
     {
      // One connection to the source server does the rename; canMove only accepts a destination on
      // the same host and port.
      client.rename(path(source), path(destination));
     }
    finally
     {
      client.close();
     }
   }

  /**
   * The unescaped path without ";type=" parameters and trailing "/".
   */
  private static String path(URL url)
   {
    // Examples: "/d/f.txt;type=a" gives "/d/f.txt", "/d/" gives "/d", "/" stays "/", and "" gives
    // "/".
    String      path =
      Util.unescapeUriSpecials(url.getPath().replaceAll(";type=[aAiI]", ""));

    return
      path.length() > 1 && path.endsWith("/") ?
        path.substring(0, path.length() - 1) :
        (path.equals("") ? "/" : path);
   }

  private static URLManager.Property[] properties(URL url, Properties facts)
   {
    // The "modify" fact is read as UTC digits; an unparseable value leaves the date null.
    SimpleDateFormat    format = new SimpleDateFormat("yyyyMMddHHmmss");
    Object              modified = null;

    format.setTimeZone(TimeZone.getTimeZone("UTC"));

    try
     {
      modified =
        facts.getProperty("modify") != null ?
          format.parse(facts.getProperty("modify")) : null;
     }
    catch (ParseException e)
     {
     }

    return
      new URLManager.Property[]
       {
        new URLManager.Property
         (
          "name",
          Util.unescapeUriSpecials(Util.getLastPathSegment(url)).
            replaceAll(";type=[aAiI]$", "") + (isDirectory(facts) ? "/" : ""),
          true,
          url
         ),
        new URLManager.Property
         (
          "size",
          facts.getProperty("size") != null && !isDirectory(facts) ?
            Long.valueOf(facts.getProperty("size")) : null,
          false,
          url
         ),
        new URLManager.Property("modified", modified, false, url)
       };
   }

  /**
   * "a" or "i" from the ";type=" parameter, "i" by default.
   */
  private static String type(URL url)
   {
    // Example: "/f;type=A" gives "a"; a ";type=" with nothing after it gives "i".
    int         index = url.getPath().lastIndexOf(";type=");

    return
      index != -1 && index + 6 < url.getPath().length() ?
        url.getPath().substring(index + 6, index + 7).toLowerCase() : "i";
   }

  public boolean useTrashBin(URL url)
   {
    return false;
   }
 }
