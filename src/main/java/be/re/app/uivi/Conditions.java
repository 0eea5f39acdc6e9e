/*
 * Wildcard and file-attribute predicates over URLs. Every public one takes a URL plus a string
 * argument, used or not, and returns one of the four codes. Name predicates match the last path
 * segment. Path predicates match the whole URL and also test the pattern's prefix up to its first
 * '*' to pick between the plain and PRUNE codes. File-attribute predicates only test file URLs:
 * for other protocols, and for failing file URLs that are archives, they give FALSE_PRUNE instead
 * of FALSE.
 */
package be.re.app.uivi;

import be.re.io.DevNullOutputStream;
import be.re.io.StreamConnector;
import be.re.net.URLManager;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class Conditions
{
  public static final int FALSE = 0;
  public static final int FALSE_PRUNE = 1;
  public static final int TRUE = 2;
  public static final int TRUE_PRUNE = 3;

  public static int caseInsensitiveName(URL url, String pattern)
  {
    String path = be.re.net.Util.unescapeUriSpecials(url.toString()).toLowerCase();

    // Same as name, except that both the segment and the pattern are lowercased.
    return(
      Pattern.matches(
        be.re.util.Util.patternToRegexp(pattern.toLowerCase()),
        path.charAt(path.length() - 1) == '/' ?
          path.substring(path.lastIndexOf('/', path.length() - 2) + 1, path.length() - 1) :
          path.substring(path.lastIndexOf('/') + 1)) ? TRUE : FALSE);
  }

  public static int caseInsensitivePath(URL url, String pattern)
  {
    String string = be.re.net.Util.unescapeUriSpecials(url.toString().toLowerCase());
    boolean matchItself = Pattern.matches(
      be.re.util.Util.patternToRegexp(pattern.toLowerCase()), string);
    // Same logic as path, with the pattern and URL lowercased.
    boolean matchChild =
      pattern.indexOf('*') == 0 ||
      Pattern.matches(be.re.util.Util.patternToRegexp(
        (pattern.indexOf('*') > 0 ? pattern.substring(0, pattern.indexOf('*') + 1).toLowerCase() : pattern.toLowerCase())),
        be.re.net.Util.isArchive(url) ? ("jar:" + string + "!/") : string);

    return(matchItself && matchChild ? TRUE :
      matchItself && !matchChild ? TRUE_PRUNE :
      !matchItself && !matchChild ? FALSE_PRUNE :
      FALSE);
  }

  public static int isContainer(URL url, String param)
    throws IOException
  {
    // A new URLManager is made on each call, and the two container tests never return a PRUNE
    // code.
    return(new URLManager().isContainer(url) ? TRUE : FALSE);
  }

  public static int isHidden(URL url, String param)
  {
    return(
      "file".equals(url.getProtocol()) &&
        be.re.net.Util.urlToFile(url).isHidden() ?
      TRUE :
      "file".equals(url.getProtocol()) && !be.re.net.Util.isArchive(url) ?
      FALSE :
      FALSE_PRUNE);
  }

  public static int isNonContainer(URL url, String param)
    throws IOException
  {
    return(new URLManager().isContainer(url) ? FALSE : TRUE);
  }

  public static int modifiedBefore(URL url, String param)
    throws Exception
  {
    // The date is parsed only for file URLs, so a bad date goes unnoticed for other protocols.
    // before is strict, while since includes the exact time.
    return(
      "file".equals(url.getProtocol()) &&
        be.re.net.Util.urlToFile(url).lastModified() < parseDate(param).getTime() ?
      TRUE :
      "file".equals(url.getProtocol()) && !be.re.net.Util.isArchive(url) ?
      FALSE :
      FALSE_PRUNE);
  }

  public static int modifiedSince(URL url, String param)
    throws Exception
  {
    return(
      "file".equals(url.getProtocol()) &&
        be.re.net.Util.urlToFile(url).lastModified() >= parseDate(param).getTime() ?
      TRUE :
      "file".equals(url.getProtocol()) && !be.re.net.Util.isArchive(url) ?
      FALSE :
      FALSE_PRUNE);
  }

  public static int name(URL url, String pattern)
  {
    String path = be.re.net.Util.unescapeUriSpecials(url.toString());

    // The last segment is taken with any trailing slash dropped: file:/a/b/ gives b and
    // file:/a/c.txt gives c.txt. Pattern.matches requires the whole segment to match.
    return(
      Pattern.matches(
        be.re.util.Util.patternToRegexp(pattern),
        path.charAt(path.length() - 1) == '/' ?
          path.substring(path.lastIndexOf('/', path.length() - 2) + 1, path.length() - 1) :
          path.substring(path.lastIndexOf('/') + 1)) ? TRUE : FALSE);
  }

  /**
   * A -1 from parseDateTime is taken as failure and reported with the localized date_error
   * message, which names the input.
   */
  private static Date parseDate(String string)
    throws Exception
  {
    long time = be.re.util.Util.parseDateTime(string);

    if (time == -1)
    {
      throw(new Exception(
        MessageFormat.format(Util.getResource("date_error"),
        new Object[]{ string })));
    }

    return(new Date(time));
  }

  public static int path(URL url, String pattern)
  {
    String string = be.re.net.Util.unescapeUriSpecials(url.toString());
    boolean matchItself = Pattern.matches(be.re.util.Util.patternToRegexp(pattern), string);
    boolean matchChild =
      pattern.indexOf('*') == 0 ||
      Pattern.matches(be.re.util.Util.patternToRegexp(
        (pattern.indexOf('*') > 0 ? pattern.substring(0, pattern.indexOf('*') + 1) : pattern)),
        be.re.net.Util.isArchive(url) ? ("jar:" + string + "!/") : string);

    return(matchItself && matchChild ? TRUE :
      matchItself && !matchChild ? TRUE_PRUNE :
      !matchItself && !matchChild ? FALSE_PRUNE :
      FALSE);
  }

  public static int readOnly(URL url, String param)
  {
    // TRUE requires the file to be readable and not writable.
    return(
      "file".equals(url.getProtocol()) &&
        be.re.net.Util.urlToFile(url).canRead() &&
        !be.re.net.Util.urlToFile(url).canWrite() ?
      TRUE :
      "file".equals(url.getProtocol()) && !be.re.net.Util.isArchive(url) ?
      FALSE :
      FALSE_PRUNE);
  }

  public static int readable(URL url, String param)
  {
    return(
      "file".equals(url.getProtocol()) &&
        be.re.net.Util.urlToFile(url).canRead() ?
      TRUE :
      "file".equals(url.getProtocol()) && !be.re.net.Util.isArchive(url) ?
      FALSE :
      FALSE_PRUNE);
  }

  public static int size(URL url, String param)
  {
    // Long.parseLong runs only for file URLs, so a non-numeric size throws NumberFormatException
    // there but not for other protocols.
    return(
      "file".equals(url.getProtocol()) &&
        be.re.net.Util.urlToFile(url).length() == Long.parseLong(param) ?
      TRUE :
      "file".equals(url.getProtocol()) && !be.re.net.Util.isArchive(url) ?
      FALSE :
      FALSE_PRUNE);
  }

  public static int sizeGreaterThan(URL url, String param)
  {
    return(
      "file".equals(url.getProtocol()) &&
        be.re.net.Util.urlToFile(url).length() > Long.parseLong(param) ?
      TRUE :
      "file".equals(url.getProtocol()) && !be.re.net.Util.isArchive(url) ?
      FALSE :
      FALSE_PRUNE);
  }

  public static int sizeLessThan(URL url, String param)
  {
    return(
      "file".equals(url.getProtocol()) &&
        be.re.net.Util.urlToFile(url).length() < Long.parseLong(param) ?
      TRUE :
      "file".equals(url.getProtocol()) && !be.re.net.Util.isArchive(url) ?
      FALSE :
      FALSE_PRUNE);
  }

  public static int system(URL url, String param)
    throws Exception
  {
    // A non-file URL with a '#' in the command gives FALSE_PRUNE without running anything.
    if (!"file".equals(url.getProtocol()) && param.indexOf('#') != -1)
    {
      return(FALSE_PRUNE);
    }

    Process process =
      Runtime.getRuntime().exec(Util.createCommandArray(param,
        new String[]
          {
            url.toString()
          }));

    // Output and error are handed to StreamConnector instances writing to DevNullOutputStream, and
    // standard input is closed before waiting. Exit code 0 gives TRUE; any other code gives FALSE.
    new StreamConnector(process.getInputStream(), new DevNullOutputStream());
    new StreamConnector(process.getErrorStream(), new DevNullOutputStream());
    process.getOutputStream().close();
    process.waitFor();
    return(process.exitValue() == 0 ? TRUE : FALSE);
  }

  public static int writable(URL url, String param)
  {
    return(
      "file".equals(url.getProtocol()) &&
        be.re.net.Util.urlToFile(url).canWrite() ?
      TRUE :
      "file".equals(url.getProtocol()) && !be.re.net.Util.isArchive(url) ?
      FALSE :
      FALSE_PRUNE);
  }
}
