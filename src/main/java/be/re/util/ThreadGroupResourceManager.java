package be.re.util;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps one resource per thread group. A group only sees what was set for itself, not what its
 * parents have.
 */
public class ThreadGroupResourceManager implements ThreadGroupResource
 {
  private Map<ThreadGroup, Object>     resources = new WeakHashMap<ThreadGroup, Object>();

  public synchronized Object get(ThreadGroup group)
   {
    return resources.get(group);
   }

  /**
   * A null resource removes the entry. Returns the previous resource.
   */
  public synchronized Object set(ThreadGroup group, Object resource)
   {
    return resource == null ? resources.remove(group) : resources.put(group, resource);
   }
 }
