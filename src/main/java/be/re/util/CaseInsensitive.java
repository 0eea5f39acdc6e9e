package be.re.util;

import java.util.Comparator;

/**
 * Orders objects by their string forms, ignoring case.
 */
public class CaseInsensitive implements Comparator<Object>
 {
  public int compare(Object o1, Object o2)
   {
    return o1.toString().compareToIgnoreCase(o2.toString());
   }
 }
