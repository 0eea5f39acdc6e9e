/*
 * Builds, serializes as UTF-8, parses and queries namespace-aware DOM documents: add gives DAV:
 * elements the prefix D and urn:be-re:dav ones the prefix A, declares both on the root element,
 * and makes a DAV:href text that starts with "/" absolute with this thread's BASE; parse turns any
 * failure into Server.Fail with status 400; kid, kids, text and textOf accept null and return null
 * or an empty list.
 */
package be.re.stub.webdav;

/*
 * Part of the stand-in for the WebDAV server that the be.re.webdav commands drive (not the product): DOM helpers.
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

class Xml
 {
  static final String   BERE = "urn:be-re:dav";
  /**
   * The request's "http://host:port": DAV:href texts that are paths are sent as absolute URLs.
   */
  static final ThreadLocal<String> BASE = new ThreadLocal<>();
  static final String   D = "DAV:";

  static Element add(Node parent, String ns, String local)
   {
    Document          d = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
    Element           e = d.createElementNS(ns, (D.equals(ns) ? "D:" : BERE.equals(ns) ? "A:" : "") + local);

    if (parent instanceof Document)
     {
      e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:D", D);
      e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:A", BERE);
     }
    parent.appendChild(e);
    return e;
   }

  static Element add(Node parent, String ns, String local, String text)
   {
    Element           e = add(parent, ns, local);

    text = D.equals(ns) && "href".equals(local) && text != null && text.startsWith("/") && BASE.get() != null ?
     BASE.get() + text : text;
    e.appendChild(e.getOwnerDocument().createTextNode(text == null ? "" : text));
    return e;
   }

  static byte[] bytes(Document d)
   {
    DOMImplementationLS   ls = (DOMImplementationLS) d.getImplementation().getFeature("LS", "3.0");
    LSSerializer          s = ls.createLSSerializer();
    LSOutput              out = ls.createLSOutput();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    out.setByteStream(bytes);
    out.setEncoding("UTF-8");
    s.write(d, out);
    return bytes.toByteArray();
   }

  static Document doc()
   {
    try
     {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
     }
    catch (Exception e)
     {
      throw new RuntimeException(e);
     }
   }

  static boolean is(Element e, String ns, String local)
   {
    return e != null && ns.equals(e.getNamespaceURI()) && local.equals(e.getLocalName());
   }

  static String key(Element e)
   {
    return "{" + (e.getNamespaceURI() == null ? "" : e.getNamespaceURI()) + "}" + e.getLocalName();
   }

  static Element kid(Element e, String ns, String local)
   {
    for (Element k : kids(e))
     {
      if (is(k, ns, local))
       {
        return k;
       }
     }
    return null;
   }

  static List<Element> kids(Element e)
   {
    List<Element>     result = new ArrayList<>();

    for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
     {
      if (n instanceof Element)
       {
        result.add((Element) n);
       }
     }
    return result;
   }

  static Document parse(byte[] b)
   {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();

    try
     {
      f.setNamespaceAware(true);
      return f.newDocumentBuilder().parse(new ByteArrayInputStream(b));
     }
    catch (Exception e)
     {
      throw new Server.Fail(400, null);
     }
   }

  static String text(Element e)
   {
    return e == null ? null : e.getTextContent().trim();
   }

  static String textOf(Element e, String ns, String local)
   {
    return text(kid(e, ns, local));
   }
 }
