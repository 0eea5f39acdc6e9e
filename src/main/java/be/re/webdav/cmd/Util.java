package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.io.StreamConnector;
import be.re.net.ProtocolException;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * What the WebDAV commands share: their resource bundle, the reporting of outcomes, the lookup of
 * principals, views, activities and labels on the server, and the parsing of a version tree.
 * Reports go to standard output (errors to standard error) and, when Uivi runs, to one report
 * window that is found again by its name, because each command is loaded by its own class loader.
 */
public final class Util
 {
  private static final String   DAV = "DAV:";
  private static final String   REPORT_WINDOW = "be.re.webdav.cmd.report";

  /**
   * One version of a version tree. All URLs are absolute and without user info.
   */
  public static class VersionEntry
   {
    public String[]   activitySet = new String[0];
    public String[]   autoMergeSet = new String[0];
    public String     comment;
    public String     creationDate;
    public String     creator;
    public boolean    hasCheckOutSet;
    public String[]   labels = new String[0];
    public String     lastModified;
    public String     length;
    public String[]   mergeSet = new String[0];
    public String     name;
    public boolean    selectedCheckedIn;
    public boolean    selectedCheckedOut;
    public String[]   successors = new String[0];
    public String     url;
   }

  /**
   * The localised label of a pseudo-principal or principal string, or the name when it has none.
   */
  private static String label(String name)
   {
    try
     {
      return getResource("label_" + name);
     }
    catch (MissingResourceException e)
     {
      return name;
     }
   }

  /**
   * A version tree entry is recognised by its DAV:version-name, wherever it sits in the report.
   */
  private static void addVersions(URL base, Element element, Map result) throws Exception
   {
    Element[]         children = be.re.xml.Util.selectElements(element);

    if (isDAV(element, "response") && getProperty(element, "version-name") != null)
     {
      VersionEntry    entry = new VersionEntry();
      Element         checkoutSet = getProperty(element, "checkout-set");
      Set             autoMerges = new LinkedHashSet();
      Set             merges = new LinkedHashSet();

      entry.url = href(base, element).toString();
      entry.name = text(getProperty(element, "version-name"));
      entry.labels = texts(getProperty(element, "label-name-set"), "label-name");
      entry.successors = hrefs(base, getProperty(element, "successor-set"));
      entry.activitySet = hrefs(base, getProperty(element, "activity-set"));
      entry.hasCheckOutSet =
        checkoutSet != null && be.re.xml.Util.selectElements(checkoutSet).length > 0;
      entry.creator = text(getProperty(element, "creator-displayname"));
      entry.creationDate = text(getProperty(element, "creationdate"));
      entry.lastModified = text(getProperty(element, "getlastmodified"));
      entry.length = text(getProperty(element, "getcontentlength"));
      entry.comment = text(getProperty(element, "comment"));

      if (checkoutSet != null)
        for (Element checkedOut: be.re.xml.Util.selectChildren(checkoutSet, DAV, "response"))
         {
          merges.addAll(java.util.Arrays.asList(hrefs(base, getProperty(checkedOut, "merge-set"))));
          autoMerges.addAll
           (
            java.util.Arrays.asList(hrefs(base, getProperty(checkedOut, "auto-merge-set")))
           );
         }

      entry.mergeSet = (String[]) merges.toArray(new String[0]);
      entry.autoMergeSet = (String[]) autoMerges.toArray(new String[0]);
      result.put(entry.url, entry);
     }

    for (int i = 0; i < children.length; i++)
      addVersions(base, children[i], result);
   }

  /**
   * The selected resource is the response whose href is the report's URL; its DAV:checked-in and
   * DAV:checked-out mark the corresponding versions.
   */
  private static void markSelected(URL url, Document report, Map versions) throws Exception
   {
    String              self = strip(url);

    for (Element response: responses(report))
      if (strip(href(url, response)).equals(self))
       {
        String[]        checkedIn = hrefs(url, getProperty(response, "checked-in"));
        String[]        checkedOut = hrefs(url, getProperty(response, "checked-out"));

        for (int i = 0; i < checkedIn.length; i++)
          if (versions.get(checkedIn[i]) != null)
            ((VersionEntry) versions.get(checkedIn[i])).selectedCheckedIn = true;

        for (int i = 0; i < checkedOut.length; i++)
          if (versions.get(checkedOut[i]) != null)
            ((VersionEntry) versions.get(checkedOut[i])).selectedCheckedOut = true;
       }
   }

  public static URL asView(URL url) throws Exception
   {
    String      text = url.toString();

    if (text.endsWith("/") && url.getPath().indexOf("/view/") != -1)
     {
      URL       view = new URL(text.substring(0, text.length() - 1));

      if (be.re.webdav.Util.isView(view))
        return view;
     }

    return url;
   }

  public static boolean checkPropstatStatus(URL url, Node propstat) throws IOException
   {
    Element     status = be.re.xml.Util.selectFirstChild(propstat, DAV, "status");
    int         code = statusCode(status);

    if (code >= 200 && code < 300)
      return true;

    report(url, statusText(status, code), true);

    return false;
   }

  public static Document createDAVDocument(String localName)
   {
    try
     {
      DocumentBuilderFactory    factory = DocumentBuilderFactory.newInstance();
      Document                  result;

      factory.setNamespaceAware(true);
      result = factory.newDocumentBuilder().newDocument();
      ((Element) result.appendChild(result.createElementNS(DAV, localName))).
        setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", DAV);

      return result;
     }
    catch (Exception e)
     {
      throw new RuntimeException(e);
     }
   }

  /**
   * The file carries the last path segment of the URL as its name. When that name doesn't tell the
   * MIME type, the subtype is added as an extension, so the file opens in the right application.
   */
  public static File createTempFileFromRemote(String url, Client.Response response, String mimeType)
    throws Exception
   {
    String      name =
      be.re.net.Util.unescapeUriSpecials(be.re.net.Util.getLastPathSegment(be.re.net.Util.stripQuery(url)));
    String      type = mimeType.indexOf(';') != -1 ? mimeType.substring(0, mimeType.indexOf(';')).trim() : mimeType;
    String      typeOfName = be.re.util.MimeType.getContentTypeFromName(name);
    File        result;

    if (!type.equalsIgnoreCase(typeOfName))
      name += "." + ("text/plain".equalsIgnoreCase(type) ? "txt" : be.re.util.MimeType.getSubtype(type));

    result = be.re.io.Util.createTempFile("uivi.", "." + name);
    result.deleteOnExit();

    return result;
   }

  /**
   * The string up to and including the last slash that both strings have in common.
   */
  public static String findCommonPrefix(String s1, String s2)
   {
    int         i = 0;

    while (i < s1.length() && i < s2.length() && s1.charAt(i) == s2.charAt(i))
      ++i;

    return s1.substring(0, s1.lastIndexOf('/', i - 1) + 1);
   }

  public static Activity[] getActivities(Client client, URL url) throws Exception
   {
    List        result = new ArrayList();
    URL[]       collections = client.getActivityCollections(url);

    for (int i = 0; i < collections.length; i++)
     {
      Map       members = getMembers(client, collections[i], url);

      for (Object href: members.keySet())
        result.add(new Activity(href.toString(), (String) members.get(href)));
     }

    return (Activity[]) result.toArray(new Activity[0]);
   }

  public static Collection<Principal> getAllEndUserPrincipals(Client client, URL url) throws Exception
   {
    List<Principal>     result = new ArrayList<Principal>();

    java.util.Collections.addAll(result, getPrincipals(client, url));

    return result;
   }

  /**
   * The principals of the server and the pseudo-principals an ACE can name.
   */
  public static Collection<Principal> getAllPrincipals(Client client, URL url) throws Exception
   {
    Collection<Principal>       result = getAllEndUserPrincipals(client, url);
    String[]                    pseudo = {"all", "authenticated", "unauthenticated", "self", "owner"};

    for (int i = 0; i < pseudo.length; i++)
      result.add(new Principal(new ExpandedName(DAV, pseudo[i]), label(pseudo[i])));

    return result;
   }

  public static URL[] getAllViews(Client client, URL url) throws Exception
   {
    return getViewUrls(getViews(client, url));
   }

  public static String[] getExistingMetaProperties(URL url) throws Exception
   {
    Client      client = new Client();
    Set         result = new LinkedHashSet();
    URL[]       collections = client.getMetaCollections(url);

    for (int i = 0; i < collections.length; i++)
      for (Object member: getMembers(client, getMetaPropertiesCollection(collections[i]), url).keySet())
        result.add(be.re.net.Util.unescapeUriSpecials(be.re.net.Util.getLastPathSegment((URL) member)));

    return (String[]) result.toArray(new String[0]);
   }

  public static String[] getExistingMetaPropertyValues(URL url, String property) throws Exception
   {
    Client      client = new Client();
    Set         result = new LinkedHashSet();
    URL[]       collections = client.getMetaCollections(url);

    for (int i = 0; i < collections.length; i++)
      for
       (
        Object member:
          getMembers
           (
            client,
            new URL
             (
              getMetaPropertiesCollection(collections[i]),
              be.re.net.Util.escapeUriPathSegment(property) + "/"
             ),
            url
           ).keySet()
       )
        result.add(be.re.net.Util.unescapeUriSpecials(be.re.net.Util.getLastPathSegment((URL) member)));

    return (String[]) result.toArray(new String[0]);
   }

  /**
   * The labels a resource carries, or null when they couldn't be fetched, which has been reported.
   */
  public static String[] getLabels(Client client, URL url) throws Exception
   {
    Client.Response     response =
      client.propfindSpecific(url, new ExpandedName[] {new ExpandedName(DAV, "label-name-set")}, "0");

    try
     {
      if (response.getStatusCode() != 207)
       {
        report(url, response);
        return null;
       }

      Element[]         responses = responses(response.createDocument());

      return
        responses.length == 0 ?
          new String[0] : texts(getProperty(responses[0], "label-name-set"), "label-name");
     }
    finally
     {
      response.close();
     }
   }

  /**
   * The members of a collection with their display names (null when absent), keyed by their URL
   * without user info. The collection is asked with the user info of url and is itself left out. A
   * failure is reported and gives no members.
   */
  private static Map getMembers(Client client, URL collection, URL url) throws Exception
   {
    Map                 result = new LinkedHashMap();
    Client.Response     response;

    if (url.getUserInfo() != null)
      collection = be.re.net.Util.setUserInfo(collection, url.getUserInfo());

    response =
      client.propfindSpecific(collection, new ExpandedName[] {new ExpandedName(DAV, "displayname")}, "1");

    try
     {
      if (response.getStatusCode() != 207)
       {
        report(collection, response);
        return result;
       }

      for (Element entry: responses(response.createDocument()))
       {
        URL     href = href(collection, entry);

        if (!trimSlash(href.getPath()).equals(trimSlash(collection.getPath())))
          result.put(href, text(getProperty(entry, "displayname")));
       }

      return result;
     }
    finally
     {
      response.close();
     }
   }

  private static URL getMetaPropertiesCollection(URL meta) throws Exception
   {
    return meta.toString().endsWith("/properties/") ? meta : new URL(meta, "properties/");
   }

  /**
   * A URL is named by its last path segment, a pseudo-principal or string by its label.
   */
  public static String getPrincipalName(Object principal)
   {
    return
      principal instanceof URL ?
        be.re.net.Util.unescapeUriSpecials(be.re.net.Util.getLastPathSegment((URL) principal)) :
        principal instanceof ExpandedName ?
          label(((ExpandedName) principal).localName) : label(String.valueOf(principal));
   }

  /**
   * The members of the principal collections of the server, as URLs without user info.
   */
  public static Principal[] getPrincipals(Client client, URL url) throws Exception
   {
    List        result = new ArrayList();
    URL[]       collections = client.getPrincipalCollections(url);

    for (int i = 0; i < collections.length; i++)
     {
      Map       members = getMembers(client, collections[i], url);

      for (Object href: members.keySet())
        result.add
         (
          new Principal
           (
            href,
            members.get(href) != null && !"".equals(members.get(href)) ?
              (String) members.get(href) : getPrincipalName(href)
           )
         );
     }

    return (Principal[]) result.toArray(new Principal[0]);
   }

  /**
   * The DAV: property with the local name, or null.
   */
  public static Element getProperty(Element[] properties, String localName)
   {
    for (int i = 0; i < properties.length; i++)
      if (isDAV(properties[i], localName))
        return properties[i];

    return null;
   }

  /**
   * The DAV: property with the local name in a 2xx propstat of a DAV:response, or null.
   */
  private static Element getProperty(Element response, String localName)
   {
    for (Element propstat: be.re.xml.Util.selectChildren(response, DAV, "propstat"))
     {
      int       code = statusCode(be.re.xml.Util.selectFirstChild(propstat, DAV, "status"));
      Element   prop = be.re.xml.Util.selectFirstChild(propstat, DAV, "prop");

      if (prop != null && (code == -1 || (code >= 200 && code < 300)))
       {
        Element result = be.re.xml.Util.selectFirstChild(prop, DAV, localName);

        if (result != null)
          return result;
       }
     }

    return null;
   }

  public static String getResource(String key)
   {
    return ResourceBundle.getBundle("be.re.webdav.cmd.res.Res").getString(key);
   }

  /**
   * The URL to address a member of a multistatus with, carrying the user info of the request. When
   * the member is the requested resource itself, listed with a trailing slash the request didn't
   * have (a view), the request URL is returned.
   */
  public static URL getUrl(URL requestUrl, URL href, Element[] properties) throws Exception
   {
    URL         result = new URL(requestUrl, href.toString());

    if (result.getPath().equals(requestUrl.getPath() + "/"))
      return requestUrl;

    return be.re.net.Util.setUserInfo(be.re.net.Util.stripUserInfo(result), requestUrl.getUserInfo());
   }

  /**
   * Parses a version tree report. Every DAV:response with a DAV:version-name becomes an entry,
   * keyed by its URL. The DAV:checkout-set of a version holds the responses of the resources
   * checked out from it, with their DAV:merge-set and DAV:auto-merge-set. See
   * res/version_tree.xml.
   */
  public static Map<String, VersionEntry> getVersionTree(URL url, Document versionTreeReport)
    throws Exception
   {
    Map         result = new HashMap();

    addVersions(url, versionTreeReport.getDocumentElement(), result);
    markSelected(url, versionTreeReport, result);

    return result;
   }

  /**
   * The view under which the URL lies, ending in a slash and with the user info of the URL, or
   * null.
   */
  public static URL getView(URL url, URL[] views) throws Exception
   {
    String      result = null;
    String      stripped = strip(url);

    for (int i = 0; i < views.length; i++)
     {
      String    view = strip(views[i]) + (views[i].toString().endsWith("/") ? "" : "/");

      if (stripped.startsWith(view) && (result == null || view.length() > result.length()))
        result = view;
     }

    return result == null ? null : be.re.net.Util.setUserInfo(new URL(result), url.getUserInfo());
   }

  /**
   * The views in the view collections of the server, addressed without a trailing slash and with the
   * user info of the URL.
   */
  public static View[] getViews(Client client, URL url) throws Exception
   {
    List        result = new ArrayList();
    URL[]       collections = client.getViewCollections(url);

    for (int i = 0; i < collections.length; i++)
     {
      Map       members = getMembers(client, collections[i], url);

      for (Object href: members.keySet())
       {
        URL     view = be.re.net.Util.setUserInfo(new URL(trimSlash(href.toString())), url.getUserInfo());

        result.add
         (
          new View
           (
            view,
            members.get(href) != null ? (String) members.get(href) : getPrincipalName(view)
           )
         );
       }
     }

    return (View[]) result.toArray(new View[0]);
   }

  public static URL[] getViewUrls(View[] views)
   {
    URL[]       result = new URL[views.length];

    for (int i = 0; i < views.length; i++)
      result[i] = views[i].url;

    return result;
   }

  /**
   * The href of a DAV:response, resolved against the base and without user info.
   */
  private static URL href(URL base, Element response) throws Exception
   {
    return
      be.re.net.Util.stripUserInfo
       (
        new URL(base, be.re.xml.Util.getText(be.re.xml.Util.selectFirstChild(response, DAV, "href")).trim())
       );
   }

  /**
   * The URLs in a property, given as DAV:href children or as DAV:response children (an expanded
   * property).
   */
  private static String[] hrefs(URL base, Element property) throws Exception
   {
    List        result = new ArrayList();

    if (property != null)
      for (Element child: be.re.xml.Util.selectElements(property))
        if (isDAV(child, "href"))
          result.add(be.re.net.Util.stripUserInfo(new URL(base, be.re.xml.Util.getText(child).trim())).toString());
        else if (isDAV(child, "response"))
          result.add(href(base, child).toString());

    return (String[]) result.toArray(new String[0]);
   }

  public static boolean isCollection(Element[] properties)
   {
    Element     type = getProperty(properties, "resourcetype");

    return type != null && be.re.xml.Util.selectFirstChild(type, DAV, "collection") != null;
   }

  private static boolean isDAV(Element element, String localName)
   {
    return DAV.equals(element.getNamespaceURI()) && localName.equals(element.getLocalName());
   }

  public static void report(URL url, String message, boolean error) throws IOException
   {
    final String        text =
      (url != null ? (strip(url) + (message != null ? ": " : "")) : "") + (message != null ? message : "");

    (error ? System.err : System.out).println(text);

    if (GraphicsEnvironment.isHeadless() || Service.getCurrentFrame() == null)
      return;

    SwingUtilities.invokeLater
     (
      new Runnable()
       {
        public void run()
         {
          JFrame                frame = null;
          java.awt.Frame[]      frames = java.awt.Frame.getFrames();

          for (int i = 0; i < frames.length && frame == null; i++)
            if (REPORT_WINDOW.equals(frames[i].getName()) && frames[i].isDisplayable())
              frame = (JFrame) frames[i];

          if (frame == null)
           {
            frame = new JFrame(getResource("title_report"));
            frame.setName(REPORT_WINDOW);
            frame.getContentPane().add(new JScrollPane(new JTextArea(15, 80)));
            frame.pack();
           }

          JTextArea     area =
            (JTextArea) ((JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView();

          area.setEditable(false);
          area.append((error ? "!! " : "") + text + "\n");
          area.setCaretPosition(area.getDocument().getLength());
          frame.setVisible(true);

          if (error)
            frame.toFront();
         }
       }
     );
   }

  /**
   * A ProtocolException without a message is reported with its status code.
   */
  public static void report(URL url, Throwable e) throws IOException
   {
    if (url == null && e instanceof ProtocolException)
      url = ((ProtocolException) e).getUrl();

    report
     (
      url,
      e.getMessage() != null ?
        e.getMessage() :
        (e instanceof ProtocolException ? ("HTTP " + ((ProtocolException) e).getCode()) : e.toString()),
      true
     );
   }

  /**
   * A 2xx response is reported as done for the URL. In a 207 response every member that failed is
   * reported. Returns true when a failure was reported.
   */
  public static boolean report(URL url, Client.Response response) throws IOException
   {
    return reportResponse(url, response, null);
   }

  public static void report(URL url, Client.Response response, String detail) throws IOException
   {
    reportResponse(url, response, detail);
   }

  private static boolean reportResponse(URL url, Client.Response response, String detail)
    throws IOException
   {
    int         code = response.getStatusCode();
    String      prefix = detail != null ? (detail + ": ") : "";
    Document    document = xmlBody(response);
    boolean     failed = false;

    if (code == 207 && document != null)
     {
      for (Element entry: responses(document))
       {
        Element status = be.re.xml.Util.selectFirstChild(entry, DAV, "status");

        if (status == null)
          for (Element propstat: be.re.xml.Util.selectChildren(entry, DAV, "propstat"))
            if (isFailure(statusCode(be.re.xml.Util.selectFirstChild(propstat, DAV, "status"))))
             {
              status = be.re.xml.Util.selectFirstChild(propstat, DAV, "status");
              break;
             }

        if (status != null && isFailure(statusCode(status)))
         {
          URL   href;

          try
           {
            href = href(url, entry);
           }
          catch (Exception e)
           {
            href = url;
           }

          failed = true;
          report(href, prefix + describe(entry, statusText(status, statusCode(status))), true);
         }
       }
     }
    else if (code < 200 || code >= 300)
     {
      String    text = null;

      if (document == null && response.getBody() != null && isText(response))
       {
        java.io.ByteArrayOutputStream   out = new java.io.ByteArrayOutputStream();

        StreamConnector.copy(response.getBody(), out);
        text = out.toString("UTF-8").trim();
       }

      report
       (
        url,
        prefix +
          (
            document != null ?
              describe(document.getDocumentElement(), "HTTP " + code) :
              ("HTTP " + code + (text != null && text.length() > 0 ? (": " + text) : ""))
          ),
        true
       );

      return true;
     }

    if (!failed)
      report(url, detail, false);

    return failed;
   }

  /**
   * The DAV:responsedescription or the DAV:error in an element (or the element itself being a
   * DAV:error), or else the fallback.
   */
  private static String describe(Element element, String fallback)
   {
    Element     description = be.re.xml.Util.selectFirstChild(element, DAV, "responsedescription");
    Element     error =
      isDAV(element, "error") ? element : be.re.xml.Util.selectFirstChild(element, DAV, "error");

    if (description != null && be.re.xml.Util.getText(description).trim().length() > 0)
      return be.re.xml.Util.getText(description).trim();

    if (error != null)
     {
      String    message = be.re.webdav.Util.getPreconditionMessage(error);

      if (message != null)
        return message;
     }

    return fallback;
   }

  private static boolean isFailure(int code)
   {
    return code != -1 && (code < 200 || code >= 300);
   }

  private static boolean isText(Client.Response response)
   {
    String[]    type = response.getHeaders().get("Content-Type");

    return type.length > 0 && type[0].toLowerCase().startsWith("text/");
   }

  /**
   * The body as a document when it is XML, otherwise null.
   */
  private static Document xmlBody(Client.Response response) throws IOException
   {
    String[]    type = response.getHeaders().get("Content-Type");

    if (type.length == 0 || type[0].toLowerCase().indexOf("xml") == -1 || response.getBody() == null)
      return null;

    try
     {
      return response.createDocument();
     }
    catch (Exception e)
     {
      if (e instanceof IOException)
        throw (IOException) e;

      return null;
     }
   }

  private static Element[] responses(Document document)
   {
    return
      document == null ?
        new Element[0] : be.re.xml.Util.selectChildren(document.getDocumentElement(), DAV, "response");
   }

  /**
   * The code in a DAV:status such as "HTTP/1.1 200 OK", or -1 when there is none.
   */
  private static int statusCode(Element status)
   {
    String[]    parts =
      status == null ? new String[0] : be.re.xml.Util.getText(status).trim().split("\\s+");

    try
     {
      return parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
     }
    catch (NumberFormatException e)
     {
      return -1;
     }
   }

  /**
   * The code and reason phrase of a DAV:status.
   */
  private static String statusText(Element status, int code)
   {
    String      text = status != null ? be.re.xml.Util.getText(status).trim() : "";

    return text.indexOf(' ') != -1 ? text.substring(text.indexOf(' ') + 1) : ("HTTP " + code);
   }

  private static String strip(URL url)
   {
    return be.re.net.Util.stripUserInfo(url).toString();
   }

  /**
   * True when the status of the response is one of the expected ones, in which case its body, if
   * any, is copied to standard output. Otherwise the response is reported.
   */
  public static boolean test(Client.Response response, int[] expectedStatus) throws IOException
   {
    for (int i = 0; i < expectedStatus.length; i++)
      if (response.getStatusCode() == expectedStatus[i])
       {
        if (response.getBody() != null)
         {
          StreamConnector.copy(response.getBody(), System.out);
          System.out.flush();
         }

        return true;
       }

    reportResponse(null, response, null);

    return false;
   }

  private static String text(Element element)
   {
    return element == null ? null : be.re.xml.Util.getText(element).trim();
   }

  private static String[] texts(Element element, String localName)
   {
    List        result = new ArrayList();

    if (element != null)
      for (Element child: be.re.xml.Util.selectChildren(element, DAV, localName))
        result.add(be.re.xml.Util.getText(child).trim());

    return (String[]) result.toArray(new String[0]);
   }

  private static String trimSlash(String s)
   {
    return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
   }

  /**
   * Takes an exclusive write lock without timeout and returns its token, or "locked" when the
   * resource is already locked.
   */
  public static String tryToLock(URL url, Client client) throws Exception
   {
    if (client.getLocks(url).length > 0)
      return "locked";

    try
     {
      return client.lock(url, -1);
     }
    catch (ProtocolException e)
     {
      if (e.getCode() == 423)
        return "locked";

      throw e;
     }
   }
 }
