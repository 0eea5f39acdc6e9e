/*
 * Holds a namespace URI and a local name as one value for equality tests and hash keys. Either
 * part may be null.
 */
package be.re.xml;

import org.w3c.dom.Element;

/**
 * A namespace URI and a local name, compared by value.
 */
public class ExpandedName
 {
  public String                                    localName;
  public String                                    namespaceURI;

  public ExpandedName(String namespaceURI, String localName)
   {
    this.namespaceURI = namespaceURI;
    this.localName = localName;
   }

  public ExpandedName(Element element)
   {
    // For an element created without namespace support, DOM gives a null local name.
    this(element.getNamespaceURI(), element.getLocalName());
   }

  public boolean equals(Object o)
   {
    return o instanceof ExpandedName &&
     (namespaceURI == null ? ((ExpandedName) o).namespaceURI == null :
      namespaceURI.equals(((ExpandedName) o).namespaceURI)) &&
     (localName == null ? ((ExpandedName) o).localName == null :
      localName.equals(((ExpandedName) o).localName));
   }

  public int hashCode()
   {
    // Matches equals: a null part counts as 0, so equal names always hash alike.
    return (namespaceURI == null ? 0 : namespaceURI.hashCode()) * 31 +
     (localName == null ? 0 : localName.hashCode());
   }
 }
