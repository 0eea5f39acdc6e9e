/*
 * Gives threads exclusive ownership of any object by recording each owner thread in one shared
 * map. Lock waits on that map until the object is free, and release by the owner removes the entry
 * and wakes all waiters to retry.
 */
package be.re.util;

import java.util.HashMap;
import java.util.Map;

public class Lock {

  private static Map lockedObjects = new HashMap();

  public static void lock(Object object) {
    boolean gotIt = false;
    while (!gotIt) {
      synchronized (lockedObjects) {
        Thread thread = (Thread)lockedObjects.get(object);
        // A second lock by the owner fails instead of nesting.
        if (thread != null && thread.equals(Thread.currentThread())) {
          throw new RuntimeException("Object already locked.");
        }
        else if (thread == null) {
          lockedObjects.put(object, Thread.currentThread());
          gotIt = true;
        }
        else {
          try {
            lockedObjects.wait();
          }
          catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
        }
      }
    }
  }

  public static void release(Object object) {
    synchronized (lockedObjects) {
      Thread thread = (Thread)lockedObjects.get(object);
      if (thread != null && thread.equals(Thread.currentThread())) {
        lockedObjects.remove(object);
        lockedObjects.notifyAll();
      }
    }
  }
}
