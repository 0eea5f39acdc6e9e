package be.re.webdav.cmd;

import be.re.stub.webdav.Server;
import be.re.webdav.Client;
import be.re.webdav.Relations;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The WebDAV command-line tools run as a user would, against the stand-in on
 * loopback.
 */
public class CommandLineToolsTest
 {
  private static URL     base;
  private static Client  client = new Client();
  private static String  errors;
  private static Server  server;

  @BeforeClass
  public static void
  start() throws Exception
   {
    server = new Server(0, new String[] {"alice:secret"});
    server.start();
    base =
      new URL
       (
        "http://alice:secret@" + InetAddress.getLoopbackAddress().getHostName() +
          ":" + server.getPort() + "/"
       );
   }

  @AfterClass
  public static void
  stop()
   {
    server.stop();
   }

  private static URL
  put(String path, String content) throws Exception
   {
    URL  url = new URL(base, path);

    client.put
     (
      url,
      new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)),
      "text/plain",
      null
     ).close();

    return url;
   }

  private static String
  read(Client.Response response) throws Exception
   {
    ByteArrayOutputStream  out = new ByteArrayOutputStream();
    InputStream            in = response.getBody();

    for (int c; in != null && (c = in.read()) != -1;)
     {
      out.write(c);
     }

    response.close();

    return new String(out.toByteArray(), StandardCharsets.UTF_8);
   }

  /**
   * Runs the tool's main with standard input and returns what it prints. What
   * it prints on standard error goes to errors.
   */
  private static String
  run(Runnable tool, String input) throws Exception
   {
    ByteArrayOutputStream  err = new ByteArrayOutputStream();
    ByteArrayOutputStream  out = new ByteArrayOutputStream();
    PrintStream            savedErr = System.err;
    PrintStream            savedOut = System.out;
    InputStream            savedIn = System.in;

    System.setErr(new PrintStream(err, true, "UTF-8"));
    System.setOut(new PrintStream(out, true, "UTF-8"));
    System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));

    try
     {
      tool.run();
     }
    finally
     {
      System.setErr(savedErr);
      System.setOut(savedOut);
      System.setIn(savedIn);
      errors = err.toString("UTF-8");
     }

    return out.toString("UTF-8");
   }

  private interface Main
   {
    public void main(String[] args) throws Exception;
   }

  private static String
  run(final Main main, final String[] args, String input) throws Exception
   {
    return
      run
       (
        new Runnable()
         {
          public void
          run()
           {
            try
             {
              main.main(args);
             }
            catch (Exception e)
             {
              throw new RuntimeException(e);
             }
           }
         },
        input
       );
   }

  @Test
  public void
  label() throws Exception
   {
    final URL  url = put("label.txt", "one");
    String     output;

    output =
      run
       (
        Label::main,
        new String[] {"-a", "add", "-l", "R1", url.toString()},
        ""
       );
    assertEquals(be.re.net.Util.stripUserInfo(url).toString(), output.trim());
    put("label.txt", "two");
    assertEquals("one", read(client.get(url, null, null, "R1")));

    // The label is on the old version now: without the selection label the
    // removal fails, which is printed as a ProtocolException.
    run(Label::main, new String[] {"-a", "remove", "-l", "R1", url.toString()}, "");
    assertTrue(errors.contains("ProtocolException"));
    run
     (
      Label::main,
      new String[] {"-a", "remove", "-l", "R1", "-sl", "R1", url.toString()},
      ""
     );
    assertEquals("", errors);
    assertEquals(404, client.get(url, null, null, "R1").getStatusCode());
   }

  @Test
  public void
  lock() throws Exception
   {
    URL  url = put("lock.txt", "one");

    run(Lock::main, new String[] {"-t", "60", url.toString()}, "");
    assertEquals(1, client.getLocks(url).length);
    assertTrue(client.getLocks(url)[0].timeout > 0);
    assertTrue(client.getLocks(url)[0].timeout <= 60);
   }

  @Test
  public void
  report() throws Exception
   {
    URL     url = put("report.txt", "one");
    String  output;

    output =
      run
       (
        Report::main,
        new String[] {"-d", "0", url.toString()},
        "<D:version-tree xmlns:D=\"DAV:\"><D:prop><D:version-name/></D:prop>" +
          "</D:version-tree>"
       );
    assertTrue(output.contains("multistatus"));
    assertTrue(output.contains("version-name"));
   }

  @Test
  public void
  index() throws Exception
   {
    final URL         url = put("index.txt", "some words");
    final boolean[]   indexed = new boolean[1];

    run(Index::main, new String[] {"-d", "0", url.toString()}, "");
    client.audit
     (
      base,
      "/index.txt",
      new String[] {"index"},
      null,
      -1,
      -1,
      null,
      new Client.AuditTrail()
       {
        public boolean
        handle(Client.Event event)
         {
          indexed[0] = true;

          return true;
         }
       }
     );
    assertTrue(indexed[0]);
   }

  @Test
  public void
  relations() throws Exception
   {
    URL     from = put("from.txt", "one");
    URL     to = put("to.txt", "two");
    String  href = be.re.net.Util.stripUserInfo(to).toString();

    run
     (
      SetRelations::main,
      new String[] {"-r", "uses:" + href + ", cites:" + href, from.toString()},
      ""
     );
    assertEquals
     (
      "name: uses, href: " + href + "\nname: cites, href: " + href,
      run(GetRelations::main, new String[] {"-to", from.toString()}, "").trim().
        replace("\r", "")
     );
    assertTrue
     (
      run(GetRelations::main, new String[] {"-by", to.toString()}, "").
        contains("href: " + be.re.net.Util.stripUserInfo(from))
     );
    assertEquals(2, Relations.getReferredBy(to, client).length);
   }

  @Test
  public void
  insertDirectory() throws Exception
   {
    File  directory = Files.createTempDirectory("insert").toFile();
    File  sub = new File(directory, "sub");
    URL   root = new URL(base, directory.getName() + "/");

    sub.mkdir();
    Files.write(new File(directory, "a.txt").toPath(), "alpha".getBytes("UTF-8"));
    Files.write(new File(sub, "b.txt").toPath(), "beta".getBytes("UTF-8"));
    run
     (
      InsertDirectory::main,
      new String[] {base.toString(), directory.getPath()},
      ""
     );
    assertEquals("alpha", read(client.get(new URL(root, "a.txt"), null, null, null)));
    assertEquals("beta", read(client.get(new URL(root, "sub/b.txt"), null, null, null)));
    assertTrue(be.re.webdav.Util.isCheckedOut(root));
    assertFalse(be.re.webdav.Util.isCheckedOut(new URL(root, "sub/")));
   }
 }
