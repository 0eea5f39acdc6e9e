package be.re.util;

/**
 * A resource of which each thread group can have its own.
 */
public interface ThreadGroupResource
 {
  Object get(ThreadGroup group);

  Object set(ThreadGroup group, Object resource);
 }
