/*
 * Checks that DublinCore maps element and term names to labels in English, French and Dutch, and
 * back from a label to a name. The Belgian French locale gets the French label, a Dutch label
 * isn't found under the French locale, and the element set holds 15 names.
 */
package be.re.util;

import java.util.Locale;
import org.junit.Assert;
import org.junit.Test;

public class DublinCoreTest
 {
  @Test
  public void labelsAndNamesPerLanguage()
   {
    Assert.assertEquals("Creator", DublinCore.getElementLabel("dc:creator", new Locale("en")));
    Assert.assertEquals("Titre", DublinCore.getLabel("title", new Locale("fr", "BE")));
    Assert.assertEquals("Datum gewijzigd", DublinCore.getTermLabel("modified", new Locale("nl")));
    Assert.assertEquals("modified", DublinCore.getTerm("Date de modification"));
    Assert.assertEquals("dc-subject", DublinCore.getPrefixedName("Onderwerp", new Locale("nl")));
    Assert.assertEquals("keywords", DublinCore.getName("Mots-clés"));
    Assert.assertNull(DublinCore.getElement("Onderwerp", new Locale("fr")));
    Assert.assertTrue(DublinCore.getElements().contains("rights"));
    Assert.assertEquals(15, DublinCore.getElements().size());
   }
 }
