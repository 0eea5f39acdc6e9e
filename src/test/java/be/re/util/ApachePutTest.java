/*
 * Runs ApachePut.main with its standard streams redirected: the request body goes in on stdin, and
 * the status line it prints is read back. The helper restores System.in and System.out in finally,
 * so an exception from main can't leave the test runner's streams replaced.
 */
package be.re.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.Assert;
import org.junit.Test;

public class ApachePutTest
 {
  private static String put(String[] args, String body) throws Exception
   {
    InputStream                                    in = System.in;
    PrintStream                                    out = System.out;
    ByteArrayOutputStream                          status = new ByteArrayOutputStream();

    System.setIn(new ByteArrayInputStream(body.getBytes("ISO-8859-1")));
    System.setOut(new PrintStream(status, true));
    try
     {
      ApachePut.main(args);
     }
    finally
     {
      System.setIn(in);
      System.setOut(out);
     }
    return status.toString().trim();
   }

  /**
   * Stores exactly length bytes of stdin; creating gives 201, replacing 204.
   */
  @Test public void put() throws Exception
   {
    File                                           file = File.createTempFile("put", ".txt");

    file.delete();
    // Only the first 5 of the 12 body bytes are stored. The file was deleted just before, so the
    // answer is 201; the method is given in lower case here and is still accepted.
    Assert.assertEquals("HTTP/1.0 201 Created", put(new String[]{"put", file.getPath(), "5"}, "hello, world"));
    Assert.assertEquals("hello", new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
    Assert.assertEquals("HTTP/1.0 204 No Content", put(new String[]{"PUT", file.getPath(), "2"}, "hey"));
    Assert.assertEquals("he", new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
    // A length that isn't a number gives 400.
    Assert.assertEquals("HTTP/1.0 400 Bad Request", put(new String[]{"PUT", file.getPath(), "x"}, ""));
    // The target's parent is a regular file, so storing fails and a 500 status line comes back.
    Assert.assertTrue(put(new String[]{"PUT", new File(file, "sub").getPath(), "1"}, "a").startsWith("HTTP/1.0 500 "));
    file.delete();
   }
 }
