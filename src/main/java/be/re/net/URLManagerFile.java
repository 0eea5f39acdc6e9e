/*
 * Maps file: URLs, and jar: URLs whose archive is a local file, onto java.nio paths so they can be
 * copied, moved, created, deleted, listed and inspected. Each operation first calls open to get a
 * Location, then works on its path and closes the Location in a finally block. For a jar: URL, the
 * Location holds a zip file system opened on the archive. Two-URL operations open the destination
 * with the source Location as other, so paths in the same archive share one zip file system, and
 * the static close shuts it only once. A plain .zip or .jar file also acts as a container: toJar
 * rewrites it to the jar: URL of its root.
 */
package be.re.net;

import java.io.IOException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The protocol handler for file: URLs and for jar: URLs of local archives.
 * An archive file is a container; its entries are jar:&lt;url&gt;!/&lt;entry&gt;.
 * Archives are changed through the zip file system.
 */
public class URLManagerFile implements URLManager.ProtocolHandler
 {
  private URLManager    manager;

  public URLManagerFile(URLManager manager)
   {
    this.manager = manager;
   }

  /**
   * Both URLs must be file: URLs or jar: URLs of a local file; isLocal turns a malformed sub-URL
   * into false.
   */
  public boolean canCopy(URL source, URL destination) throws IOException
   {
    return isLocal(source) && isLocal(destination);
   }

  public boolean canMove(URL source, URL destination) throws IOException
   {
    // Moves are accepted for the same pairs as copies, since move can always fall back to copy
    // followed by delete.
    return canCopy(source, destination);
   }

  /**
   * Closes location's zip file system only when other does not share it, then closes other.
   * Example: when both are entries of one archive, the fileSystem fields are the same object, so
   * only other.close() shuts it.
   */
  private static void close(Location location, Location other)
    throws IOException
   {
    if (location.fileSystem != null && location.fileSystem != other.fileSystem)
     {
      location.fileSystem.close();
     }

    other.close();
   }

  public void copy(URL source, URL destination, boolean overwrite)
    throws IOException
   {
    Location    from = open(source, null);
    // Passing from lets a copy inside one archive read and write through a single zip file system.
    Location    to = open(destination, from);

    try
     {
      copy(from.path, to.path, overwrite);
     }
    finally
     {
      // The destination is handled first, so a file system that only it opened is closed before
      // the source's.
      close(to, from);
     }
   }

  /**
   * Recursive copy: a non-directory is copied directly, and a directory is created and then filled
   * child by child. Without overwrite, Files.copy throws FileAlreadyExistsException when the
   * target exists.
   */
  private static void copy(Path from, Path to, boolean overwrite)
    throws IOException
   {
    DirectoryStream     stream;

    if (!Files.isDirectory(from))
     {
      if (overwrite)
       {
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
       }
      else
       {
        Files.copy(from, to);
       }

      return;
     }

    // An existing target directory is reused only when overwrite is set. Otherwise createDirectory
    // throws if the target already exists, including when it is a regular file.
    if (!(overwrite && Files.isDirectory(to)))
     {
      Files.createDirectory(to);
     }

    stream = Files.newDirectoryStream(from);

    try
     {
      for (Object child: stream)
       {
        copy
         (
          (Path) child,
          to.resolve(((Path) child).getFileName().toString()),
          overwrite
         );
       }
     }
    finally
     {
      stream.close();
     }
   }

  /**
   * Fails if the file or directory already exists or its parent is missing. A new container's URL
   * is given a trailing slash, so file:/tmp/a becomes file:/tmp/a/.
   */
  public URL create(URL url, boolean container) throws IOException
   {
    Location    location = open(url, null);

    try
     {
      if (container)
       {
        Files.createDirectory(location.path);
       }
      else
       {
        Files.createFile(location.path);
       }
     }
    finally
     {
      location.close();
     }

    return
      container && !url.toString().endsWith("/") ?
        new URL(url.toString() + "/") : url;
   }

  /**
   * Depth-first delete: children go before their directory, because Files.delete refuses a
   * non-empty one. Files.isDirectory follows links, so the isSymbolicLink test keeps a link to a
   * directory from being descended into; only the link itself is removed.
   */
  private static void delete(Path path) throws IOException
   {
    DirectoryStream     stream;

    if (Files.isDirectory(path) && !Files.isSymbolicLink(path))
     {
      stream = Files.newDirectoryStream(path);

      try
       {
        for (Object child: stream)
         {
          delete((Path) child);
         }
       }
      finally
       {
        stream.close();
       }
     }

    Files.delete(path);
   }

  public void destroy(URL url) throws IOException
   {
    Location    location = open(url, null);

    try
     {
      delete(location.path);
     }
    finally
     {
      location.close();
     }
   }

  public boolean equal(URL url1, URL url2)
   {
    // Two file: URLs are compared as absolute, lexically normalized paths, so file:/a/./b equals
    // file:/a/b; symbolic links are not resolved.
    if ("file".equals(url1.getProtocol()) && "file".equals(url2.getProtocol()))
     {
      return
        Util.urlToFile(url1).toPath().toAbsolutePath().normalize().equals
         (
          Util.urlToFile(url2).toPath().toAbsolutePath().normalize()
         );
     }

    // Other URLs are compared as unescaped text with one trailing slash dropped, so
    // jar:file:/x.zip!/d/ equals jar:file:/x.zip!/d.
    return
      trimSlash(Util.unescapeUriSpecials(url1.toString())).equals
       (
        trimSlash(Util.unescapeUriSpecials(url2.toString()))
       );
   }

  public boolean exists(URL url) throws IOException
   {
    Location    location;

    // A missing archive yields false here rather than an attempt to open a zip file system on it.
    if ("jar".equals(url.getProtocol()) && !Util.urlToFile(Util.extractSubUrl(url)).exists())
     {
      return false;
     }

    location = open(url, null);

    try
     {
      return Files.exists(location.path);
     }
    finally
     {
      location.close();
     }
   }

  public URL[] getContained(URL url) throws IOException
   {
    String              base;
    // toJar lets a plain archive file be listed as its root entry.
    Location            location = open(toJar(url), null);
    List                result = new ArrayList();
    DirectoryStream     stream;

    // Child URLs are made of this base, which ends in "/", plus the escaped child name, plus "/"
    // for directories. Example: entry docs in file:/tmp/a.zip gives jar:file:/tmp/a.zip!/docs/.
    base = toJar(url).toString();
    base = base.endsWith("/") ? base : (base + "/");

    try
     {
      stream = Files.newDirectoryStream(location.path);

      try
       {
        for (Object child: stream)
         {
          result.add
           (
            new URL
             (
              base +
                Util.escapeUriPathSegment
                 (
                  trimSlash(((Path) child).getFileName().toString())
                 ) + (Files.isDirectory((Path) child) ? "/" : "")
             )
           );
         }
       }
      finally
       {
        stream.close();
       }
     }
    finally
     {
      location.close();
     }

    return (URL[]) result.toArray(new URL[0]);
   }

  /**
   * A non-container has no members, as with a WebDAV resource.
   */
  public URLManager.Property[][] getContainedProperties(URL url)
    throws IOException
   {
    // Each child is passed to getProperties, which opens it again; for an archive, that means one
    // zip file system per child.
    URL[]                       urls = isContainer(url) ? getContained(url) : new URL[0];
    URLManager.Property[][]     result = new URLManager.Property[urls.length][];

    for (int i = 0; i < urls.length; ++i)
     {
      result[i] = getProperties(urls[i]);
     }

    return result;
   }

  /**
   * The name (identifier, a folder ends in "/"), the size of a non-container
   * and the modification date.
   */
  public URLManager.Property[] getProperties(URL url) throws IOException
   {
    boolean     directory;
    Location    location = open(url, null);

    try
     {
      // The properties are, in order: name, size and modified. Size is null for a directory.
      directory = Files.isDirectory(location.path);

      return
        new URLManager.Property[]
         {
          new URLManager.Property
           (
            "name",
            Util.unescapeUriSpecials(Util.getLastPathSegment(url)) +
              (directory ? "/" : ""),
            true,
            url
           ),
          new URLManager.Property
           (
            "size",
            directory ? null : Long.valueOf(Files.size(location.path)),
            false,
            url
           ),
          new URLManager.Property
           (
            "modified",
            new Date(Files.getLastModifiedTime(location.path).toMillis()),
            false,
            url
           )
         };
     }
    finally
     {
      location.close();
     }
   }

  public boolean isContainer(URL url) throws IOException, ProtocolException
   {
    Location    location;

    // An archive file is a container when it exists as a regular file, even though its URL is a
    // file: URL.
    if ("file".equals(url.getProtocol()) && Util.isArchive(url))
     {
      return Util.urlToFile(url).isFile();
     }

    // An empty entry names the archive root, which is a container whenever the archive exists.
    if
     (
      "jar".equals(url.getProtocol()) &&
        Util.extractComposedUrlEntry(url).equals("")
     )
     {
      return exists(url);
     }

    location = open(url, null);

    try
     {
      return Files.isDirectory(location.path);
     }
    finally
     {
      location.close();
     }
   }

  private static boolean isLocal(URL url)
   {
    try
     {
      // Local means file:, or jar: whose sub-URL is file:.
      return
        "file".equals(url.getProtocol()) ||
          (
            "jar".equals(url.getProtocol()) &&
              "file".equals(Util.extractSubUrl(url).getProtocol())
          );
     }
    catch (IOException e)
     {
      // A sub-URL that can't be parsed counts as not local.
      return false;
     }
   }

  /**
   * Creates a symbolic link at newBinding that points to the absolute path of url. It returns
   * false for anything other than two file: URLs and throws if newBinding already exists.
   */
  public boolean link(URL url, URL newBinding) throws IOException
   {
    if
     (
      !"file".equals(url.getProtocol()) ||
        !"file".equals(newBinding.getProtocol())
     )
     {
      return false;
     }

    Files.createSymbolicLink
     (
      Util.urlToFile(newBinding).toPath(),
      Util.urlToFile(url).toPath().toAbsolutePath()
     );

    return true;
   }

  /**
   * Replaces an existing non-container, so the same name can go to the trash
   * bin more than once.
   */
  public void move(URL source, URL destination) throws IOException
   {
    Location    from = open(source, null);
    Location    to = open(destination, from);

    try
     {
      // A direct Files.move is used within one file system, except for a directory inside an
      // archive. Example: moving file:/a/x.txt into jar:file:/b.zip!/x.txt crosses file systems,
      // so it takes the copy-and-delete branch.
      if
       (
        from.path.getFileSystem() == to.path.getFileSystem() &&
          (!Files.isDirectory(from.path) || from.fileSystem == null)
       )
       {
        Files.move(from.path, to.path, StandardCopyOption.REPLACE_EXISTING);
       }
      else
       {
        // Copying with overwrite merges into an existing target directory before the source is
        // deleted.
        copy(from.path, to.path, true);
        delete(from.path);
       }
     }
    finally
     {
      close(to, from);
     }
   }

  /**
   * The path of a file: URL, or of the entry of a jar: URL in the zip file
   * system of its archive. When other has the zip file system of the same
   * archive open, that one is shared.
   */
  private static Location open(URL url, Location other) throws IOException
   {
    Path        archive;
    FileSystem  fileSystem;

    // Any URL that is not jar: is taken as a path in the default file system, with no file system
    // to close.
    if (!"jar".equals(url.getProtocol()))
     {
      return new Location(Util.urlToFile(url).toPath(), null);
     }

    if (!isLocal(url))
     {
      throw new ProtocolException(url, 0, "Not a local archive: " + url);
     }

    // The archive path is absolute, so two jar: URLs naming the same archive by different relative
    // paths compare equal for sharing.
    archive = Util.urlToFile(Util.extractSubUrl(url)).toPath().toAbsolutePath();
    fileSystem =
      other != null && other.fileSystem != null && archive.equals(other.archive) ?
        other.fileSystem :
        FileSystems.newFileSystem(archive, (ClassLoader) null);

    // The entry is unescaped and rooted. Example: jar:file:/tmp/a.zip!/d%20e/f becomes the path
    // "/d e/f" in the zip file system of /tmp/a.zip.
    return
      new Location
       (
        fileSystem.getPath
         (
          "/" + Util.unescapeUriSpecials(Util.extractComposedUrlEntry(url))
         ),
        fileSystem,
        archive
       );
   }

  private static URL toJar(URL url) throws IOException
   {
    // Example: file:/tmp/a.zip becomes jar:file:/tmp/a.zip!/. Other URLs are returned unchanged.
    return
      "file".equals(url.getProtocol()) && Util.isArchive(url) ?
        new URL("jar:" + url.toString() + "!/") : url;
   }

  private static String trimSlash(String s)
   {
    // Removes at most one trailing slash.
    return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
   }

  public boolean useTrashBin(URL url)
   {
    // Only file: URLs go through the trash bin; archive entries are deleted directly.
    return "file".equals(url.getProtocol());
   }

  /**
   * The path of an opened URL, plus, for a jar: URL, the zip file system it lives in and the
   * absolute archive path used to match sharing. fileSystem is null for a file: URL, so close does
   * nothing then.
   */
  private static class Location
   {
    private Path        archive;
    private FileSystem  fileSystem;
    private Path        path;

    private Location(Path path, FileSystem fileSystem)
     {
      this(path, fileSystem, null);
     }

    private Location(Path path, FileSystem fileSystem, Path archive)
     {
      this.path = path;
      this.fileSystem = fileSystem;
      this.archive = archive;
     }

    private void close() throws IOException
     {
      if (fileSystem != null)
       {
        fileSystem.close();
       }
     }
   }
 }
