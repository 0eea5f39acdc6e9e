/*
 * Answers questions about MIME type strings and file names from two fixed tables: EXTENSIONS pairs
 * a lower-case extension with a type, and LABELS puts a display label before the types it covers.
 * getMediaType, getSubtype and getMimeTypeLabel first cut a type down with stripParameters, and
 * getMimeTypeIcon goes through getMediaType, while getParameter reads only the part
 * stripParameters cuts away. No method writes to the tables.
 */
package be.re.util;

import java.net.URL;
import java.util.Locale;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * MIME types: parts of a type string, the type of a file name, labels and icons.
 */
public class MimeType
 {
  /**
   * Extension and type.
   */
  private static final String[][]  EXTENSIONS =
   {
    {"aif", "audio/x-aiff"}, {"aiff", "audio/x-aiff"}, {"au", "audio/basic"},
    {"avi", "video/x-msvideo"}, {"bmp", "image/bmp"}, {"css", "text/css"}, {"csv", "text/csv"},
    {"doc", "application/msword"},
    {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
    {"gif", "image/gif"}, {"gz", "application/gzip"}, {"htm", "text/html"},
    {"html", "text/html"}, {"jar", "application/java-archive"}, {"java", "text/x-java"},
    {"jpeg", "image/jpeg"}, {"jpg", "image/jpeg"}, {"js", "application/javascript"},
    {"json", "application/json"}, {"mid", "audio/midi"}, {"midi", "audio/midi"},
    {"mov", "video/quicktime"}, {"mp3", "audio/mpeg"}, {"mp4", "video/mp4"},
    {"mpeg", "video/mpeg"}, {"mpg", "video/mpeg"}, {"odp", "application/vnd.oasis.opendocument.presentation"},
    {"ods", "application/vnd.oasis.opendocument.spreadsheet"},
    {"odt", "application/vnd.oasis.opendocument.text"}, {"pdf", "application/pdf"},
    {"png", "image/png"}, {"ppt", "application/vnd.ms-powerpoint"},
    {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
    {"ps", "application/postscript"}, {"rtf", "application/rtf"}, {"svg", "image/svg+xml"},
    {"tar", "application/x-tar"}, {"tif", "image/tiff"}, {"tiff", "image/tiff"},
    {"txt", "text/plain"}, {"wav", "audio/x-wav"}, {"xhtml", "application/xhtml+xml"},
    {"xls", "application/vnd.ms-excel"},
    {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
    {"xml", "application/xml"}, {"xsl", "application/xslt+xml"}, {"xslt", "application/xslt+xml"},
    {"zip", "application/zip"}
   };

  /**
   * Label followed by the types under it.
   */
  private static final String[][]  LABELS =
   {
    {"Archive", "application/zip", "application/x-tar", "application/gzip", "application/java-archive"},
    {"Audio", "audio/mpeg", "audio/x-wav", "audio/x-aiff", "audio/basic", "audio/midi"},
    {"CSS stylesheet", "text/css"},
    {"GIF image", "image/gif"},
    {"HTML document", "text/html", "application/xhtml+xml"},
    {"Java source", "text/x-java"},
    {"JavaScript", "application/javascript"},
    {"JPEG image", "image/jpeg"},
    {"JSON", "application/json"},
    {"OpenDocument presentation", "application/vnd.oasis.opendocument.presentation"},
    {"OpenDocument spreadsheet", "application/vnd.oasis.opendocument.spreadsheet"},
    {"OpenDocument text", "application/vnd.oasis.opendocument.text"},
    {"PDF document", "application/pdf"},
    {"Plain text", "text/plain", "text/csv"},
    {"PNG image", "image/png"},
    {"PostScript", "application/postscript"},
    {"Presentation", "application/vnd.ms-powerpoint",
      "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
    {"RTF document", "application/rtf"},
    {"Spreadsheet", "application/vnd.ms-excel",
      "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
    {"SVG image", "image/svg+xml"},
    {"TIFF image", "image/tiff"},
    {"BMP image", "image/bmp"},
    {"Video", "video/mpeg", "video/mp4", "video/quicktime", "video/x-msvideo"},
    {"Word document", "application/msword",
      "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
    {"XML document", "application/xml", "text/xml"},
    {"XSLT stylesheet", "application/xslt+xml"}
   };

  /**
   * The type of the name's extension, or null when it is unknown. A query or fragment is ignored.
   */
  public static String getContentTypeFromName(String name)
   {
    int          index;
    String       extension;

    // Everything from the first ? or # onwards goes, so "docs/a.pdf?v=2#top" is read as
    // "docs/a.pdf".
    name = name.replaceFirst("[?#].*$", "");
    // A dot separates an extension only when no slash follows it: "dir.v2/readme" and "readme"
    // both give null, while "a.tar.gz" takes its last dot and yields "gz".
    if((index = name.lastIndexOf('.')) == -1 || name.indexOf('/', index) != -1)
     return null;
    // Locale.ROOT keeps "JPG" matching "jpg" whatever the default locale; a trailing dot leaves an
    // empty extension, which matches no row and gives null.
    extension = name.substring(index + 1).toLowerCase(Locale.ROOT);
    for(int i = 0; i < EXTENSIONS.length; i++)
     if(EXTENSIONS[i][0].equals(extension))
      return EXTENSIONS[i][1];
    return null;
   }

  public static LabeledMimeType[] getKnownLabeledMimeTypes()
   {
    LabeledMimeType[]    result = new LabeledMimeType[LABELS.length];
    String[]             types;

    // Column 0 of each row is the label and the rest are its types, so the three-string "Plain
    // text" row becomes a label with text/plain and text/csv; the copy means changing a returned
    // types array leaves LABELS untouched.
    for(int i = 0; i < LABELS.length; i++)
     {
      types = new String[LABELS[i].length - 1];
      System.arraycopy(LABELS[i], 1, types, 0, types.length);
      result[i] = new LabeledMimeType(LABELS[i][0], types);
     }
    return result;
   }

  /**
   * The part before the slash, in lower case.
   */
  public static String getMediaType(String mimeType)
   {
    String       type = stripParameters(mimeType);

    // With no slash the whole stripped string is returned, so "Text/HTML; charset=utf-8" gives
    // "text" and "TEXT" gives "text".
    return type.substring(0, type.indexOf('/') != -1 ? type.indexOf('/') : type.length());
   }

  /**
   * An icon for the media type of mimeType, or null when there is none.
   */
  public static Icon getMimeTypeIcon(String mimeType)
   {
    // The relative name resolves inside this class's package, so "image/png" looks for
    // res/mime_image.png there; one icon serves a whole media type.
    URL          url = MimeType.class.getResource("res/mime_" + getMediaType(mimeType) + ".png");

    return url != null ? new ImageIcon(url) : null;
   }

  public static String getMimeTypeLabel(String mimeType)
   {
    String       type = stripParameters(mimeType);

    // Column 0 is skipped as the label; the first row holding the stripped type supplies the
    // label, and an unknown type gives null.
    for(int i = 0; i < LABELS.length; i++)
     for(int j = 1; j < LABELS[i].length; j++)
      if(LABELS[i][j].equals(type))
       return LABELS[i][0];
    return null;
   }

  /**
   * The value of parameter name, without quotes, or null when it is absent.
   */
  public static String getParameter(String mimeType, String name)
   {
    String[]     parts = mimeType.split(";");
    int          index;

    // Part 0 is the type itself; parts without = are skipped, names match ignoring case and the
    // first match wins, so "charset" finds "text/plain; Charset="utf-8"" and returns utf-8.
    for(int i = 1; i < parts.length; i++)
     if((index = parts[i].indexOf('=')) != -1 &&
      parts[i].substring(0, index).trim().equalsIgnoreCase(name))
      return parts[i].substring(index + 1).trim().replaceAll("^\"|\"$", "");
    return null;
   }

  /**
   * The part after the slash, without parameters, in lower case.
   */
  public static String getSubtype(String mimeType)
   {
    String       type = stripParameters(mimeType);

    // Unlike getMediaType, a type with no slash gives an empty string here, not the whole type.
    return type.indexOf('/') != -1 ? type.substring(type.indexOf('/') + 1) : "";
   }

  private static String stripParameters(String mimeType)
   {
    // Only the text before the first semicolon counts, so " Image/PNG ;q=1" becomes "image/png".
    return
     (mimeType.indexOf(';') != -1 ? mimeType.substring(0, mimeType.indexOf(';')) : mimeType).trim().
      toLowerCase(Locale.ROOT);
   }

  /**
   * A display label with the types it stands for.
   */
  public static class LabeledMimeType
   {
    private String       label;
    private String[]     mimeTypes;

    /**
     * Private, so instances come only from getKnownLabeledMimeTypes.
     */
    private LabeledMimeType(String label, String[] mimeTypes)
     {
      this.label = label;
      this.mimeTypes = mimeTypes;
     }

    public String getLabel()
     {
      return label;
     }

    public String[] getMimeTypes()
     {
      // Returns the stored array itself, so a caller's changes show in later calls on this object.
      return mimeTypes;
     }

    public String toString()
     {
      return label;
     }
   }
 }
