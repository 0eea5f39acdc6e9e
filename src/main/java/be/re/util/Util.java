package be.re.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Miscellaneous static helpers.
 */
public class Util
 {
  /**
   * The forms parseDateTime tries, the most specific first.
   */
  private static final String[] DATE_TIME_FORMATS =
   {
    "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm",
    "yyyy-MM-dd"
   };

  public static <K, V> Map<K, V> createMap(Pair<K, V>[] pairs)
   {
    Map<K, V>      result = new HashMap<K, V>();

    for(int i = 0; i < pairs.length; i++)
     result.put(pairs[i].first, pairs[i].second);
    return result;
   }

  /**
   * An RFC 3339 timestamp in UTC, which parseTimestamp reads back.
   */
  public static String createTimestamp(long time)
   {
    SimpleDateFormat     format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new java.util.Date(time));
   }

  public static <T> Set<T> difference(Collection<? extends T> c1, Collection<?> c2)
   {
    Set<T>       result = new LinkedHashSet<T>(c1);

    result.removeAll(c2);
    return result;
   }

  /**
   * The first throwable in the cause chain of e, e included, that is an instance of type.
   */
  public static Throwable getCause(Throwable e, Class<?> type)
   {
    for(Throwable t = e; t != null; t = t.getCause() != t ? t.getCause() : null)
     if(type.isInstance(t))
      return t;
    return null;
   }

  public static String getLanguageTag(Locale locale)
   {
    return locale.toLanguageTag().toLowerCase();
   }

  public static String getLastPathSegment(String path)
   {
    String[]     segments = getPathSegments(path);

    return segments.length > 0 ? segments[segments.length - 1] : "";
   }

  public static Locale getLocale(String languageTag)
   {
    return Locale.forLanguageTag(languageTag);
   }

  /**
   * A directory in the user's home directory for the package of c, created when absent.
   */
  public static File getPackageStorage(Class<?> c)
   {
    File         result = new File(new File(System.getProperty("user.home"), ".be.re"),
                  c.getPackage() != null ? c.getPackage().getName() : "default");

    result.mkdirs();
    return result;
   }

  public static String[] getPathSegments(String path)
   {
    return split(path, "/");
   }

  /**
   * The bundle of this package with the Dublin Core labels. The base bundle is English and other
   * locales never fall back to the default locale.
   */
  public static ResourceBundle getResourceBundle(Locale locale)
   {
    return ResourceBundle.getBundle("be.re.util.res.Res", locale,
     ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
   }

  public static boolean isDouble(String s)
   {
    try
     {
      Double.parseDouble(s);
      return true;
     }
    catch(NumberFormatException e)
     {
      return false;
     }
   }

  public static boolean isInteger(String s)
   {
    try
     {
      Integer.parseInt(s);
      return true;
     }
    catch(NumberFormatException e)
     {
      return false;
     }
   }

  public static boolean isLong(String s)
   {
    try
     {
      Long.parseLong(s);
      return true;
     }
    catch(NumberFormatException e)
     {
      return false;
     }
   }

  public static boolean isMac()
   {
    return System.getProperty("os.name").toLowerCase().startsWith("mac");
   }

  /**
   * True when the time in local time is not midnight, which parseDateTime gives a date without a
   * time.
   */
  public static boolean isTimeSet(long time)
   {
    Calendar     calendar = Calendar.getInstance();

    calendar.setTimeInMillis(time);
    return
     calendar.get(Calendar.HOUR_OF_DAY) != 0 || calendar.get(Calendar.MINUTE) != 0 ||
      calendar.get(Calendar.SECOND) != 0 || calendar.get(Calendar.MILLISECOND) != 0;
   }

  public static boolean isWindows()
   {
    return System.getProperty("os.name").toLowerCase().startsWith("windows");
   }

  public static String list(String[] items, String separator)
   {
    return list(items, separator, 0, items.length);
   }

  /**
   * Joins items from up to but not including to.
   */
  public static String list(String[] items, String separator, int from, int to)
   {
    StringBuilder      result = new StringBuilder();

    for(int i = from; i < to; i++)
     result.append(i > from ? separator : "").append(items[i]);
    return result.toString();
   }

  /**
   * A date or date-time in local time, or -1 when s has none of the accepted forms.
   */
  public static long parseDateTime(String s)
   {
    java.util.Date       date;
    SimpleDateFormat     format;
    ParsePosition        position;

    for(int i = 0; i < DATE_TIME_FORMATS.length; i++)
     {
      format = new SimpleDateFormat(DATE_TIME_FORMATS[i]);
      format.setLenient(false);
      position = new ParsePosition(0);
      date = format.parse(s.trim(), position);
      if(date != null && position.getIndex() == s.trim().length())
       return date.getTime();
     }
    return -1;
   }

  /**
   * An ISO 8601 timestamp with or without an offset (local time then), or -1 when unparseable.
   */
  public static long parseTimestamp(String s)
   {
    try
     {
      return OffsetDateTime.parse(s.trim()).toInstant().toEpochMilli();
     }
    catch(RuntimeException e)
     {
      try
       {
        return LocalDateTime.parse(s.trim()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
       }
      catch(RuntimeException e2)
       {
        return -1;
       }
     }
   }

  /**
   * Converts a wildcard pattern with *, ? and [...] (a leading ! or ^ negates) to a regular
   * expression. Other characters match literally.
   */
  public static String patternToRegexp(String pattern)
   {
    StringBuilder      result = new StringBuilder();
    StringBuilder      literal = new StringBuilder();

    for(int i = 0; i < pattern.length(); i++)
     {
      char             c = pattern.charAt(i);
      int              end = c == '[' ? pattern.indexOf(']', i + 2) : -1;

      if(c == '*' || c == '?' || end != -1)
       {
        if(literal.length() > 0)
         result.append(java.util.regex.Pattern.quote(literal.toString()));
        literal.setLength(0);
        result.append(c == '*' ? ".*" : c == '?' ? "." :
          "[" + pattern.substring(i + 1, end).replaceFirst("^!", "^") + "]");
        i = Math.max(i, end);
       }
      else
       literal.append(c);
     }
    if(literal.length() > 0)
     result.append(java.util.regex.Pattern.quote(literal.toString()));
    return result.toString();
   }

  public static void printStackTrace(Throwable e)
   {
    e.printStackTrace();
   }

  /**
   * One entry per line, trimmed. Blank lines and lines starting with # are skipped.
   */
  public static String[] readLineConfig(InputStream in) throws IOException
   {
    BufferedReader     reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    List<String>       result = new ArrayList<String>();

    for(String line = reader.readLine(); line != null; line = reader.readLine())
     if(line.trim().length() > 0 && !line.trim().startsWith("#"))
      result.add(line.trim());
    return result.toArray(new String[0]);
   }

  /**
   * Splits on any of the separator characters, dropping empty tokens.
   */
  public static String[] split(String s, String separators)
   {
    StringTokenizer    tokenizer = new StringTokenizer(s, separators);
    List<String>       result = new ArrayList<String>();

    while(tokenizer.hasMoreTokens())
     result.add(tokenizer.nextToken());
    return result.toArray(new String[0]);
   }

  public static <T> Set<T> union(Collection<? extends T> c1, Collection<? extends T> c2)
   {
    Set<T>       result = new LinkedHashSet<T>(c1);

    result.addAll(c2);
    return result;
   }
 }
