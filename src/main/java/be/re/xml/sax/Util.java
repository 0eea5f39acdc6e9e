package be.re.xml.sax;

import java.net.URL;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.XMLReader;

/**
 * SAX helpers.
 */
public class Util
 {
  /**
   * Returns a namespace aware parser resolving entities through the catalog
   * (see be.re.xml.Util.getCatalogResolver), which may be null.
   */
  public static XMLReader getParser(URL catalog, boolean validating)
   throws Exception
   {
    SAXParserFactory                               factory;
    XMLReader                                      result;

    factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setValidating(validating);
    result = factory.newSAXParser().getXMLReader();
    if(catalog != null)
     result.setEntityResolver(be.re.xml.Util.getCatalogResolver(catalog));
    if(validating)
     result.setErrorHandler(be.re.xml.Util.getErrorHandler());
    return result;
   }
 }
