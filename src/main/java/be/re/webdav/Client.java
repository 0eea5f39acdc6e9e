/*
 * Builds WebDAV, versioning and access-control requests, mostly with XML bodies made through Util,
 * and sends them all through the two private execute methods. Those methods add Accept-Language
 * from the locale and an If header from the static lock-token map, then wrap the HTTPClient answer
 * in Response. Methods that return nothing pass the response to expect with close set, so a
 * non-2xx status throws and the connection is closed. Methods that return a Response leave the
 * status check and closing to the caller. lock fills the token map, which every Client instance
 * shares; unlock and delete empty it. Readers such as getLiveProperty, getLocks and options parse
 * the answer through Response.createDocument.
 */
package be.re.webdav;

import be.re.net.HTTPClient;
import be.re.net.Headers;
import be.re.net.ProtocolException;
import be.re.xml.ExpandedName;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A WebDAV client with the versioning (RFC 3253), access control (RFC 3744)
 * and locking requests, over HTTPClient. Credentials travel as the user info
 * of the URLs. Lock tokens obtained with lock are sent with later requests on
 * the same URL.
 */
public class Client
 {
  static final String        DAV = "DAV:";
  /**
   * Namespace of the vendor elements: audit-trail, index and the view and meta collection sets.
   */
  static final String        BERE = "urn:be-re:dav";

  /**
   * Shared by every Client in the JVM. Keys are URL strings without user info; values are bare
   * tokens without angle brackets. Each access synchronizes on the map itself, and a second lock
   * on the same URL replaces the entry.
   */
  private static final Map   lockTokens = new HashMap();

  /**
   * When null, execute adds no Accept-Language header of its own.
   */
  private Locale             locale;

  /**
   * An access control entry with one privilege. The principal is a URL, an
   * ExpandedName (DAV:all, DAV:authenticated, DAV:unauthenticated, DAV:self or
   * a property such as DAV:owner) or a String.
   */
  public static class ACE
   {
    /**
     * True writes a DAV:grant element in acl; false writes DAV:deny.
     */
    public boolean       grant;
    /**
     * When set, acl wraps the principal in DAV:invert, so the entry applies to everyone except
     * that principal.
     */
    public boolean       invert;
    /**
     * acl leaves entries with this flag out of the request body.
     */
    public boolean       isProtected;
    public Object        principal;
    public ExpandedName  privilege;

    public ACE()
     {
     }

    /**
     * The copy shares the principal and privilege objects with the source, because only references
     * are assigned.
     */
    public ACE(ACE ace)
     {
      this(ace.principal, ace.invert, ace.privilege, ace.grant, ace.isProtected);
     }

    public ACE(Object principal, boolean invert,
      ExpandedName privilege, boolean grant, boolean isProtected)
     {
      this.principal = principal;
      this.invert = invert;
      this.privilege = privilege;
      this.grant = grant;
      this.isProtected = isProtected;
     }

    public boolean
    equals(Object o)
     {
      return
        o instanceof ACE && ((ACE) o).grant == grant &&
          ((ACE) o).invert == invert && ((ACE) o).isProtected == isProtected &&
          key(((ACE) o).principal).equals(key(principal)) &&(privilege == null ?
            ((ACE) o).privilege == null : privilege.equals(((ACE) o).privilege));
     }

    /**
     * Uses the same fields as equals, with principals going through key, so equal ACEs hash alike.
     * The flags add 1, 2 and 4.
     */
    public int
    hashCode()
     {
      return
        key(principal).hashCode() * 31 +
          (privilege != null ? privilege.hashCode() : 0) + (grant ? 1 : 0) +
          (invert ? 2 : 0) + (isProtected ? 4 : 0);
     }

    /**
     * The text a principal or a privilege is compared by. URLs are compared
     * as text to avoid name lookups.
     */
    static String
    key(Object value)
     {
      // A null principal gives "", so two null principals are equal. An ExpandedName gives
      // "{namespace}local", for example "{DAV:}all", whatever its class.
      return
        value == null ?
          "" :
          value instanceof ExpandedName ?
            ("{" + ((ExpandedName) value).namespaceURI + "}" +
              ((ExpandedName) value).localName) :
            (value.getClass().getName() + value.toString());
     }
   }

  /**
   * audit calls the handler once for each event, in the order of the response.
   */
  public interface AuditTrail
   {
    /**
     * Returning false stops the delivery of events.
     */
    public boolean handle(Event event);
   }

  public static class Event
   {
    public String  additionalInfo;
    /**
     * Stays -1 when the event has no occurrence element.
     */
    public long    occurrence = -1;
    public String  operation;
    public String  path;
    /**
     * Resolved against the request URL, with user info stripped.
     */
    public URL     user;
    public String  username;
   }

  public static class Lock
   {
    /**
     * False for a shared lock and also when lockscope is absent.
     */
    public boolean  exclusive;
    public String   owner;
    /**
     * In seconds, -1 meaning infinite.
     */
    public long     timeout = -1;
    /**
     * Null when the activelock has no locktoken.
     */
    public String   token;
   }

  public static class Options
   {
    /**
     * Every set defaults to an empty array; options overwrites only the fields it maps.
     */
    public URL[]  activityCollectionSet = new URL[0];
    public URL[]  metaCollectionSet = new URL[0];
    public URL[]  principalCollectionSet = new URL[0];
    public URL[]  versionHistoryCollectionSet = new URL[0];
    public URL[]  viewCollectionSet = new URL[0];
   }

  public static class Response implements AutoCloseable
   {
    /**
     * Cached by the first createDocument call. parsed is set before the body is read, so a later
     * call returns this value, even when it is null or the first parse threw.
     */
    private Document             document;
    final String                 method;
    private boolean              parsed;
    private HTTPClient.Response  response;
    final URL                    url;

    private Response(HTTPClient.Response response, URL url, String method)
     {
      this.response = response;
      this.url = url;
      this.method = method;
     }

    public void
    close() throws IOException
     {
      response.close();
     }

    /**
     * The body parsed as XML, null when there is no XML body. It can be called
     * more than once.
     */
    public Document
    createDocument() throws IOException
     {
      ByteArrayOutputStream  out;
      byte[]                 buffer = new byte[0x10000];
      // Read before the parsed check. When the header has no values the body is still tried as
      // XML; a type without "xml", such as text/plain, gives null.
      String[]               type = getHeaders().get("Content-Type");

      if (parsed)
       {
        return document;
       }

      // The body stream can be read only once, so the result of this first attempt is final.
      parsed = true;

      if
       (
        getBody() == null ||
          (type.length > 0 && type[0].toLowerCase().indexOf("xml") == -1)
       )
       {
        return null;
       }

      out = new ByteArrayOutputStream();

      // Reads the whole body into memory in 65536-byte chunks.
      for (int n; (n = getBody().read(buffer)) != -1;)
       {
        out.write(buffer, 0, n);
       }

      // An empty body gives null even with an XML content type, for example on a 201 answer.
      if (out.size() == 0)
       {
        return null;
       }

      try
       {
        document =
          newFactory().newDocumentBuilder().
            parse(new ByteArrayInputStream(out.toByteArray()));
       }
      catch (Exception e)
       {
        // IOExceptions pass through unchanged; parser and configuration errors are wrapped in an
        // IOException.
        if (e instanceof IOException)
         {
          throw (IOException) e;
         }

        throw new IOException(e);
       }

      return document;
     }

    /**
     * The body, null when the response has none.
     */
    public InputStream
    getBody()
     {
      return response.getBody();
     }

    public Headers
    getHeaders()
     {
      return response.getHeaders();
     }

    public int
    getStatusCode()
     {
      return response.getStatusCode();
     }
   }

  public static class SimpleProperty
   {
    public ExpandedName  name;
    public String        value;

    public SimpleProperty(ExpandedName name, String value)
     {
      this.name = name;
      this.value = value;
     }
   }

  /**
   * Sends the whole ACL in one ACL request, keeping the order of aces. For example, a granted,
   * non-inverted DAV:read for a URL becomes ace/principal/href followed by
   * ace/grant/privilege/read.
   */
  public void
  acl(URL url, ACE[] aces) throws IOException
   {
    Document  document = Util.newDocument(DAV, "acl");
    Element   ace;
    Element   principal;

    for (int i = 0; i < aces.length; ++i)
     {
      if (aces[i].isProtected)
       {
        continue;
       }

      ace = Util.add(document.getDocumentElement(), DAV, "ace", null);
      principal =
        Util.add(aces[i].invert ? Util.add(ace, DAV, "invert", null) : ace, DAV,
          "principal", null);

      if (aces[i].principal instanceof URL)
       {
        Util.add(principal, DAV, "href",
          be.re.net.Util.stripUserInfo((URL) aces[i].principal).toString());
       }
      else if (aces[i].principal instanceof ExpandedName)
       {
        // DAV: names that Util.isPseudoPrincipal accepts are written directly, as in
        // <principal><all/></principal>. Any other name, such as DAV:owner, goes inside
        // DAV:property.
        if
         (
          DAV.equals(((ExpandedName) aces[i].principal).namespaceURI) &&
            Util.isPseudoPrincipal(((ExpandedName) aces[i].principal).localName)
         )
         {
          Util.add(principal, (ExpandedName) aces[i].principal, null);
         }
        else
         {
          Util.add(Util.add(principal, DAV, "property", null),
            (ExpandedName) aces[i].principal, null);
         }
       }
      else
       {
        // Any principal that is not a URL or an ExpandedName is cast to String, so any other type
        // throws ClassCastException.
        Util.add(principal, DAV, "href", (String) aces[i].principal);
       }

      // The privilege element is nested as ace/grant or ace/deny, then privilege, then the
      // privilege name.
      Util.add(Util.add(Util.add(ace, DAV, aces[i].grant ? "grant" : "deny", null),
        DAV, "privilege", null), aces[i].privilege, null);
     }

    expect(execute("ACL", url, document, null), true);
   }

  public Response
  addLabel(URL url, String label, String selectionLabel, String depth)
    throws IOException
   {
    return label(url, "add", label, selectionLabel, depth);
   }

  /**
   * Queries the audit trail (a REPORT with an urn:be-re:dav audit-trail
   * body). Path is a pattern in which "*" matches anything; before and after
   * are in milliseconds, -1 meaning no limit.
   */
  public void
  audit(URL url, String path, String[] operations,
    String user, long before, long after,
    String additionalInfo, AuditTrail handler) throws IOException
   {
    Document  document = Util.newDocument(BERE, "audit-trail");
    Element   root = document.getDocumentElement();
    Event     event;
    Element[] events;

    // Each filter is sent only when set, so leaving all of them out asks for every event.
    if (path != null && path.length() > 0)
     {
      Util.add(root, BERE, "path", path);
     }

    for (int i = 0; operations != null && i < operations.length; ++i)
     {
      Util.add(root, BERE, "operation", operations[i]);
     }

    if (user != null)
     {
      Util.add(root, BERE, "user", user);
     }

    // -1 leaves the limit out; 0 is sent as a real bound.
    if (before != -1)
     {
      Util.add(root, BERE, "before", String.valueOf(before));
     }

    if (after != -1)
     {
      Util.add(root, BERE, "after", String.valueOf(after));
     }

    if (additionalInfo != null && additionalInfo.length() > 0)
     {
      Util.add(root, BERE, "additional-info", additionalInfo);
     }

    // A report of depth 0 without a label. A non-2xx answer throws before any event reaches the
    // handler.
    try (Response response = expect(report(url, document, null, "0"), false))
     {
      document = response.createDocument();
      // With no XML body there are no events, and the handler is never called.
      events =
        document != null ?
          Util.children(document.getDocumentElement(), BERE, "event") :
          new Element[0];

      for (int i = 0; i < events.length; ++i)
       {
        event = new Event();
        event.path = Util.childText(events[i], BERE, "path");
        event.operation = Util.childText(events[i], BERE, "operation");
        event.username = Util.childText(events[i], BERE, "username");
        event.additionalInfo =
          Util.childText(events[i], BERE, "additional-info");

        if (Util.childText(events[i], BERE, "occurrence") != null)
         {
          // Text that is not a number throws NumberFormatException and ends the report.
          event.occurrence =
            Long.parseLong(Util.childText(events[i], BERE, "occurrence"));
         }

        if (Util.childText(events[i], BERE, "user") != null)
         {
          event.user =
            be.re.net.Util.stripUserInfo(new URL(url, Util.childText(events[i], BERE, "user")));
         }

        // On false the method returns, and try-with-resources closes the response; the remaining
        // events are dropped.
        if (!handler.handle(event))
         {
          return;
         }
       }
     }
   }

  /**
   * Binds the resource at href as segment in the collection url (the BIND
   * method of RFC 5842). An existing binding is not replaced.
   */
  public void
  bind(URL url, String segment, URL href) throws IOException
   {
    Document  document = Util.newDocument(DAV, "bind");
    Map       headers = new LinkedHashMap();

    Util.add(document.getDocumentElement(), DAV, "segment", segment);
    // User info is stripped so that credentials don't end up in the request body.
    Util.add(document.getDocumentElement(), DAV, "href",
      be.re.net.Util.stripUserInfo(href).toString());
    // Overwrite F asks the server to fail rather than replace a binding that already exists.
    headers.put("Overwrite", "F");
    expect(execute("BIND", url, document, headers), true);
   }

  /**
   * Returns the URL of the new version as the server gives it (it may be
   * relative), or null.
   */
  public String
  checkin(URL url, boolean keepCheckedOut, boolean forkOk) throws IOException
   {
    Document  document = null;

    // A body is sent only when an option is set; otherwise the request has no body.
    if (keepCheckedOut || forkOk)
     {
      document = Util.newDocument(DAV, "checkin");

      if (keepCheckedOut)
       {
        Util.add(document.getDocumentElement(), DAV, "keep-checked-out", null);
       }

      if (forkOk)
       {
        Util.add(document.getDocumentElement(), DAV, "fork-ok", null);
       }
     }

    try (Response response = expect(execute("CHECKIN", url, document, null), false))
     {
      // Only the first Location value is returned.
      return
        response.getHeaders().get("Location").length > 0 ?
          response.getHeaders().get("Location")[0] : null;
     }
   }

  /**
   * The activities, when given, are sent as the DAV:activity-set.
   */
  public void
  checkout(URL url, URL[] activitySet, boolean forkOk) throws IOException
   {
    Document  document = null;
    Element   set;

    // A null activitySet sends no activity-set, but an empty array sends an empty DAV:activity-set
    // element.
    if (activitySet != null || forkOk)
     {
      document = Util.newDocument(DAV, "checkout");

      if (activitySet != null)
       {
        set = Util.add(document.getDocumentElement(), DAV, "activity-set", null);

        for (int i = 0; i < activitySet.length; ++i)
         {
          Util.add(set, DAV, "href", be.re.net.Util.stripUserInfo(activitySet[i]).toString());
         }
       }

      if (forkOk)
       {
        Util.add(document.getDocumentElement(), DAV, "fork-ok", null);
       }
     }

    expect(execute("CHECKOUT", url, document, null), true);
   }

  public void
  delete(URL url) throws IOException
   {
    // Computed before the request. The tokens are dropped only after a successful DELETE.
    String  target = be.re.net.Util.stripUserInfo(url).toString();

    expect(execute("DELETE", url, (byte[]) null, null), true);

    synchronized (lockTokens)
     {
      lockTokens.keySet().removeIf(key -> ((String) key).startsWith(target));
     }
   }

  private Response
  execute(String method, URL url, byte[] body, Map headers)
    throws IOException
   {
    String  tokens = "";
    String  target = be.re.net.Util.stripUserInfo(url).toString();

    // The caller's map is changed in place: Accept-Language and If are added to it.
    headers = headers != null ? headers : new LinkedHashMap();

    // An Accept-Language that the caller already set, as get does from acceptLanguages, takes
    // precedence over the locale.
    if (locale != null && !headers.containsKey("Accept-Language"))
     {
      headers.put("Accept-Language", locale.toLanguageTag());
     }

    // The tokens of the resource and of its members, each tagged with its URL.
    synchronized (lockTokens)
     {
      for (Object entry: lockTokens.entrySet())
       {
        if (((String) ((Map.Entry) entry).getKey()).startsWith(target))
         {
          tokens +=
            (tokens.length() > 0 ? " " : "") + "<" + ((Map.Entry) entry).getKey() +
              "> (<" + ((Map.Entry) entry).getValue() + ">)";
         }
       }
     }

    // LOCK requests never get the stored tokens. An If header from the caller, as put sets for an
    // explicit token, replaces them.
    if
     (
      tokens.length() > 0 && !"LOCK".equals(method) &&
        !headers.containsKey("If")
     )
     {
      headers.put("If", tokens);
     }

    // The Response keeps the URL and the method beside the raw answer.
    return
      new Response(HTTPClient.request(method, url, body, headers), url, method);
   }

  private Response
  execute(String method, URL url, Document body, Map headers)
    throws IOException
   {
    ByteArrayOutputStream  out;

    // A null document sends no body and no Content-Type.
    if (body == null)
     {
      return execute(method, url, (byte[]) null, headers);
     }

    headers = headers != null ? headers : new LinkedHashMap();
    // Set before serializing, which overrides any Content-Type the caller put in headers.
    headers.put("Content-Type", "text/xml; charset=UTF-8");
    out = new ByteArrayOutputStream();

    try
     {
      TransformerFactory.newInstance().newTransformer().
        transform(new DOMSource(body), new StreamResult(out));
     }
    catch (Exception e)
     {
      throw new IOException(e);
     }

    return execute(method, url, out.toByteArray(), headers);
   }

  /**
   * Throws a ProtocolException when the status is not a success. Otherwise the
   * response is returned, or closed and null returned when close is set.
   */
  private static Response
  expect(Response response, boolean close) throws IOException
   {
    try
     {
      // Any 2xx status passes, including 207 Multi-Status; 304 and every 4xx or 5xx fail.
      if (response.getStatusCode() / 100 != 2)
       {
        Util.throwException(response);
       }
     }
    catch (IOException e)
     {
      // The response is closed before the exception propagates, so a failed request does not leave
      // the connection open.
      response.close();

      throw e;
     }

    if (close)
     {
      response.close();

      return null;
     }

    return response;
   }

  public Response
  get(URL url, String[] acceptTypes, String[] acceptLanguages, String label)
    throws IOException
   {
    // A fresh mutable map is needed because the private get writes its headers into it.
    return get(url, acceptTypes, acceptLanguages, label, new LinkedHashMap());
   }

  /**
   * Asks the server to compare the resource with compareWith. The answer is
   * text/x-be-re-diff, or text/plain with the resource itself when the server
   * can't compare.
   */
  public Response
  get(URL url, String[] acceptTypes, String[] acceptLanguages,
    String label, URL compareWith) throws IOException
   {
    Map  headers = new LinkedHashMap();

    // compareWith is resolved against url, so a relative URL works, and its user info is stripped.
    headers.put("Compare-With",
      be.re.net.Util.stripUserInfo(new URL(url, compareWith.toString())).toString());

    return get(url, acceptTypes, acceptLanguages, label, headers);
   }

  /**
   * With ifModifiedSince (milliseconds, -1 for none) the server answers 304
   * when the resource hasn't changed since.
   */
  public Response
  get(URL url, String[] acceptTypes, String[] acceptLanguages,
    String label, long ifModifiedSince) throws IOException
   {
    SimpleDateFormat  format;
    Map               headers = new LinkedHashMap();

    if (ifModifiedSince != -1)
     {
      format =
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      headers.put("If-Modified-Since", format.format(new Date(ifModifiedSince)));
     }

    return get(url, acceptTypes, acceptLanguages, label, headers);
   }

  private Response
  get(URL url, String[] acceptTypes, String[] acceptLanguages,
    String label, Map headers) throws IOException
   {
    if (acceptTypes != null && acceptTypes.length > 0)
     {
      headers.put("Accept", String.join(", ", acceptTypes));
     }

    if (acceptLanguages != null && acceptLanguages.length > 0)
     {
      // Set here, before execute, so it replaces the locale's Accept-Language.
      headers.put("Accept-Language", String.join(", ", acceptLanguages));
     }

    if (label != null)
     {
      headers.put("Label", label);
     }

    // No expect: the caller sees the status itself, for example 304 or 404, and must close the
    // response.
    return execute("GET", url, (byte[]) null, headers);
   }

  public ACE[]
  getAcl(URL url) throws IOException
   {
    Element  acl = getLiveProperty(url, new ExpandedName(DAV, "acl"));

    // A resource without a DAV:acl property gives an empty array, not null.
    return acl != null ? Util.getAces(url, acl) : new ACE[0];
   }

  public URL[]
  getActivityCollections(URL url) throws IOException
   {
    // The flags are, in order: activity, version history, workspace, view, principal and meta.
    return
      options(url, true, false, false, false, false, false).
        activityCollectionSet;
   }

  /**
   * The property element when it comes with status 200, otherwise null.
   */
  Element
  getLiveProperty(URL url, ExpandedName name) throws IOException
   {
    // A one-element array lets the anonymous handler store its result, since it cannot assign to a
    // local variable.
    final Element[]  result = new Element[1];

    try
     (
      Response response =
        expect(propfindSpecific(url, new ExpandedName[] {name}, "0"), false)
     )
     {
      Util.readPropertyList(url, response, new Util.PropertyHandler() {
        public boolean handle(URL href, Element[] properties, int statusCode) {
        // Keeps the first property of a propstat with status 200; a later 200 propstat would
        // overwrite it. Returning true reads on.
        if (statusCode == 200 && properties.length > 0) {
        result[0] = properties[0]; }  return true; } }, true);
     }

    return result[0];
   }

  public Lock[]
  getLocks(URL url) throws IOException
   {
    Element       discovery =
      getLiveProperty(url, new ExpandedName(DAV, "lockdiscovery"));
    Element[]     locks =
      discovery != null ?
        Util.children(discovery, DAV, "activelock") : new Element[0];
    Lock[]        result = new Lock[locks.length];
    String        timeout;

    for (int i = 0; i < locks.length; ++i)
     {
      result[i] = new Lock();
      result[i].owner = Util.childText(locks[i], DAV, "owner");
      // Exclusive only when DAV:lockscope has a DAV:exclusive child.
      result[i].exclusive =
        Util.child(locks[i], DAV, "lockscope") != null &&
          Util.child(Util.child(locks[i], DAV, "lockscope"), DAV, "exclusive") !=
            null;
      result[i].token =
        Util.child(locks[i], DAV, "locktoken") != null ?
          Util.childText(Util.child(locks[i], DAV, "locktoken"), DAV, "href") :
          null;
      timeout = Util.childText(locks[i], DAV, "timeout");

      // "Second-3600" gives 3600, because substring(7) skips "Second-". "Infinite" or a missing
      // timeout leaves -1.
      if (timeout != null && timeout.startsWith("Second-"))
       {
        result[i].timeout = Long.parseLong(timeout.substring(7));
       }
     }

    return result;
   }

  /**
   * Tokens as the server reports them in lockdiscovery, not the ones kept in lockTokens; locks
   * without a token are skipped.
   */
  public String[]
  getLockTokens(URL url) throws IOException
   {
    Lock[]  locks = getLocks(url);
    List    result = new ArrayList();

    for (int i = 0; i < locks.length; ++i)
     {
      if (locks[i].token != null)
       {
        result.add(locks[i].token);
       }
     }

    return (String[]) result.toArray(new String[0]);
   }

  public URL[]
  getMetaCollections(URL url) throws IOException
   {
    return options(url, false, false, false, false, false, true).
      metaCollectionSet;
   }

  public URL[]
  getPrincipalCollections(URL url) throws IOException
   {
    return options(url, false, false, false, false, true, false).
      principalCollectionSet;
   }

  /**
   * The value of a DAV: property, null when it is absent.
   */
  public String
  getSimpleLiveProperty(URL url, String property) throws IOException
   {
    return getSimpleLiveProperty(url, new ExpandedName(DAV, property));
   }

  /**
   * The value of the property, null when it is absent. A value that is an
   * element gives its local name (DAV:resourcetype gives "collection" or "",
   * DAV:auto-version the kind); a DAV:href gives the absolute URL without user
   * info.
   */
  public String
  getSimpleLiveProperty(URL url, ExpandedName property) throws IOException
   {
    Element  element = getLiveProperty(url, property);
    Element  first;

    if (element == null)
     {
      return null;
     }

    first = Util.firstChild(element);

    // Text content when there is no child element; a DAV:href child gives the resolved URL; any
    // other first child gives its local name. For example,
    // <resourcetype><collection/></resourcetype> gives "collection".
    return
      first == null ?
        element.getTextContent().trim() :
        DAV.equals(first.getNamespaceURI()) &&
          "href".equals(first.getLocalName()) ?
          be.re.net.Util.stripUserInfo(new URL(url, first.getTextContent().trim())).
            toString() :
          first.getLocalName();
   }

  public URL[]
  getVersionHistoryCollections(URL url) throws IOException
   {
    return options(url, false, true, false, false, false, false).
      versionHistoryCollectionSet;
   }

  public URL[]
  getViewCollections(URL url) throws IOException
   {
    return options(url, false, false, false, true, false, false).
      viewCollectionSet;
   }

  /**
   * Asks the server to index the resource, with previews when withPreview is
   * set (a POST with an urn:be-re:dav index body).
   */
  public void
  index(URL url, String depth, boolean withPreview) throws IOException
   {
    Document  document = Util.newDocument(BERE, "index");
    Map       headers = new LinkedHashMap();

    if (withPreview)
     {
      Util.add(document.getDocumentElement(), BERE, "preview", null);
     }

    // The depth string is passed through as given.
    headers.put("Depth", depth);
    expect(execute("POST", url, document, headers), true);
   }

  private Response
  label(URL url, String operation, String label, String selectionLabel,
    String depth) throws IOException
   {
    Document  document = Util.newDocument(DAV, "label");
    Map       headers = new LinkedHashMap();

    // operation is "set", "add" or "remove"; set with label "x" gives
    // <set><label-name>x</label-name></set>.
    Util.add(Util.add(document.getDocumentElement(), DAV, operation, null), DAV,
      "label-name", label);

    if (depth != null)
     {
      headers.put("Depth", depth);
     }

    if (selectionLabel != null)
     {
      // The Label header makes the server apply the change to the version that already carries
      // selectionLabel.
      headers.put("Label", selectionLabel);
     }

    // Not passed through expect; the caller checks the status and closes the response.
    return execute("LABEL", url, document, headers);
   }

  /**
   * Takes an exclusive write lock and returns its token. The timeout is in
   * seconds, -1 meaning infinite.
   */
  public String
  lock(URL url, long timeout) throws IOException
   {
    Document  document = Util.newDocument(DAV, "lockinfo");
    Map       headers = new LinkedHashMap();
    String    token;

    Util.add(Util.add(document.getDocumentElement(), DAV, "lockscope", null),
      DAV, "exclusive", null);

    Util.add(Util.add(document.getDocumentElement(), DAV, "locktype", null),
      DAV, "write", null);

    // The owner is the user part of the URL user info, so "u:p" gives "u"; without user info it
    // falls back to the user.name system property.
    Util.add(document.getDocumentElement(), DAV, "owner",
      url.getUserInfo() != null ?
      url.getUserInfo().split(":")[0] : System.getProperty("user.name"));

    headers.put("Depth", "0");
    // For example, 600 gives "Second-600", and -1 gives "Infinite".
    headers.put("Timeout", timeout == -1 ? "Infinite" : ("Second-" + timeout));

    try (Response response = expect(execute("LOCK", url, document, headers), false))
     {
      token =
        response.getHeaders().get("Lock-Token").length > 0 ?
          response.getHeaders().get("Lock-Token")[0].trim() : null;

      // Angle brackets are stripped so the map holds bare tokens; execute, put and unlock add the
      // brackets back.
      if (token != null && token.startsWith("<") && token.endsWith(">"))
       {
        token = token.substring(1, token.length() - 1);
       }

      if (token != null)
       {
        synchronized (lockTokens)
         {
          // Stored without user info, so later requests to the same URL with other credentials
          // still match.
          lockTokens.put(be.re.net.Util.stripUserInfo(url).toString(), token);
         }
       }

      return token;
     }
   }

  /**
   * Merges the sources into target. With a label each source stands for its
   * version that carries the label. The properties are asked back in the
   * merge response; deep merges a whole collection tree.
   */
  public Response
  merge(URL target, URL[] sources, String label,
    boolean autoMerge, boolean checkout,
    ExpandedName[] properties, boolean deep) throws IOException
   {
    Document  document = Util.newDocument(DAV, "merge");
    Map       headers = new LinkedHashMap();
    Element   prop;
    Element   source = Util.add(document.getDocumentElement(), DAV, "source", null);

    for (int i = 0; i < sources.length; ++i)
     {
      // Each source is resolved against target, so relative sources work.
      Util.add(source, DAV, "href",
        be.re.net.Util.stripUserInfo(new URL(target, sources[i].toString())).toString());
     }

    if (!autoMerge)
     {
      Util.add(document.getDocumentElement(), DAV, "no-auto-merge", null);
     }

    if (!checkout)
     {
      Util.add(document.getDocumentElement(), DAV, "no-checkout", null);
     }

    if (properties != null)
     {
      prop = Util.add(document.getDocumentElement(), DAV, "prop", null);

      for (int i = 0; i < properties.length; ++i)
       {
        Util.add(prop, properties[i], null);
       }
     }

    if (label != null)
     {
      headers.put("Label", label);
     }

    // The answer is left open for the caller to read the merge report and close it.
    headers.put("Depth", deep ? "infinity" : "0");

    return execute("MERGE", target, document, headers);
   }

  public void
  mkactivity(URL url) throws IOException
   {
    expect(execute("MKACTIVITY", url, (byte[]) null, null), true);
   }

  public void
  mkcol(URL url) throws IOException
   {
    expect(execute("MKCOL", url, (byte[]) null, null), true);
   }

  /**
   * Creates a view (the vendor method MKVIEW).
   */
  public void
  mkview(URL url) throws IOException
   {
    expect(execute("MKVIEW", url, (byte[]) null, null), true);
   }

  static DocumentBuilderFactory
  newFactory()
   {
    DocumentBuilderFactory  factory = DocumentBuilderFactory.newInstance();

    // Namespace awareness is needed because elements are looked up by namespace and local name.
    factory.setNamespaceAware(true);

    return factory;
   }

  /**
   * Asks for the collection sets that are selected.
   */
  public Options
  options(URL url, boolean activityCollectionSet,
    boolean versionHistoryCollectionSet, boolean workspaceCollectionSet,
    boolean viewCollectionSet, boolean principalCollectionSet,
    boolean metaCollectionSet) throws IOException
   {
    Document  document = null;
    Element   root;
    Options   result = new Options();
    // Each row holds a namespace, an element name and the caller's choice. The view and meta sets
    // use the vendor namespace.
    Object[][] sets =
      {
        {DAV, "activity-collection-set", activityCollectionSet},
        {DAV, "version-history-collection-set", versionHistoryCollectionSet},
        {DAV, "workspace-collection-set", workspaceCollectionSet},
        {BERE, "view-collection-set", viewCollectionSet},
        {DAV, "principal-collection-set", principalCollectionSet},
        {BERE, "meta-collection-set", metaCollectionSet}
      };
    URL[][]   values = new URL[sets.length][];

    for (int i = 0; i < sets.length; ++i)
     {
      // Only selected sets go in the body; with none selected the OPTIONS request has no body.
      if ((Boolean) sets[i][2])
       {
        if (document == null)
         {
          document = Util.newDocument(DAV, "options");
         }

        Util.add(document.getDocumentElement(), (String) sets[i][0],
          (String) sets[i][1], null);
       }
     }

    try (Response response = expect(execute("OPTIONS", url, document, null), false))
     {
      document = response.createDocument();
      root = document != null ? document.getDocumentElement() : null;

      for (int i = 0; i < sets.length; ++i)
       {
        // Every row is read back, selected or not. A missing element or an empty answer is passed
        // on as null to Util.hrefs.
        values[i] =
          Util.hrefs(url, root != null ?
            Util.child(root, (String) sets[i][0], (String) sets[i][1]) : null);
       }
     }

    // The values are mapped to the Options fields by their row index in sets.
    result.activityCollectionSet = values[0];
    result.versionHistoryCollectionSet = values[1];
    result.viewCollectionSet = values[3];
    result.principalCollectionSet = values[4];
    result.metaCollectionSet = values[5];

    return result;
   }

  public Response
  propfindSpecific(URL url, ExpandedName[] properties, String depth)
    throws IOException
   {
    Document  document = Util.newDocument(DAV, "propfind");
    Map       headers = new LinkedHashMap();
    Element   prop = Util.add(document.getDocumentElement(), DAV, "prop", null);

    for (int i = 0; i < properties.length; ++i)
     {
      Util.add(prop, properties[i], null);
     }

    // Depth is sent as given, for example "0" for the resource alone.
    headers.put("Depth", depth);

    return execute("PROPFIND", url, document, headers);
   }

  /**
   * Sets the properties, which are children of the DAV:prop of a
   * propertyupdate document made by Util.newPropertyUpdate.
   */
  void
  proppatch(URL url, Document propertyUpdate) throws IOException
   {
    try
     (
      Response response =
        expect(execute("PROPPATCH", url, propertyUpdate, null), false)
     )
     {
      // A 207 answer is checked property by property. A propstat with a non-2xx status throws
      // ProtocolException, while status -1 is let through.
      if (response.getStatusCode() == 207)
       {
        Util.readPropertyList(url, response, new Util.PropertyHandler() {
          public boolean handle(URL href, Element[] properties, int statusCode)
          throws IOException { if (statusCode != -1 && statusCode / 100 != 2) {
          throw new ProtocolException(href, statusCode,
          Util.getReasonPhrase("PROPPATCH", statusCode)); }  return true; } },
          true);
       }
     }
   }

  /**
   * The body may be null. The content type is sent when it is not null. The
   * lock token, when not null, is submitted with the request; otherwise the
   * tokens this client obtained for the URL are.
   */
  public Response
  put(URL url, InputStream body, String contentType, String lockToken)
    throws IOException
   {
    byte[]                 buffer = new byte[0x10000];
    Map                    headers = new LinkedHashMap();
    ByteArrayOutputStream  out = new ByteArrayOutputStream();

    // The whole body is buffered in memory. A null body sends zero bytes.
    for (int n; body != null && (n = body.read(buffer)) != -1;)
     {
      out.write(buffer, 0, n);
     }

    if (contentType != null)
     {
      headers.put("Content-Type", contentType);
     }

    if (lockToken != null)
     {
      // An explicit token goes untagged in its own If header, which keeps execute from adding the
      // stored tokens.
      headers.put("If", "(<" + lockToken + ">)");
     }

    return execute("PUT", url, out.toByteArray(), headers);
   }

  public Response
  removeLabel(URL url, String label, String selectionLabel, String depth)
    throws IOException
   {
    return label(url, "remove", label, selectionLabel, depth);
   }

  public Response
  report(URL url, Document body, String label, String depth)
    throws IOException
   {
    return execute("REPORT", url, body, reportHeaders(label, depth));
   }

  public Response
  report(URL url, InputStream body, String label, String depth)
    throws IOException
   {
    byte[]                 buffer = new byte[0x10000];
    Map                    headers = reportHeaders(label, depth);
    ByteArrayOutputStream  out = new ByteArrayOutputStream();

    // The body must not be null; it is buffered fully before sending.
    for (int n; (n = body.read(buffer)) != -1;)
     {
      out.write(buffer, 0, n);
     }

    // Set after reportHeaders, with no charset, unlike the Document variant.
    headers.put("Content-Type", "text/xml");

    return execute("REPORT", url, out.toByteArray(), headers);
   }

  private static Map
  reportHeaders(String label, String depth)
   {
    Map  headers = new LinkedHashMap();

    // Either header is left out when its argument is null.
    if (label != null)
     {
      headers.put("Label", label);
     }

    if (depth != null)
     {
      headers.put("Depth", depth);
     }

    return headers;
   }

  public Response
  setLabel(URL url, String label, String selectionLabel, String depth)
    throws IOException
   {
    return label(url, "set", label, selectionLabel, depth);
   }

  /**
   * The locale is sent as Accept-Language, so that the server answers in that
   * language.
   */
  public void
  setLocale(Locale locale)
   {
    this.locale = locale;
   }

  /**
   * A property whose value is null is removed.
   */
  public void
  setSimpleLiveProperties(URL url, SimpleProperty[] properties)
    throws IOException
   {
    Document  document = Util.newPropertyUpdate();
    Element   prop = Util.getProp(document);
    Element   element;
    Element   remove = null;

    for (int i = 0; i < properties.length; ++i)
     {
      // For DAV:auto-version the value names a child element, so "checkout-checkin" gives
      // <auto-version><checkout-checkin/></auto-version>. A null or empty value writes an empty
      // auto-version rather than removing it.
      if
       (
        DAV.equals(properties[i].name.namespaceURI) &&
          "auto-version".equals(properties[i].name.localName)
       )
       {
        element = Util.add(prop, properties[i].name, null);

        if (properties[i].value != null && properties[i].value.length() > 0)
         {
          Util.add(element, DAV, properties[i].value, null);
         }
       }
      else if (properties[i].value == null)
       {
        // One DAV:remove/DAV:prop is created on first need and shared by every property that is
        // removed.
        remove = remove != null ? remove :
          Util.add(Util.add(document.getDocumentElement(), DAV, "remove", null), DAV, "prop", null);
        Util.add(remove, properties[i].name, null);
       }
      else
       {
        Util.add(prop, properties[i].name, properties[i].value);
       }
     }

    // All sets and removes go to the server in one PROPPATCH.
    proppatch(url, document);
   }

  public void
  setSimpleLiveProperty(URL url, String property, String value)
    throws IOException
   {
    setSimpleLiveProperty(url, new ExpandedName(DAV, property), value);
   }

  public void
  setSimpleLiveProperty(URL url, ExpandedName property, String value)
    throws IOException
   {
    setSimpleLiveProperties(url,
      new SimpleProperty[] {new SimpleProperty(property, value)});
   }

  public void
  uncheckout(URL url) throws IOException
   {
    expect(execute("UNCHECKOUT", url, (byte[]) null, null), true);
   }

  public void
  unlock(URL url, String lockToken) throws IOException
   {
    Map  headers = new LinkedHashMap();

    // The token is wrapped in angle brackets as the Lock-Token header requires.
    headers.put("Lock-Token", "<" + lockToken + ">");
    expect(execute("UNLOCK", url, (byte[]) null, headers), true);

    synchronized (lockTokens)
     {
      // The local entry is dropped only after a successful UNLOCK and only if it holds this token,
      // so unlocking with some other token keeps the stored one.
      if (lockToken.equals(lockTokens.get(be.re.net.Util.stripUserInfo(url).toString())))
       {
        lockTokens.remove(be.re.net.Util.stripUserInfo(url).toString());
       }
     }
   }

 } // Client
