/*
 * Static DOM helpers for building namespace-aware parsers, resolving entities through an OASIS
 * catalog, extracting text and selecting elements by name or by path. getDocumentBuilder chains
 * newDocumentBuilderFactory with getCatalogResolver, which itself relies on tokenizeCatalog. The
 * selection methods share the two isElement tests: one matches on namespace URI plus local name,
 * the other on local name alone, falling back to the node name.
 */
package be.re.xml;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * DOM helpers. Names are matched on the local name, or on the node name for
 * elements created without a namespace.
 */
public class Util
 {
  public static void clearNode(Node node)
   {
    // Removes the first child repeatedly, because removing a child changes the child list.
    while(node.getFirstChild() != null)
     node.removeChild(node.getFirstChild());
   }

  /**
   * Returns a deep copy of node owned by document.
   */
  public static Node copy(Node node, Document document)
   {
    return document.importNode(node, true);
   }

  public static String escapeText(String s)
   {
    StringBuilder                                  result = new StringBuilder();

    // Each character of the input is looked at once, so an input "&lt;" becomes "&amp;lt;".
    // Apostrophes are left as they are.
    for(int i = 0; i < s.length(); i++)
     result.append(s.charAt(i) == '&' ? "&amp;" : s.charAt(i) == '<' ?
      "&lt;" : s.charAt(i) == '>' ? "&gt;" : s.charAt(i) == '"' ? "&quot;" :
      String.valueOf(s.charAt(i)));
    return result.toString();
   }

  /**
   * Returns an entity resolver that maps public and system identifiers to the
   * files named in the catalog. The catalog is
   * in the SGML Open (OASIS TR9401) form: entries
   * <code>PUBLIC "public id" "file"</code> and
   * <code>SYSTEM "system id" "file"</code>, files relative to the catalog,
   * comments between <code>--</code> and <code>--</code>; other entries are
   * ignored.
   */
  public static EntityResolver getCatalogResolver(URL catalog)
   throws IOException
   {
    final Map                                      publicIds = new HashMap();
    final Map                                      systemIds = new HashMap();
    List                                           tokens;

    tokens = tokenizeCatalog(catalog);
    // A keyword must be followed by two tokens, an identifier and a file. The bound i + 2 < size
    // drops a keyword near the end that has fewer. The keyword match ignores case, and a later
    // entry for the same identifier overwrites an earlier one.
    for(int i = 0; i + 2 < tokens.size(); i++)
     if("PUBLIC".equalsIgnoreCase((String) tokens.get(i)) ||
      "SYSTEM".equalsIgnoreCase((String) tokens.get(i)))
      {
       ("PUBLIC".equalsIgnoreCase((String) tokens.get(i)) ? publicIds :
        systemIds).put(tokens.get(i + 1),
         new URL(catalog, (String) tokens.get(i + 2)).toString());
       // Together with the loop's i++, this skips the identifier and file just used, so they are
       // not read as keywords.
       i += 2;
      }
    return new EntityResolver()
     {
      public InputSource resolveEntity(String publicId, String systemId)
       {
        String                                     url;

        // The public identifier is tried first, then the system identifier. Returning null tells
        // the parser to fall back to its default resolution.
        url = (String) (publicId != null && publicIds.get(publicId) != null ?
         publicIds.get(publicId) : systemIds.get(systemId));
        return url == null ? null : new InputSource(url);
       }
     };
   }

  /**
   * Returns a namespace aware builder resolving entities through the
   * catalog, which may be null.
   */
  public static DocumentBuilder getDocumentBuilder(URL catalog,
   boolean validating) throws IOException, ParserConfigurationException
   {
    return getDocumentBuilder(newDocumentBuilderFactory(validating), catalog);
   }

  public static DocumentBuilder getDocumentBuilder(
   DocumentBuilderFactory factory, URL catalog)
   throws IOException, ParserConfigurationException
   {
    DocumentBuilder                                result;

    result = factory.newDocumentBuilder();
    // With a null catalog no resolver is set and the parser resolves entities itself.
    if(catalog != null)
     result.setEntityResolver(getCatalogResolver(catalog));
    return result;
   }

  /**
   * Validation errors are thrown, warnings ignored.
   */
  public static ErrorHandler getErrorHandler()
   {
    return new ErrorHandler()
     {
      // Throwing from error makes validation errors stop the parse instead of only being recorded.
      public void error(SAXParseException exc) throws SAXParseException
       {
        throw exc;
       }

      public void fatalError(SAXParseException exc) throws SAXParseException
       {
        throw exc;
       }

      public void warning(SAXParseException exc)
       {
       }
     };
   }

  /**
   * Returns the concatenated character data under node, or null for a null
   * node.
   */
  public static String getText(Node node)
   {
    StringBuilder                                  result;

    if(node == null)
     return null;
    // CDATA sections are Text nodes too, so they are returned here as well.
    if(node instanceof Text)
     return ((Text) node).getData();
    result = new StringBuilder();
    // Only text and element children count, so comments and processing instructions are skipped.
    // An element with no text gives "" rather than null.
    for(Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
     if(n instanceof Text ||
      n instanceof Element)
      result.append(getText(n));
    return result.toString();
   }

  private static boolean isElement(Node node, String namespaceURI,
   String localName)
   {
    // A null namespace matches only elements that have no namespace. Nodes without a local name,
    // such as those built without namespace support, never match.
    return node instanceof Element &&
     (namespaceURI == null ? node.getNamespaceURI() == null :
      namespaceURI.equals(node.getNamespaceURI())) &&
     localName.equals(node.getLocalName());
   }

  private static boolean isElement(Node node, String name)
   {
    return node instanceof Element &&
     name.equals(node.getLocalName() != null ? node.getLocalName() :
      node.getNodeName());
   }

  public static DocumentBuilderFactory newDocumentBuilderFactory(
   boolean validating)
   {
    DocumentBuilderFactory                         result;

    result = DocumentBuilderFactory.newInstance();
    // Namespace awareness is required so that the local names and namespace URIs used by the
    // select methods are filled in.
    result.setNamespaceAware(true);
    result.setValidating(validating);
    return result;
   }

  public static Element[] selectChildren(Node node, String name)
   {
    List                                           result = new ArrayList();

    for(Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
     if(isElement(n, name))
      result.add(n);
    // Direct children only, in document order.
    return (Element[]) result.toArray(new Element[result.size()]);
   }

  public static Element[] selectChildren(Node node, String namespaceURI,
   String localName)
   {
    List                                           result = new ArrayList();

    for(Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
     if(isElement(n, namespaceURI, localName))
      result.add(n);
    return (Element[]) result.toArray(new Element[result.size()]);
   }

  /**
   * Returns the first element at the end of path, which starts with the
   * children of node, or null.
   */
  public static Element selectElement(Node node, ExpandedName[] path)
   {
    Element[]                                      result;

    // Collects every match and then takes the first, so the first is the first in document order.
    result = selectElements(node, path);
    return result.length > 0 ? result[0] : null;
   }

  public static Element[] selectElements(Node node)
   {
    List                                           result = new ArrayList();

    // Keeps element children and skips text and other nodes.
    for(Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
     if(n instanceof Element)
      result.add(n);
    return (Element[]) result.toArray(new Element[result.size()]);
   }

  /**
   * Returns every element at the end of path, over all branches, in document
   * order.
   */
  public static Element[] selectElements(Node node, ExpandedName[] path)
   {
    List                                           result = new ArrayList();

    selectElements(node, path, 0, result);
    return (Element[]) result.toArray(new Element[result.size()]);
   }

  private static void selectElements(Node node, ExpandedName[] path,
   int position, List result)
   {
    // When the whole path has been matched, the current node is a result. Each child matching the
    // next step is followed, so every branch is searched: the path response, propstat from a
    // multistatus root yields every propstat of every response.
    if(position == path.length)
     result.add(node);
    else
     for(Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
      if(isElement(n, path[position].namespaceURI, path[position].localName))
       selectElements(n, path, position + 1, result);
   }

  public static Element selectFirstChild(Node node, String name)
   {
    for(Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
     if(isElement(n, name))
      return (Element) n;
    return null;
   }

  public static Element selectFirstChild(Node node, String namespaceURI,
   String localName)
   {
    for(Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
     if(isElement(n, namespaceURI, localName))
      return (Element) n;
    return null;
   }

  public static Element selectNextSibling(Node node, String namespaceURI,
   String localName)
   {
    // Starts at the next sibling, so node itself is never returned.
    for(Node n = node.getNextSibling(); n != null; n = n.getNextSibling())
     if(isElement(n, namespaceURI, localName))
      return (Element) n;
    return null;
   }

  public static Element selectPreviousSibling(Node node, String namespaceURI,
   String localName)
   {
    // Walks backwards from the previous sibling, so the nearest matching one is returned.
    for(Node n = node.getPreviousSibling(); n != null;
     n = n.getPreviousSibling())
     if(isElement(n, namespaceURI, localName))
      return (Element) n;
    return null;
   }

  /**
   * Splits the catalog into words and quoted strings, leaving out comments.
   */
  private static List tokenizeCatalog(URL catalog) throws IOException
   {
    Matcher                                        matcher;
    List                                           result = new ArrayList();
    Scanner                                        scanner;

    // The delimiter "\A" makes next() read the whole stream as one string, and an empty stream
    // gives "".
    scanner = new Scanner(catalog.openStream(), "UTF-8");
    // Alternatives in order: a comment, which has no group and so yields no token; a double-quoted
    // or single-quoted string without its quotes; a bare word. DOTALL lets a comment span lines,
    // and the reluctant .*? ends it at the first closing --. For example, PUBLIC "a b" f -- x --
    // gives the tokens PUBLIC, a b and f.
    matcher = Pattern.compile("--.*?--|\"([^\"]*)\"|'([^']*)'|(\\S+)",
     Pattern.DOTALL).matcher(scanner.useDelimiter("\\A").hasNext() ?
      scanner.next() : "");
    scanner.close();
    while(matcher.find())
     for(int i = 1; i <= 3; i++)
      if(matcher.group(i) != null)
       result.add(matcher.group(i));
    return result;
   }
 }
