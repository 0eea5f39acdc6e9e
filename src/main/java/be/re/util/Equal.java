package be.re.util;

/**
 * A test of an object against reference data.
 */
public interface Equal<T, U>
 {
  boolean equal(T object, U refData);
 }
