package be.re.webdav;

import be.re.net.ProtocolException;
import be.re.xml.ExpandedName;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * WebDAV helpers: reading multistatus answers, status and precondition texts,
 * access control entries and the questions about a resource's kind.
 */
public class Util
 {
  private static final String  DAV = Client.DAV;
  private static final String  BERE = Client.BERE;

  private static final ExpandedName[]  PRIVILEGES =
    {
      new ExpandedName(DAV, "all"),
      new ExpandedName(DAV, "read"),
      new ExpandedName(DAV, "write"),
      new ExpandedName(DAV, "write-properties"),
      new ExpandedName(DAV, "write-content"),
      new ExpandedName(BERE, "write-documents"),
      new ExpandedName(DAV, "unlock"),
      new ExpandedName(DAV, "read-acl"),
      new ExpandedName(DAV, "read-current-user-privilege-set"),
      new ExpandedName(DAV, "write-acl"),
      new ExpandedName(DAV, "bind"),
      new ExpandedName(DAV, "unbind")
    };

  /**
   * Receives the properties of one propstat of a multistatus answer. The same
   * href can come more than once. The status code is -1 when the answer gives
   * none. Returning false stops the reading.
   */
  public interface PropertyHandler
   {
    public boolean handle(URL href, Element[] properties, int statusCode)
      throws IOException;
   }

  /**
   * Receives a response of a multistatus answer that failed as a whole.
   * Returning false stops the reading.
   */
  public interface ReportMultistatus
   {
    public boolean report(URL href, int statusCode, Element error,
      String responseDescription) throws IOException;
   }

  static Element
  add(Element parent, String namespaceURI, String localName, String text)
   {
    Element  element =
      parent.getOwnerDocument().createElementNS(namespaceURI,
        (DAV.equals(namespaceURI) ? "D:" : BERE.equals(namespaceURI) ? "R:" : "") +
        localName);

    if (namespaceURI != null && !DAV.equals(namespaceURI) && !BERE.equals(namespaceURI))
     {
      element.setAttributeNS
       (
        "http://www.w3.org/2000/xmlns/",
        "xmlns",
        namespaceURI
       );
     }

    if (text != null)
     {
      element.setTextContent(text);
     }

    parent.appendChild(element);

    return element;
   }

  static Element
  add(Element parent, ExpandedName name, String text)
   {
    return add(parent, name.namespaceURI, name.localName, text);
   }

  static Element
  child(Node node, String namespaceURI, String localName)
   {
    Element[]  result = children(node, namespaceURI, localName);

    return result.length > 0 ? result[0] : null;
   }

  static Element[]
  children(Node node, String namespaceURI, String localName)
   {
    List  result = new ArrayList();

    for (Element element: elements(node))
     {
      if
       (
        namespaceURI.equals(element.getNamespaceURI()) &&
          localName.equals(element.getLocalName())
       )
       {
        result.add(element);
       }
     }

    return (Element[]) result.toArray(new Element[0]);
   }

  static String
  childText(Node node, String namespaceURI, String localName)
   {
    Element  element = child(node, namespaceURI, localName);

    return element != null ? element.getTextContent().trim() : null;
   }

  static Element[]
  elements(Node node)
   {
    List  result = new ArrayList();

    for
     (
      Node n = node != null ? node.getFirstChild() : null;
      n != null;
      n = n.getNextSibling()
     )
     {
      if (n instanceof Element)
       {
        result.add(n);
       }
     }

    return (Element[]) result.toArray(new Element[0]);
   }

  /**
   * Whether the lists hold the same entries in the same order.
   */
  public static boolean
  equal(Client.ACE[] aces1, Client.ACE[] aces2)
   {
    return Arrays.equals(aces1, aces2);
   }

  static Element
  firstChild(Node node)
   {
    Element[]  result = elements(node);

    return result.length > 0 ? result[0] : null;
   }

  /**
   * The entries of a DAV:acl element, one per privilege. Principal hrefs are
   * resolved against base, without user info.
   */
  public static Client.ACE[]
  getAces(URL base, Element acl) throws IOException
   {
    Element[]  aces = children(acl, DAV, "ace");
    Element    grant;
    Element    invert;
    Element    principal;
    Object     value;
    List       result = new ArrayList();

    for (int i = 0; i < aces.length; ++i)
     {
      invert = child(aces[i], DAV, "invert");
      principal =
        firstChild(child(invert != null ? invert : aces[i], DAV, "principal"));
      value = null;

      if (principal != null)
       {
        if ("href".equals(principal.getLocalName()))
         {
          try
           {
            value =
              be.re.net.Util.stripUserInfo(new URL(base, principal.getTextContent().trim()));
           }
          catch (MalformedURLException e)
           {
            value = principal.getTextContent().trim();
           }
         }
        else
         {
          value =
            new ExpandedName("property".equals(principal.getLocalName()) &&
              firstChild(principal) != null ?
              firstChild(principal) : principal);
         }
       }

      grant = child(aces[i], DAV, "grant");

      for
       (
        Element privilege:
          children(grant != null ? grant : child(aces[i], DAV, "deny"), DAV, "privilege")
       )
       {
        for (Element name: elements(privilege))
         {
          result.add(new Client.ACE(value, invert != null, new ExpandedName(name),
            grant != null, child(aces[i], DAV, "protected") != null));
         }
       }
     }

    return (Client.ACE[]) result.toArray(new Client.ACE[0]);
   }

  public static String
  getAutoVersionValueDisplayName(String localName)
   {
    return getString("av_" + localName, localName);
   }

  /**
   * A text for the preconditions or postconditions in a DAV:error element.
   */
  public static String
  getPreconditionMessage(Element error)
   {
    Element[]  conditions = elements(error);
    String     result = "";

    if (conditions.length == 0)
     {
      return error.getTextContent().trim();
     }

    for (int i = 0; i < conditions.length; ++i)
     {
      result +=
        (i > 0 ? " " : "") +
          getString("pre_" + conditions[i].getLocalName(),
            conditions[i].getLocalName().replace('-', ' '));
     }

    return result;
   }

  /**
   * The description of the privilege element (such as DAV:read), or null when
   * it is not known.
   */
  public static String
  getPrivilegeDescription(Element privilege)
   {
    return getPrivilegeDescription(new ExpandedName(privilege));
   }

  public static String
  getPrivilegeDescription(ExpandedName privilege)
   {
    return
      DAV.equals(privilege.namespaceURI) || BERE.equals(privilege.namespaceURI) ?
        getString((BERE.equals(privilege.namespaceURI) ? "priv_be-re_" : "priv_") +
          privilege.localName, null) :
        null;
   }

  /**
   * The privileges this package knows, for when a server doesn't tell its
   * supported privileges.
   */
  public static ExpandedName[]
  getPrivileges()
   {
    return PRIVILEGES.clone();
   }

  static Element
  getProp(Document propertyUpdate)
   {
    return
      child(child(propertyUpdate.getDocumentElement(), DAV, "set"), DAV, "prop");
   }

  /**
   * The text for the status code answered on the method.
   */
  public static String
  getReasonPhrase(String method, int status)
   {
    return
      getString(method + "_" + status,
        getString(String.valueOf(status), "HTTP status " + status));
   }

  private static String
  getString(String key, String defaultValue)
   {
    try
     {
      return ResourceBundle.getBundle("be.re.webdav.res.Res").getString(key);
     }
    catch (MissingResourceException e)
     {
      return defaultValue;
     }
   }

  /**
   * The hrefs resolved against base, with the user info of base.
   */
  static URL[]
  hrefs(URL base, Element element) throws MalformedURLException
   {
    Element[]  hrefs =
      element != null ? children(element, DAV, "href") : new Element[0];
    URL[]      result = new URL[hrefs.length];

    for (int i = 0; i < hrefs.length; ++i)
     {
      result[i] =
        be.re.net.Util.setUserInfo(new URL(base, hrefs[i].getTextContent().trim()), base.getUserInfo());
     }

    return result;
   }

  public static boolean
  isCheckedOut(URL url) throws IOException
   {
    return property(url, new ExpandedName(DAV, "checked-out"), null) != null;
   }

  /**
   * False when the resource doesn't exist.
   */
  public static boolean
  isCollection(URL url) throws IOException
   {
    return isResourceType(url, "collection", null);
   }

  public static boolean
  isOwner(URL resource, URL principal) throws IOException
   {
    Element  owner = property(resource, new ExpandedName(DAV, "owner"), null);

    return
      owner != null && child(owner, DAV, "href") != null &&
        be.re.net.Util.stripUserInfo
         (
          new URL(resource, childText(owner, DAV, "href"))
         ).toString().equals(be.re.net.Util.stripUserInfo(principal).toString());
   }

  public static boolean
  isPrincipal(URL url) throws IOException
   {
    return isResourceType(url, "principal", null);
   }

  static boolean
  isPseudoPrincipal(String localName)
   {
    return
      Arrays.asList(new String[] {"all", "authenticated", "unauthenticated", "self"}).
        contains(localName);
   }

  private static boolean
  isResourceType(URL url, String type, Client client) throws IOException
   {
    Element  resourceType =
      property(url, new ExpandedName(DAV, "resourcetype"), client);

    return resourceType != null && child(resourceType, DAV, type) != null;
   }

  /**
   * A principal that is not a group.
   */
  public static boolean
  isUser(URL url, Client client) throws IOException
   {
    return
      isResourceType(url, "principal", client) &&
        property(url, new ExpandedName(DAV, "group-member-set"), client) ==
          null;
   }

  public static boolean
  isVersion(URL url) throws IOException
   {
    return property(url, new ExpandedName(DAV, "version-name"), null) != null;
   }

  /**
   * A view is a resource with a rule set.
   */
  public static boolean
  isView(URL url) throws IOException
   {
    return property(url, new ExpandedName(BERE, "rule-set"), null) != null;
   }

  static Document
  newDocument(String namespaceURI, String localName) throws IOException
   {
    Document  document;

    try
     {
      document = Client.newFactory().newDocumentBuilder().newDocument();
     }
    catch (Exception e)
     {
      throw new IOException(e);
     }

    document.appendChild(document.createElementNS(namespaceURI,
      (DAV.equals(namespaceURI) ? "D:" : "R:") + localName));

    document.getDocumentElement().setAttributeNS
     (
      "http://www.w3.org/2000/xmlns/",
      "xmlns:D",
      DAV
     );

    document.getDocumentElement().setAttributeNS
     (
      "http://www.w3.org/2000/xmlns/",
      "xmlns:R",
      BERE
     );

    return document;
   }

  /**
   * A DAV:propertyupdate with an empty DAV:set/DAV:prop (see getProp).
   */
  static Document
  newPropertyUpdate() throws IOException
   {
    Document  document = newDocument(DAV, "propertyupdate");

    add(add(document.getDocumentElement(), DAV, "set", null), DAV, "prop", null);

    return document;
   }

  /**
   * The property when it comes with status 200, null when it doesn't or when
   * the resource doesn't exist.
   */
  private static Element
  property(URL url, ExpandedName name, Client client) throws IOException
   {
    try
     {
      return
        (client != null ? client : new Client()).getLiveProperty(url, name);
     }
    catch (ProtocolException e)
     {
      if (e.getCode() == 404)
       {
        return null;
       }

      throw e;
     }
   }

  public static void
  readPropertyList(URL base, Client.Response response,
    PropertyHandler handler, boolean statusChecked) throws IOException
   {
    readPropertyList(base, response, handler, null, statusChecked);
   }

  /**
   * Calls handler for each propstat of the multistatus answer, with the href
   * resolved against base. A response without propstats goes to report when
   * its status is a failure and report is not null, otherwise to handler with
   * no properties. When statusChecked is false a status other than 207 is
   * thrown as a ProtocolException; otherwise the caller has looked at it and
   * the body is read when it is a multistatus.
   */
  public static void
  readPropertyList(URL base, Client.Response response,
    PropertyHandler handler, ReportMultistatus report,
    boolean statusChecked) throws IOException
   {
    Document   document;
    Element    prop;
    Element[]  propstats;
    int        status;
    URL        url;

    if (!statusChecked && response.getStatusCode() != 207)
     {
      throwException(response);
     }

    document = response.createDocument();

    if
     (
      document == null ||
        !DAV.equals(document.getDocumentElement().getNamespaceURI()) ||
        !"multistatus".equals(document.getDocumentElement().getLocalName())
     )
     {
      return;
     }

    for (Element responseElement: children(document.getDocumentElement(), DAV, "response"))
     {
      propstats = children(responseElement, DAV, "propstat");
      status = statusCode(childText(responseElement, DAV, "status"));

      for (Element href: children(responseElement, DAV, "href"))
       {
        url = new URL(base, href.getTextContent().trim());

        if (propstats.length == 0)
         {
          if
           (
            report != null && status != -1 && status / 100 != 2 ?
              !report.report(url, status, child(responseElement, DAV, "error"),
                childText(responseElement, DAV, "responsedescription")) :
              !handler.handle(url, new Element[0], status)
           )
           {
            return;
           }
         }

        for (int i = 0; i < propstats.length; ++i)
         {
          prop = child(propstats[i], DAV, "prop");

          if
           (
            !handler.handle(url, elements(prop),
              statusCode(childText(propstats[i], DAV, "status")))
           )
           {
            return;
           }
         }
       }
     }
   }

  public static void
  setHome(URL principal, URL home) throws IOException
   {
    Document  document = newPropertyUpdate();

    add(add(getProp(document), BERE, "home", null), DAV, "href",
      be.re.net.Util.stripUserInfo(home).toString());

    new Client().proppatch(principal, document);
   }

  public static void
  setOwner(URL resource, URL principal) throws IOException
   {
    setOwner(resource, principal, new Client());
   }

  public static void
  setOwner(URL resource, URL principal, Client client) throws IOException
   {
    Document  document = newPropertyUpdate();

    add(add(getProp(document), DAV, "owner", null), DAV, "href",
      be.re.net.Util.stripUserInfo(principal).toString());

    client.proppatch(resource, document);
   }

  /**
   * Returns the elements in an order that puts equal lists in the same order:
   * protected ones first, then denials, then grants, each by principal and
   * privilege.
   */
  public static Client.ACE[]
  sortAces(Client.ACE[] aces)
   {
    Client.ACE[]  result = aces.clone();

    Arrays.sort(result, new Comparator() { public int
      compare(Object o1, Object o2) { Client.ACE  a1 = (Client.ACE) o1;
      Client.ACE  a2 = (Client.ACE) o2;  return
      a1.isProtected != a2.isProtected ? (a1.isProtected ? -1 : 1) :
      a1.grant != a2.grant ? (a1.grant ? 1 : -1) :
      !Client.ACE.key(a1.principal). equals(Client.ACE.key(a2.principal)) ?
      Client.ACE.key(a1.principal). compareTo(Client.ACE.key(a2.principal)) :
      a1.invert != a2.invert ? (a1.invert ? 1 : -1) :
      Client.ACE.key(a1.privilege). compareTo(Client.ACE.key(a2.privilege)); }
      });

    return result;
   }

  private static int
  statusCode(String status)
   {
    return status != null && status.split(" ").length > 1 ?
      Integer.parseInt(status.split(" ")[1]) : -1;
   }

  /**
   * Throws the failure of the response as a ProtocolException with its status
   * code. The message comes from the DAV:error or DAV:responsedescription in
   * the body, or else from the status.
   */
  public static void
  throwException(Client.Response response) throws IOException
   {
    Document  document = null;
    Element   error;
    String    message = null;
    Element   root;

    try
     {
      document = response.createDocument();
     }
    catch (IOException e)
     {
     }

    if (document != null)
     {
      root = document.getDocumentElement();

      if ("error".equals(root.getLocalName()) && DAV.equals(root.getNamespaceURI()))
       {
        message = getPreconditionMessage(root);
       }
      else if ("multistatus".equals(root.getLocalName()))
       {
        for (Element responseElement: children(root, DAV, "response"))
         {
          error = child(responseElement, DAV, "error");
          message =
            error != null ?
              getPreconditionMessage(error) :
              childText(responseElement, DAV, "responsedescription");

          if (message != null)
           {
            break;
           }
         }
       }
     }

    throw
      new ProtocolException(response.url, response.getStatusCode(),
        message != null && message.length() > 0 ?
        message : getReasonPhrase(response.method, response.getStatusCode()));
   }

 } // Util
