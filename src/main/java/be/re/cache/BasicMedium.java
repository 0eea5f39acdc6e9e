package be.re.cache;

/**
 * The store behind a Cache.
 */
public abstract class BasicMedium
 {
  /**
   * Whether a value leaving the cache must be written back.
   */
  public abstract boolean isDirtyMustWrite(Object value);

  public abstract Object read(Object key);

  public abstract void write(Object value);
 }
