/*
 * Pushes a local folder tree up to a WebDAV collection. run makes the remote URL end in a slash
 * and calls up. For each folder, up reads the collection's members with getMembers. It then
 * creates missing subcollections and recurses into each subfolder, and PUTs files that are missing
 * remotely or newer than the server's getlastmodified. Before a collection gains members, or an
 * existing resource is overwritten, checkout checks it out if it is checked in. Set local and
 * remote before run, because neither has a default.
 */
package be.re.webdav.cmd;

import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Synchronises a local folder with a remote collection. Going up, missing collections are
 * created and files that are missing or older on the server are uploaded. A version-controlled
 * resource that is checked in is checked out first, as is a checked-in collection that gets new
 * members.
 */
public class Sync
 {
  /**
   * resourcetype, getlastmodified for the date comparison, and checked-in to decide whether a
   * checkout is needed.
   */
  private static final ExpandedName[]   PROPERTIES =
   {
    new ExpandedName("DAV:", "resourcetype"),
    new ExpandedName("DAV:", "getlastmodified"),
    new ExpandedName("DAV:", "checked-in")
   };

  private Client        client = new Client();
  private Direction     direction = Direction.UP;
  private boolean       interactive;
  private File          local;
  private URL           remote;

  public enum Direction {UP}

  /**
   * checkedOut is a one-element array so that up can share the flag across calls and check its
   * collection out at most once. The flag is set even when nothing was checked out, so later calls
   * do nothing.
   */
  private void checkout(URL url, Element[] properties, boolean[] checkedOut) throws Exception
   {
    if (!checkedOut[0] && Util.getProperty(properties, "checked-in") != null)
      client.checkout(url, null, false);

    checkedOut[0] = true;
   }

  /**
   * The members of the collection by their path without trailing slash, with their properties
   * from the 200 propstat; the collection itself is under its own path.
   */
  private Map getMembers(URL collection) throws Exception
   {
    Map                 result = new HashMap();
    // Depth "1" returns the collection itself plus its direct members.
    Client.Response     response = client.propfindSpecific(collection, PROPERTIES, "1");

    try
     {
      if (response.getStatusCode() != 207)
       {
        Util.report(collection, response);
        // null makes up skip this collection and everything below it.
        return null;
       }

      org.w3c.dom.Document      document = response.createDocument();

      // Keys are resolved paths with the trailing slash trimmed, so "/x/d/" and "/x/d" match. Only
      // propstats whose status contains " 200" are kept, so a member with only failed propstats
      // counts as missing.
      if (document != null)
        for
         (
          Element entry:
            be.re.xml.Util.selectChildren(document.getDocumentElement(), "DAV:", "response")
         )
          for (Element propstat: be.re.xml.Util.selectChildren(entry, "DAV:", "propstat"))
            if (String.valueOf(be.re.xml.Util.getText(be.re.xml.Util.selectFirstChild(propstat, "DAV:", "status"))).indexOf(" 200") != -1)
              result.put
               (
                trimSlash(new URL(collection, be.re.xml.Util.getText(be.re.xml.Util.selectFirstChild(entry, "DAV:", "href")).trim()).getPath()),
                be.re.xml.Util.selectElements(be.re.xml.Util.selectFirstChild(propstat, "DAV:", "prop"))
               );

      return result;
     }
    finally
     {
      response.close();
     }
   }

  public void run() throws Exception
   {
    if (direction == Direction.UP)
      up(local, remote.toString().endsWith("/") ? remote : new URL(remote.toString() + "/"));
   }

  public void setDirection(Direction direction)
   {
    this.direction = direction;
   }

  public void setInteractive(boolean interactive)
   {
    this.interactive = interactive;
   }

  public void setLocal(File local)
   {
    this.local = local;
   }

  public void setRemote(URL remote)
   {
    this.remote = remote;
   }

  private static String trimSlash(String path)
   {
    return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
   }

  private void up(File folder, URL collection) throws Exception
   {
    boolean[]   checkedOut = {false};
    File[]      files = folder.listFiles();
    Map         members = getMembers(collection);

    if (files == null)
      throw new FileNotFoundException(folder.getPath());

    if (members == null)
      return;

    // The collection's own properties, used to check it out before members are added to it.
    Element[]   self = (Element[]) members.get(trimSlash(collection.getPath()));

    for (int i = 0; i < files.length; i++)
     {
      // Directories get a trailing slash so that the recursive call resolves its members inside
      // the new collection.
      URL       url =
        new URL
         (
          collection,
          be.re.net.Util.escapeUriPathSegment(files[i].getName()) + (files[i].isDirectory() ? "/" : "")
         );
      Element[] properties = (Element[]) members.get(trimSlash(url.getPath()));

      if (files[i].isDirectory())
       {
        if (properties == null)
         {
          // An empty array, used when the collection's own entry is absent, skips the server call
          // but still sets the flag.
          checkout(collection, self != null ? self : new Element[0], checkedOut);
          client.mkcol(url);
          report(url);
         }

        up(files[i], url);
       }
      else if
       (
        files[i].isFile() &&
          (
            properties == null ||
              Util.getProperty(properties, "getlastmodified") == null ||
              files[i].lastModified() >
                be.re.net.Util.httpDate(be.re.xml.Util.getText(Util.getProperty(properties, "getlastmodified")).trim())
          )
       )
       {
        // A new file adds a member, so the collection is checked out. An existing file is checked
        // out itself, with a fresh flag.
        if (properties == null)
          checkout(collection, self != null ? self : new Element[0], checkedOut);
        else
          checkout(url, properties, new boolean[] {false});

        InputStream     in = new FileInputStream(files[i]);

        try
         {
          String          type = be.re.util.MimeType.getContentTypeFromName(files[i].getName());
          Client.Response response =
            client.put(url, in, type != null ? type : "application/octet-stream", null);

          try
           {
            if (response.getStatusCode() >= 300)
             {
              Util.report(url, response);
              // A failed PUT ends this folder's walk, and the rest of its files are skipped. The
              // calling folder carries on.
              return;
             }
           }
          finally
           {
            response.close();
           }

          report(url);
         }
        finally
         {
          in.close();
         }
       }
     }
   }

  private void report(URL url) throws Exception
   {
    // Successes are printed only in interactive mode.
    if (interactive)
      Util.report(url, (String) null, false);
   }
 }
