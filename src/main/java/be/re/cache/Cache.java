package be.re.cache;

/**
 * A bounded set of values in memory in front of a medium that holds all of them.
 */
public interface Cache
 {
  /**
   * The value for key, read from the medium when it is not in memory.
   */
  Object get(Object key);

  void setCacheToMedium(BasicMedium medium);

  /**
   * The maximum number of values kept in memory.
   */
  void setCapacity(int capacity);
 }
