/*
 * Serves http and https URLs as WebDAV resources through a shared Client, using PROPFIND for
 * existence and listings, MKCOL and PUT for creation, DELETE, BIND, and COPY or MOVE requests sent
 * with HTTPClient. Listings are built from multistatus responses into rows of name, size and
 * modification cells, where the name cell carries lock and checkout flags for the renderer. User
 * info is stripped for comparisons and for the Destination header, and put back on listed member
 * URLs.
 */
package be.re.net;

import be.re.util.MimeType;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;
import java.awt.Frame;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeSet;
import javax.swing.JOptionPane;
import org.w3c.dom.Element;

/**
 * The protocol handler for http and https URLs, which it treats as WebDAV
 * resources. The credentials in the user info of a URL are put on the URLs it
 * derives from it.
 */
public class URLManagerDAV implements URLManager.ProtocolHandler
 {
  private static final String      DAV = "DAV:";
  /**
   * The properties asked for in listings; exists asks only for the first one.
   */
  private static final ExpandedName[]  PROPERTIES =
    {
      new ExpandedName(DAV, "resourcetype"),
      new ExpandedName(DAV, "getcontentlength"),
      new ExpandedName(DAV, "getlastmodified"),
      new ExpandedName(DAV, "checked-out"),
      new ExpandedName(DAV, "lockdiscovery")
    };

  private Client                   client = new Client();

  /**
   * Asks the content type of a new document when its name doesn't tell it.
   */
  public static class ContentTypeDialog
   {
    private static Frame  defaultOwner;

    /**
     * Returns the chosen type, or null when the user cancels.
     */
    public static String
    ask(URL url)
     {
      ResourceBundle  bundle =
        ResourceBundle.getBundle("be.re.net.res.URLManagerDAV");
      TreeSet         types = new TreeSet();

      // A TreeSet makes the choices sorted and free of duplicates.
      for (MimeType.LabeledMimeType type: MimeType.getKnownLabeledMimeTypes())
       {
        types.addAll(Arrays.asList(type.getMimeTypes()));
       }

      // Ensures the preselected default is among the choices.
      types.add("application/octet-stream");

      return
        (String)
          JOptionPane.showInputDialog(defaultOwner,
            bundle.getString("msg_content_type") + " " +
            Util.unescapeUriSpecials(Util.getLastPathSegment(url)),
            bundle.getString("title_content_type"),
            JOptionPane.QUESTION_MESSAGE, null, types.toArray(),
            "application/octet-stream");
     }

    public static void
    setDefaultOwner(Frame owner)
     {
      defaultOwner = owner;
     }
   }

  /**
   * A table cell with parameters for the renderer, such as "locked" and
   * "checkedout" set to "true".
   */
  public static class Property extends URLManager.Property
   {
    private Properties  parameters = new Properties();

    public Property(String name, Object value, boolean identifier, URL url)
     {
      super(name, value, identifier, url);
     }

    public Properties
    getParameters()
     {
      return parameters;
     }
   }

  /**
   * The manager is not needed for WebDAV.
   */
  public URLManagerDAV(URLManager manager)
   {
   }

  /**
   * Only within one server.
   */
  public boolean
  canCopy(URL source, URL destination)
   {
    return
      source.getProtocol().equals(destination.getProtocol()) &&
        source.getHost().equalsIgnoreCase(destination.getHost()) &&
        source.getPort() == destination.getPort();
   }

  public boolean
  canMove(URL source, URL destination)
   {
    return canCopy(source, destination);
   }

  public void
  copy(URL source, URL destination, boolean overwrite) throws IOException
   {
    transfer("COPY", source, destination, overwrite);
   }

  public URL
  create(URL url, boolean container) throws IOException
   {
    String  type;

    // A collection URL is given a trailing slash before MKCOL, and that form is returned.
    if (container)
     {
      url = url.toString().endsWith("/") ? url : new URL(url.toString() + "/");
      client.mkcol(url);

      return url;
     }

    type = MimeType.getContentTypeFromName(url.getPath());

    // A cancelled dialog gives null, which falls back to "application/octet-stream" below.
    if (type == null && URLManager.isInteractive())
     {
      type = ContentTypeDialog.ask(url);
     }

    try
     (
      Client.Response response =
        client.put(url, null, type != null ? type : "application/octet-stream", null)
     )
     {
      // Any status outside 2xx turns into an exception.
      if (response.getStatusCode() / 100 != 2)
       {
        be.re.webdav.Util.throwException(response);
       }
     }

    return url;
   }

  public void
  destroy(URL url) throws IOException
   {
    client.delete(url);
   }

  public boolean
  equal(URL url1, URL url2)
   {
    return
      trimSlash(Util.stripUserInfo(url1).toString()).
        equals(trimSlash(Util.stripUserInfo(url2).toString()));
   }

  public boolean
  exists(URL url) throws IOException
   {
    // A Depth 0 PROPFIND: 404 means absent, 207 means present, and any other status throws.
    try
     (
      Client.Response response =
        client.propfindSpecific(url, new ExpandedName[] {PROPERTIES[0]}, "0")
     )
     {
      if (response.getStatusCode() == 404)
       {
        return false;
       }

      if (response.getStatusCode() != 207)
       {
        be.re.webdav.Util.throwException(response);
       }

      return true;
     }
   }

  public URL[]
  getContained(URL url) throws IOException
   {
    URLManager.Property[][]  properties = getContainedProperties(url);
    URL[]                    result = new URL[properties.length];

    for (int i = 0; i < result.length; ++i)
     {
      result[i] = properties[i][0].url;
     }

    return result;
   }

  /**
   * One row per member: the name (the identifier, ending in "/" for a
   * collection), the size and the modification date. The URLs get the user
   * info of url.
   */
  public URLManager.Property[][]
  getContainedProperties(final URL url) throws IOException
   {
    // Keyed by member URL string and kept in response order, so several responses for one href
    // fill the same row.
    final Map  rows = new LinkedHashMap();

    try (Client.Response response = client.propfindSpecific(url, PROPERTIES, "1"))
     {
      be.re.webdav.Util.readPropertyList(url, response,
        new be.re.webdav.Util.PropertyHandler() { public boolean
        handle(URL href, Element[] properties, int statusCode)
        throws IOException {
        URL                    member = Util.setUserInfo(href, url.getUserInfo());
        // The listed collection itself is in a Depth 1 response and is skipped.
        URLManager.Property[]  row;  if (equal(member, url)) {
        return true; }  row = (URLManager.Property[]) rows.get(member.toString()); 
        if (row == null) { row = new URLManager.Property[] {
        new Property("name",
        Util.unescapeUriSpecials(Util.getLastPathSegment(member)), true, member),
        new URLManager.Property("size", null, false, member),
        new URLManager.Property("modified", null, false, member) }; 
        rows.put(member.toString(), row); } 
        // Only properties reported with status 200 are applied to the row.
        for (int i = 0; statusCode == 200 && i < properties.length; ++i) {
        set(row, properties[i]); }  return true; } }, false);
     }

    return
      (URLManager.Property[][])
        rows.values().toArray(new URLManager.Property[0][]);
   }

  public boolean
  isContainer(URL url) throws IOException
   {
    return be.re.webdav.Util.isCollection(url);
   }

  public boolean
  link(URL url, URL newBinding) throws IOException
   {
    client.bind(URLManager.getParent(newBinding),
      Util.getLastPathSegment(newBinding), url);

    return true;
   }

  public void
  move(URL source, URL destination) throws IOException
   {
    transfer("MOVE", source, destination, false);
   }

  private static void
  set(URLManager.Property[] row, Element property) throws IOException
   {
    String  name = property.getLocalName();
    String  text = property.getTextContent().trim();

    // A collection gets a trailing slash on its name and, if missing, on the URL of all three
    // cells of the row.
    if ("resourcetype".equals(name))
     {
      if
       (
        property.getElementsByTagNameNS(DAV, "collection").getLength() > 0 &&
          !((String) row[0].value).endsWith("/")
       )
       {
        row[0].value = row[0].value + "/";

        if (!row[0].url.toString().endsWith("/"))
         {
          row[0].url = new URL(row[0].url.toString() + "/");
          row[1].url = row[0].url;
          row[2].url = row[0].url;
         }
       }
     }
    else if ("getcontentlength".equals(name) && text.length() > 0)
     {
      // An empty size or date leaves that cell's value null.
      row[1].value = Long.valueOf(text);
     }
    else if ("getlastmodified".equals(name) && text.length() > 0)
     {
      row[2].value = new Date(Util.httpDate(text));
     }
    else if ("checked-out".equals(name))
     {
      ((Property) row[0]).getParameters().setProperty("checkedout", "true");
     }
    else if
     (
      "lockdiscovery".equals(name) &&
        property.getElementsByTagNameNS(DAV, "activelock").getLength() > 0
     )
     {
      ((Property) row[0]).getParameters().setProperty("locked", "true");
     }
   }

  private void
  transfer(String method, URL source, URL destination, boolean overwrite)
    throws IOException
   {
    Map                  headers = new LinkedHashMap();
    HTTPClient.Response  response;

    // The Destination header carries no credentials; Depth infinity applies the method to a whole
    // collection tree.
    headers.put("Destination", Util.stripUserInfo(destination).toString());
    headers.put("Overwrite", overwrite ? "T" : "F");
    headers.put("Depth", "infinity");
    response = HTTPClient.request(method, source, null, headers);

    try
     {
      if (response.getStatusCode() / 100 != 2)
       {
        throw
          new ProtocolException(source, response.getStatusCode(),
            be.re.webdav.Util.getReasonPhrase(method, response.getStatusCode()));
       }
     }
    finally
     {
      // The response is closed whether or not the status is accepted.
      response.close();
     }
   }

  private static String
  trimSlash(String url)
   {
    // Removes at most one trailing slash.
    return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
   }

  public boolean
  useTrashBin(URL url)
   {
    return false;
   }

 } // URLManagerDAV
