package be.re.util;

/**
 * The order used by Sort: negative, zero or positive as object1 is smaller than, equal to or
 * greater than object2.
 */
public interface Compare
 {
  int compare(Object object1, Object object2);
 }
