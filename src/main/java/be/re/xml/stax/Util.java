/*
 * Builds a StAX input factory with validation and namespace awareness set from the two flags.
 */
package be.re.xml.stax;

import javax.xml.stream.XMLInputFactory;

/**
 * StAX helpers.
 */
public class Util
 {
  public static XMLInputFactory newInputFactory(boolean validating,
   boolean namespaceAware)
   {
    XMLInputFactory                                result;

    result = XMLInputFactory.newInstance();
    result.setProperty(XMLInputFactory.IS_VALIDATING,
     Boolean.valueOf(validating));
    result.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE,
     Boolean.valueOf(namespaceAware));
    return result;
   }
 }
