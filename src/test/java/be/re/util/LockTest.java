/*
 * Checks that Lock locks a name by its string value, makes a second thread wait until the holder
 * releases, and throws when the holding thread locks the same name again.
 */
package be.re.util;

import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Assert;
import org.junit.Test;

public class LockTest
 {
  @Test
  public void secondThreadWaitsUntilRelease() throws Exception
   {
    AtomicBoolean      got = new AtomicBoolean();
    Thread             other = new Thread(() -> { Lock.lock("doc"); got.set(true); Lock.release("doc"); });

    // A separate String instance with the same text still blocks the other thread, so locking goes
    // by value, not identity.
    Lock.lock(new String("doc"));
    other.start();
    // After 300 ms the other thread must still be waiting, since the name is held.
    other.join(300);
    Assert.assertFalse(got.get());
    Lock.release("doc");
    other.join(5000);
    Assert.assertTrue(got.get());
   }

  @Test(expected = RuntimeException.class)
  public void lockIsNotReentrant()
   {
    Lock.lock("twice");
    try
     {
      Lock.lock("twice");
     }
    finally
     {
      Lock.release("twice");
     }
   }
 }
