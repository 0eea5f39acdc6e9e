/*
 * Translates between Dublin Core element names, Dublin Core term names, extension names and their
 * human-readable labels in English, French and Dutch. A static initializer reads each locale's
 * resource bundle once and sorts the keys by their dc-, dcterms- or re- prefix into a label-to-key
 * map and a key-to-label map per category and locale. Lookups given a locale use that locale's
 * maps, falling back from language-and-country to language alone. Lookups without a locale try
 * English, then French, then Dutch, and return the first hit. Names come back without their
 * prefix, except from getPrefixedName.
 */
package be.re.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class DublinCore {

  private static final String DC = "dc-";
  private static final String DCTERMS = "dcterms-";
  private static final String RE = "re-";
  private static final Locale[] SUPPORTED_LOCALES = new Locale[] {
    new Locale("en"),
    new Locale("fr"),
    new Locale("nl")
  };

  /**
   * Each map is keyed by locale. The inner maps go from label to bundle key (LabelMaps) or from
   * bundle key to label (NameMaps), and the keys keep their prefix.
   */
  private static Map<Locale, Map<String, String>> elementLabelMaps = new HashMap<Locale, Map<String, String>>();
  private static Map<Locale, Map<String, String>> elementNameMaps = new HashMap<Locale, Map<String, String>>();
  private static Map<Locale, Map<String, String>> extensionLabelMaps = new HashMap<Locale, Map<String, String>>();
  private static Map<Locale, Map<String, String>> extensionNameMaps = new HashMap<Locale, Map<String, String>>();
  private static Map<Locale, Map<String, String>> termLabelMaps = new HashMap<Locale, Map<String, String>>();
  private static Map<Locale, Map<String, String>> termNameMaps = new HashMap<Locale, Map<String, String>>();

  static {
    // A loading failure is rethrown unchecked, so initialization of the class fails and the class
    // cannot be used.
    try {
      loadMaps();
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static String getElement(String label) {
    for (Locale locale: SUPPORTED_LOCALES) {
      String element = getElement(label, locale);
      if (element != null) {
        return element;
      }
    }
    return null;
  }

  /**
   * Finds the bundle key for the label and drops the dc- prefix, so a key such as dc-title returns
   * title; an unknown locale or label gives null.
   */
  public static String getElement(String label, Locale locale) {
    Map<String, String> map;
    String element;
    return (map = getMap(elementLabelMaps, locale)) != null && (element = map.get(label)) != null ? element.substring(DC.length()) : null;
  }

  public static String getElementLabel(String element) {
    for (int i = 0; i < SUPPORTED_LOCALES.length; i++) {
      String label = getElementLabel(element, SUPPORTED_LOCALES[i]);
      if (label != null) {
        return label;
      }
    }
    return null;
  }

  /**
   * The name may carry any prefix form stripPrefix knows and is normalized to dc- before lookup,
   * so title, dc:title and dc_title all find the dc-title entry.
   */
  public static String getElementLabel(String element, Locale locale) {
    Map<String, String> map;
    return (map = getMap(elementNameMaps, locale)) != null ? map.get(DC + stripPrefix(element)) : null;
  }

  /**
   * Only the key set of one locale map is used, whichever the hash map yields first, so the result
   * lists the names of a single bundle.
   */
  public static Set<String> getElements() {
    Set<String> result = new HashSet<String>();
    for (Iterator i = elementNameMaps.values().iterator().next().keySet().iterator(); i.hasNext();) {
      result.add(((String)i.next()).substring(DC.length()));
    }
    return result;
  }

  public static String getExtension(String label) {
    for (Locale locale: SUPPORTED_LOCALES) {
      String extension = getExtension(label, locale);
      if (extension != null) {
        return extension;
      }
    }
    return null;
  }

  /**
   * Works like getElement but uses the extension maps and the re- prefix.
   */
  public static String getExtension(String label, Locale locale) {
    Map<String, String> map;
    String extension;
    return (map = getMap(extensionLabelMaps, locale)) != null && (extension = map.get(label)) != null ? extension.substring(RE.length()) : null;
  }

  public static String getExtensionLabel(String extension) {
    for (Locale locale: SUPPORTED_LOCALES) {
      String label = getExtensionLabel(extension, locale);
      if (label != null) {
        return label;
      }
    }
    return null;
  }

  public static String getExtensionLabel(String extension, Locale locale) {
    Map<String, String> map;
    return (map = getMap(extensionNameMaps, locale)) != null ? map.get(RE + stripPrefix(extension)) : null;
  }

  public static Set<String> getExtensions() {
    Set<String> result = new HashSet<String>();
    for (Iterator i = extensionNameMaps.values().iterator().next().keySet().iterator(); i.hasNext();) {
      result.add(((String)i.next()).substring(RE.length()));
    }
    return result;
  }

  /**
   * Categories are tried in the order element, term, extension, so a name found as an element
   * hides the same name in the other two.
   */
  public static String getLabel(String name) {
    String label = getElementLabel(name);
    return label != null ? label : (label = getTermLabel(name)) != null ? label : getExtensionLabel(name);
  }

  public static String getLabel(String name, Locale locale) {
    String label = getElementLabel(name, locale);
    return label != null ? label : (label = getTermLabel(name, locale)) != null ? label : getExtensionLabel(name, locale);
  }

  /**
   * When there is no map for the exact locale, a locale with both language and country, such as
   * fr_BE, falls back to its language, fr; a language-only locale without a map gives null.
   */
  private static Map<String, String> getMap(Map<Locale, Map<String, String>> maps, Locale locale) {
    Map<String, String> map = maps.get(locale);
    return map != null ? map : !"".equals(locale.getLanguage()) && !"".equals(locale.getCountry()) ? maps.get(new Locale(locale.getLanguage())) : null;
  }

  public static String getName(String label) {
    String name = getElement(label);
    return name != null ? name : (name = getTerm(label)) != null ? name : getExtension(label);
  }

  public static String getName(String label, Locale locale) {
    String name = getElement(label, locale);
    return name != null ? name : (name = getTerm(label, locale)) != null ? name : getExtension(label, locale);
  }

  /**
   * Unlike getName, the result keeps its category prefix, for example dcterms- plus the term name.
   */
  public static String getPrefixedName(String label) {
    String name = getElement(label);
    return name != null ? DC + name : (name = getTerm(label)) != null ? DCTERMS + name : (name = getExtension(label)) != null ? RE + name : null;
  }

  public static String getPrefixedName(String label, Locale locale) {
    String name = getElement(label, locale);
    return name != null ? DC + name : (name = getTerm(label, locale)) != null ? DCTERMS + name : (name = getExtension(label, locale)) != null ? RE + name : null;
  }

  public static String getTerm(String label) {
    for (Locale locale: SUPPORTED_LOCALES) {
      String term = getTerm(label, locale);
      if (term != null) {
        return term;
      }
    }
    return null;
  }

  public static String getTerm(String label, Locale locale) {
    Map<String, String> map;
    String term;
    return (map = getMap(termLabelMaps, locale)) != null && (term = map.get(label)) != null ? term.substring(DCTERMS.length()) : null;
  }

  public static String getTermLabel(String term) {
    for (Locale locale: SUPPORTED_LOCALES) {
      String label = getTermLabel(term, locale);
      if (label != null) {
        return label;
      }
    }
    return null;
  }

  /**
   * Because stripPrefix also removes dc and re prefixes, a name such as dc:created is looked up as
   * dcterms-created.
   */
  public static String getTermLabel(String term, Locale locale) {
    Map<String, String> map;
    return (map = getMap(termNameMaps, locale)) != null ? map.get(DCTERMS + stripPrefix(term)) : null;
  }

  public static Set<String> getTerms() {
    Set<String> result = new HashSet<String>();
    for (Iterator i = termNameMaps.values().iterator().next().keySet().iterator(); i.hasNext();) {
      result.add(((String)i.next()).substring(DCTERMS.length()));
    }
    return result;
  }

  /**
   * Each locale gets fresh maps filled from its own bundle; when two keys share a label, the key
   * enumerated last wins in the label map.
   */
  private static void loadMaps() {
    for (int i = 0; i < SUPPORTED_LOCALES.length; i++) {
      ResourceBundle bundle = Util.getResourceBundle(SUPPORTED_LOCALES[i]);
    Enumeration keys = bundle.getKeys();
    Map<String, String> elementLabelMap = new HashMap<String, String>();
    Map<String, String> elementNameMap = new HashMap<String, String>();
    Map<String, String> extensionLabelMap = new HashMap<String, String>();
    Map<String, String> extensionNameMap = new HashMap<String, String>();
    Map<String, String> termLabelMap = new HashMap<String, String>();
    Map<String, String> termNameMap = new HashMap<String, String>();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        // The three prefixes do not overlap, since dcterms- does not start with dc-, so each key
        // lands in at most one category; other keys are ignored.
        if (key.startsWith(DC)) {
          String value = bundle.getString(key);
          elementLabelMap.put(value, key);
          elementNameMap.put(key, value);
        }
        else if (key.startsWith(DCTERMS)) {
          String value = bundle.getString(key);
          termLabelMap.put(value, key);
          termNameMap.put(key, value);
        }
        else if (key.startsWith(RE)) {
          String value = bundle.getString(key);
          extensionLabelMap.put(value, key);
          extensionNameMap.put(key, value);
        }
      }
      elementLabelMaps.put(SUPPORTED_LOCALES[i], elementLabelMap);
      elementNameMaps.put(SUPPORTED_LOCALES[i], elementNameMap);
      extensionLabelMaps.put(SUPPORTED_LOCALES[i], extensionLabelMap);
      extensionNameMaps.put(SUPPORTED_LOCALES[i], extensionNameMap);
      termLabelMaps.put(SUPPORTED_LOCALES[i], termLabelMap);
      termNameMaps.put(SUPPORTED_LOCALES[i], termNameMap);
    }
  }

  /**
   * Removes a leading dc or re prefix followed by a dash, colon or underscore (three characters)
   * or a dcterms one (eight characters); other names pass through unchanged, so dcterms:created
   * becomes created.
   */
  private static String stripPrefix(String name) {
    return !name.startsWith(DC) && !name.startsWith("dc:") && !name.startsWith("dc_") &&
      !name.startsWith(RE) && !name.startsWith("re:") && !name.startsWith("re_") ? !name.startsWith(DCTERMS) && !name.startsWith("dcterms:") && !name.startsWith("dcterms_") ? name : name.substring(8) : name.substring(3);
  }
}
