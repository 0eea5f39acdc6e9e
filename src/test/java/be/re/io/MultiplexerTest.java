package be.re.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Assert;
import org.junit.Test;

public class MultiplexerTest
 {
  /**
   * Streams set for one thread group; the test thread's group has none.
   */
  @Test public void routeByThreadGroup() throws Exception
   {
    final InputStreamMultiplexer                   in = new InputStreamMultiplexer();
    final OutputStreamMultiplexer                  out = new OutputStreamMultiplexer();
    final PrintStreamMultiplexer                   print = new PrintStreamMultiplexer(
     new PrintStream(new ByteArrayOutputStream()));
    ByteArrayOutputStream                          backup = new ByteArrayOutputStream();
    final PrintStreamMultiplexer                   withBackup = new PrintStreamMultiplexer(
     new PrintStream(backup, true));
    ByteArrayOutputStream                          bytes = new ByteArrayOutputStream();
    ByteArrayOutputStream                          printed = new ByteArrayOutputStream();
    ThreadGroup                                    group = new ThreadGroup("test");
    Thread                                         thread;

    in.set(group, new ByteArrayInputStream(new byte[]{42}));
    out.set(group, bytes);
    print.set(group, new PrintStream(printed, true));
    thread = new Thread(group, new Runnable()
     {
      public void run()
       {
        try
         {
          out.write(in.read());
          print.println("group");
         }
        catch(Exception exc)
         {
          throw new RuntimeException(exc);
         }
       }
     });
    thread.start();
    thread.join();
    Assert.assertEquals(-1, in.read());
    out.write(1);
    print.println("elsewhere");
    withBackup.println("backup");
    Assert.assertArrayEquals(new byte[]{42}, bytes.toByteArray());
    Assert.assertEquals("group" + System.getProperty("line.separator"), printed.toString());
    Assert.assertEquals("backup" + System.getProperty("line.separator"), backup.toString());
   }
 }
