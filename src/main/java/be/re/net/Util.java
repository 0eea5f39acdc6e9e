/*
 * Works on URL text rather than parsed parts: UTF-8 percent-escaping and unescaping, splitting a
 * composed URL at its first "!/" into sub-URL and entry, converting between files and URLs, and
 * removing user info and queries. It also resolves "." and ".." segments lexically and parses HTTP
 * dates. Most helpers locate parts by the first "!/", the first "?" or "://", so these positions
 * drive their results.
 */
package be.re.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * URL helpers. Composed URLs have the form scheme:&lt;sub-URL&gt;!/&lt;entry&gt;
 * (jar:, jms: and jndi:).
 */
public class Util
 {
  /**
   * Punctuation kept unescaped in a single path segment. "/", "?", ";", ":" and "%" are left out,
   * so a segment can't split the path or look like an escape.
   */
  private static final String   SEGMENT_SAFE = "-._~!$&'()*+,=@";
  /**
   * Characters kept when escaping a whole URL; "%" is still kept only when it starts a valid
   * escape.
   */
  private static final String   URL_SAFE = "-._~!$&'()*+,;=:@/?#[]%";

  /**
   * ASCII letters, digits and safe characters are copied as they are. Anything else is encoded as
   * UTF-8, with each byte written as %XX. Example: a space becomes %20 and "é" becomes %C3%A9.
   */
  private static String escape(String s, String safe)
   {
    byte[]              bytes;
    char                c;
    StringBuilder       result = new StringBuilder();

    for (int i = 0; i < s.length(); ++i)
     {
      c = s.charAt(i);

      if
       (
        c < 128 &&
          (
            Character.isLetterOrDigit(c) ||
              (safe.indexOf(c) != -1 && (c != '%' || isEscape(s, i)))
          )
       )
       {
        result.append(c);
       }
      else
       {
        bytes =
          (
            Character.isHighSurrogate(c) && i + 1 < s.length() ?
              s.substring(i, ++i + 1) : String.valueOf(c)
          ).getBytes(StandardCharsets.UTF_8);

        for (int j = 0; j < bytes.length; ++j)
         {
          result.append('%').append(String.format("%02X", bytes[j] & 0xff));
         }
       }
     }

    return result.toString();
   }

  public static String escapeUriPathSegment(String segment)
   {
    return escape(segment, SEGMENT_SAFE);
   }

  /**
   * Builds a URL from text a user typed, escaping the characters that can't
   * occur in a URL.
   */
  public static URL escapedUrl(String url) throws MalformedURLException
   {
    return new URL(escape(url, URL_SAFE));
   }

  /**
   * The part after "!/" of a composed URL, still escaped and without a query.
   */
  public static String extractComposedUrlEntry(URL url)
   {
    // Example: jar:file:/a.zip!/d/e?x=1 gives "d/e". A URL without "!/" gives "".
    String      s = url.toString();
    int         index = s.indexOf("!/");

    if (index == -1)
     {
      return "";
     }

    s = s.substring(index + 2);

    return s.indexOf('?') != -1 ? s.substring(0, s.indexOf('?')) : s;
   }

  /**
   * The URL between "scheme:" and "!/" of a composed URL. Sub-URLs with a
   * scheme no stream handler knows, like a JNDI provider URL, are still
   * returned; they can't be opened.
   */
  public static URL extractSubUrl(URL url) throws MalformedURLException
   {
    // Example: jar:file:/a.zip!/x gives file:/a.zip. Without "!/", everything after "scheme:" is
    // used.
    String      s = url.toString();
    int         index = s.indexOf("!/");

    s =
      s.substring
       (
        url.getProtocol().length() + 1,
        index != -1 ? index : s.length()
       );

    try
     {
      return new URL(s);
     }
    catch (MalformedURLException e)
     {
      // Text with no colon has no scheme to rescue, so the parse error is rethrown.
      if (s.indexOf(':') == -1)
       {
        throw e;
       }

      return
        new URL
         (
          null,
          s,
          new URLStreamHandler()
           {
            protected URLConnection openConnection(URL u) throws IOException
             {
              throw new IOException("Can't open " + u);
             }
           }
         );
     }
   }

  public static URL fileToUrl(File file)
   {
    try
     {
      // toURI escapes the path, and toASCIIString also escapes non-ASCII characters.
      return new URL(file.getAbsoluteFile().toURI().toASCIIString());
     }
    catch (MalformedURLException e)
     {
      throw new RuntimeException(e);
     }
   }

  public static String getLastPathSegment(URL url)
   {
    // The segment is returned still escaped, and a trailing slash is ignored, so /a/b/ gives b.
    return lastSegment(url.getPath());
   }

  public static String getLastPathSegment(String url)
    throws MalformedURLException
   {
    return getLastPathSegment(new URL(url));
   }

  public static long httpDate(String date) throws IOException
   {
    try
     {
      // Returns milliseconds since the epoch for an RFC 1123 date; surrounding whitespace is
      // trimmed.
      return
        ZonedDateTime.parse(date.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).
          toInstant().toEpochMilli();
     }
    catch (DateTimeParseException e)
     {
      throw new IOException("Bad HTTP date: " + date);
     }
   }

  /**
   * Whether url lies below ancestor. A URL is not its own ancestor.
   */
  public static boolean isAncestor(URL ancestor, URL url)
    throws MalformedURLException
   {
    // User info and query are removed from both URLs first.
    String      prefix = stripQuery(stripUserInfo(ancestor.toString()));
    String      s = stripQuery(stripUserInfo(url.toString()));

    // The trailing slash keeps file:/a from being an ancestor of file:/ab, and the length test
    // keeps a URL from being its own ancestor.
    prefix = prefix.endsWith("/") ? prefix : (prefix + "/");

    return s.startsWith(prefix) && s.length() > prefix.length();
   }

  public static boolean isArchive(URL url)
   {
    String      path = url.getPath().toLowerCase();

    // The suffix test ignores case, and a composed URL is never an archive.
    return
      !isComposedUrl(url) && (path.endsWith(".zip") || path.endsWith(".jar"));
   }

  static boolean isComposedUrl(URL url)
   {
    return
      "jar".equals(url.getProtocol()) || "jms".equals(url.getProtocol()) ||
        "jndi".equals(url.getProtocol());
   }

  private static boolean isEscape(String s, int i)
   {
    // True when s has two hex digits right after index i.
    return
      i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) != -1 &&
        Character.digit(s.charAt(i + 2), 16) != -1;
   }

  public static boolean isUrl(String s)
   {
    try
     {
      new URL(s);

      return true;
     }
    catch (MalformedURLException e)
     {
      return false;
     }
   }

  private static String lastSegment(String path)
   {
    path =
      path.endsWith("/") ? path.substring(0, path.length() - 1) : path;

    return path.substring(path.lastIndexOf('/') + 1);
   }

  private static String normalize(String path)
   {
    List        result = new ArrayList();
    // The -1 limit keeps empty segments, so the leading "" of an absolute path and a trailing ""
    // from a final slash survive.
    String[]    segments = path.split("/", -1);

    for (int i = 0; i < segments.length; ++i)
     {
      if (segments[i].equals(".."))
       {
        // The first kept segment is never removed, so ".." can't climb above the root. Example:
        // "/.." gives "/".
        if (result.size() > 1)
         {
          result.remove(result.size() - 1);
         }
       }
      else if (!segments[i].equals("."))
       {
        result.add(segments[i]);
       }
     }

    // A trailing "." or ".." leaves a directory, so a slash is added. Example: "/a/b/../c" gives
    // "/a/c", and "/a/b/.." gives "/a/".
    return
      String.join("/", result) +
        (
          segments.length > 1 &&
            (
              segments[segments.length - 1].equals(".") ||
                segments[segments.length - 1].equals("..")
            ) ? "/" : ""
        );
   }

  /**
   * Removes the "." and ".." segments from the path, or from the entry of a
   * composed URL.
   */
  public static URL resolvePath(URL url) throws MalformedURLException
   {
    int         end;
    int         index;
    String      s = url.toString();

    // For a composed URL, index is the position of "/" in "!/", so only the entry is normalized,
    // as a rooted path.
    if (isComposedUrl(url) && s.indexOf("!/") != -1)
     {
      index = s.indexOf("!/") + 1;
     }
    else
     {
      // Otherwise the path starts after "scheme:" and, when the authority is not empty, after "//"
      // and the authority.
      index =
        url.getProtocol().length() + 1 +
          (
            url.getAuthority() != null && url.getAuthority().length() > 0 ?
              (url.getAuthority().length() + 2) : 0
          );
     }

    // The normalized path ends at the query, or at the fragment if there is no query; whatever
    // follows is kept as it is.
    end = s.indexOf('?', index);
    end = end == -1 ? s.indexOf('#', index) : end;
    end = end == -1 ? s.length() : end;

    // Example: jar:file:/a.zip!/d/../e becomes jar:file:/a.zip!/e.
    return
      new URL
       (
        url,
        s.substring(0, index) + normalize(s.substring(index, end)) +
          s.substring(end)
       );
   }

  public static URL setUserInfo(URL url, String userInfo)
    throws MalformedURLException
   {
    String      s = url.toString();
    int         start = url.getProtocol().length() + 3;

    if (url.getAuthority() == null || !s.startsWith("://", start - 3))
     {
      return url;
     }

    return
      new URL
       (
        s.substring(0, start) + (userInfo != null ? (userInfo + "@") : "") +
          s.substring
           (
            start +
              (url.getUserInfo() != null ? (url.getUserInfo().length() + 1) : 0)
           )
       );
   }

  public static String stripQuery(String url)
   {
    // Cuts at the first "?", wherever it occurs.
    return url.indexOf('?') != -1 ? url.substring(0, url.indexOf('?')) : url;
   }

  public static URL stripUserInfo(URL url)
   {
    try
     {
      return url.getUserInfo() == null ? url : setUserInfo(url, null);
     }
    catch (MalformedURLException e)
     {
      // Rebuilding a URL that was already parsed is not expected to fail, so the exception is
      // rethrown unchecked.
      throw new RuntimeException(e);
     }
   }

  public static String stripUserInfo(String url)
   {
    int         at;
    int         end;
    int         start = url.indexOf("://");

    if (start == -1)
     {
      return url;
     }

    start += 3;
    end = url.indexOf('/', start);
    end = end == -1 ? url.length() : end;
    at = url.lastIndexOf('@', end - 1);

    return at < start ? url : (url.substring(0, start) + url.substring(at + 1));
   }

  /**
   * Decodes the %XX escapes, taken as UTF-8 byte sequences.
   */
  public static String unescapeUriSpecials(String s)
   {
    ByteArrayOutputStream       bytes = new ByteArrayOutputStream();
    StringBuilder               result = new StringBuilder();

    for (int i = 0; i < s.length(); ++i)
     {
      // Consecutive escapes are gathered into bytes and decoded together, so %C3%A9 becomes one
      // "é". A "%" without two hex digits is kept literally, and "+" is not turned into a space.
      if (s.charAt(i) == '%' && isEscape(s, i))
       {
        bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
       }
      else
       {
        if (bytes.size() > 0)
         {
          result.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
          bytes.reset();
         }

        result.append(s.charAt(i));
       }
     }

    // Escaped bytes still pending at the end of s are decoded here.
    return
      result.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).
        toString();
   }

  public static File urlToFile(URL url)
   {
    // Only the path is used, unescaped; any host is ignored.
    return new File(unescapeUriSpecials(url.getPath()));
   }
 }
