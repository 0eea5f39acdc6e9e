/*
 * Tests the be.re.xml helpers on real parsed and built trees. catalogAndSelection writes a catalog
 * and a DTD into a fresh temporary directory, parses DOC with a DOM builder and then with a SAX
 * parser that both use that catalog, and checks path selection, sibling lookup, text extraction
 * and ExpandedName equality. buildAndClear covers element-name selection, copying into another
 * document, clearing, text escaping and namespace resolution in a StAX reader.
 */
package be.re.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;
import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class UtilTest
 {
  /**
   * The entity x is declared only in the DTD that the catalog maps the public identifier to, so
   * the first prop reads "1" only if the catalog is used. The second prop mixes plain text with a
   * CDATA section, and the second response has no href.
   */
  private static final String                      DOC =
   "<!DOCTYPE r PUBLIC \"-//Test//R//EN\" \"http://example.invalid/r.dtd\">" +
   "<r xmlns:d=\"DAV:\"><d:response><d:href>a</d:href><d:propstat><d:prop>&x;</d:prop></d:propstat>" +
   "<d:propstat><d:prop>2<![CDATA[<3]]></d:prop></d:propstat></d:response>" +
   "<d:response><d:propstat><d:prop>4</d:prop></d:propstat></d:response></r>";

  /**
   * Writes s as UTF-8 bytes, replacing any earlier content of the file.
   */
  private static void write(File file, String s) throws Exception
   {
    FileOutputStream                               out = new FileOutputStream(file);

    out.write(s.getBytes("UTF-8"));
    out.close();
   }

  /**
   * The DTD defining the entity x is found through the catalog only.
   */
  @Test public void catalogAndSelection() throws Exception
   {
    File                                           dir = be.re.io.Util.createTempDir("xml", ".test", null);
    Document                                       document;
    Element[]                                      props;
    Element                                        element;
    Map                                            map = new HashMap();
    DOMResult                                      result = new DOMResult();

    // The catalog's relative system identifier dtd/r.dtd resolves against the catalog file's own
    // location, which is why the DTD goes into a dtd subdirectory of the same temporary directory.
    write(new File(dir, "catalog"), "-- test catalog --\nPUBLIC \"-//Test//R//EN\" 'dtd/r.dtd'\n");
    new File(dir, "dtd").mkdir();
    write(new File(dir, "dtd/r.dtd"), "<!ENTITY x \"1\">");
    document = Util.getDocumentBuilder(new File(dir, "catalog").toURI().toURL(), false).
     parse(new ByteArrayInputStream(DOC.getBytes("UTF-8")));
    // The path response/propstat/prop matches at every level, so three props come back in document
    // order: two under the first response and one under the second.
    props = Util.selectElements(document.getDocumentElement(), new ExpandedName[]{
     new ExpandedName("DAV:", "response"), new ExpandedName("DAV:", "propstat"),
     new ExpandedName("DAV:", "prop")});
    Assert.assertEquals(3, props.length);
    Assert.assertEquals("1", Util.getText(props[0]));
    // The CDATA content is joined with the neighbouring text, giving "2<3".
    Assert.assertEquals("2<3", Util.getText(props[1]));
    Assert.assertEquals("4", Util.getText(props[2]));
    Assert.assertNull(Util.getText(null));
    // selectElement returns the first match of the same path, which must be the very same node as
    // props[0].
    Assert.assertSame(props[0], Util.selectElement(document.getDocumentElement(), new ExpandedName[]{
     new ExpandedName("DAV:", "response"), new ExpandedName("DAV:", "propstat"),
     new ExpandedName("DAV:", "prop")}));
    // A null namespace does not match the DAV: response elements, so nothing is found.
    Assert.assertNull(Util.selectElement(document.getDocumentElement(), new ExpandedName[]{
     new ExpandedName(null, "response")}));
    // element is the second propstat of the first response: href precedes it, and no propstat
    // follows it.
    element = (Element) props[1].getParentNode();
    Assert.assertEquals("a", Util.getText(Util.selectPreviousSibling(element, "DAV:", "href")));
    Assert.assertNull(Util.selectNextSibling(element, "DAV:", "propstat"));
    // An ExpandedName built from an element must equal, and hash like, one built from the same
    // namespace and local name.
    map.put(new ExpandedName(element), "found");
    Assert.assertEquals("found", map.get(new ExpandedName("DAV:", "propstat")));
    // The transform result node is a Document, so the path must start at r, which has no
    // namespace.
    TransformerFactory.newInstance().newTransformer().transform(new SAXSource(
     be.re.xml.sax.Util.getParser(new File(dir, "catalog").toURI().toURL(), false),
     new InputSource(new StringReader(DOC))), result);
    Assert.assertEquals("1", Util.getText(Util.selectElement(result.getNode(), new ExpandedName[]{
     new ExpandedName(null, "r"), new ExpandedName("DAV:", "response"),
     new ExpandedName("DAV:", "propstat"), new ExpandedName("DAV:", "prop")})));
   }

  /**
   * Elements made with createElement have no local name and still match.
   */
  @Test public void buildAndClear() throws Exception
   {
    Document                                       document = Util.newDocumentBuilderFactory(false).
     newDocumentBuilder().newDocument();
    Element                                        root = document.createElement("root");
    Element                                        copy;
    XMLEventReader                                 reader;

    // The children are a (holding the text x), b and a, so selecting by name gives 2 and selecting
    // every child element gives 3.
    root.appendChild(document.createElement("a")).appendChild(document.createTextNode("x"));
    root.appendChild(document.createElement("b"));
    root.appendChild(document.createElement("a"));
    Assert.assertEquals(2, Util.selectChildren(root, "a").length);
    Assert.assertEquals("x", Util.getText(Util.selectFirstChild(root, "a")));
    Assert.assertEquals(3, Util.selectElements(root).length);
    // The copy goes into a separate document before root is cleared, so it still has its three
    // children afterwards.
    copy = (Element) Util.copy(root, Util.getDocumentBuilder(null, false).newDocument());
    Util.clearNode(root);
    Assert.assertNull(root.getFirstChild());
    Assert.assertEquals(3, Util.selectElements(copy).length);
    Assert.assertEquals("a &lt;b&gt; &amp; c", Util.escapeText("a <b> & c"));
    reader = be.re.xml.stax.Util.newInputFactory(false, true).createXMLEventReader(
     new ByteArrayInputStream("<d:a xmlns:d=\"DAV:\"/>".getBytes("UTF-8")));
    // The first event is the start of the document; the second is the start element, whose prefix
    // d must resolve to DAV:.
    reader.nextEvent();
    Assert.assertEquals("DAV:", ((StartElement) reader.nextEvent()).getName().getNamespaceURI());
   }
 }
