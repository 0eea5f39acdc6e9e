/*
 * Runs the Label, Lock, Report, Index, SetRelations, GetRelations and InsertDirectory commands
 * through their main methods by way of StandIn.run, which returns what a command prints and leaves
 * its standard error in errors. Each test then checks the effect on the server with the shared
 * static client. Most tests first create their own resource with put. The shared fields are the
 * server, client and errors, and errors holds only the latest run's standard error, so it must be
 * checked right after the run it belongs to.
 */
package be.re.webdav.cmd;

import be.re.webdav.Relations;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The WebDAV command-line tools run as a user would, against the stand-in on
 * loopback.
 */
public class CommandLineToolsTest extends StandIn
 {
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
    // The command prints the labelled URL without the user info that base carries, so the expected
    // value is stripped of it too.
    assertEquals(be.re.net.Util.stripUserInfo(url).toString(), output.trim());
    // This put makes a new version, yet fetching by label R1 still returns "one", which shows the
    // label stayed on the first version.
    put("label.txt", "two");
    assertEquals("one", read(client.get(url, null, null, "R1")));

    // The label is on the old version now: without the selection label the
    // removal fails, which is printed as a ProtocolException.
    run(Label::main, new String[] {"-a", "remove", "-l", "R1", url.toString()}, "");
    assertTrue(errors.contains("ProtocolException"));
    // With -sl R1 the request selects the version by that same label, so the removal reaches the
    // labelled version and errors stays empty.
    run
     (
      Label::main,
      new String[] {"-a", "remove", "-l", "R1", "-sl", "R1", url.toString()},
      ""
     );
    assertEquals("", errors);
    // No version carries R1 any more, so a get by that label answers 404.
    assertEquals(404, client.get(url, null, null, "R1").getStatusCode());
   }

  @Test
  public void
  lock() throws Exception
   {
    URL  url = put("lock.txt", "one");

    // The server may grant less than the 60 seconds asked for, so the checks below only bound the
    // timeout to the range from 1 to 60.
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

    // The third argument is fed to the command as standard input: a DAV:version-tree report body
    // asking for each version's name, sent at depth 0.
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

    run(Index::main, new String[] {"-d", "0", url.toString()}, "");
    // Indexing prints nothing to compare, so the server's audit trail must hold at least one index
    // event on /index.txt instead.
    assertFalse(audited("/index.txt", "index").isEmpty());
   }

  @Test
  public void
  relations() throws Exception
   {
    URL     from = put("from.txt", "one");
    URL     to = put("to.txt", "two");
    String  href = be.re.net.Util.stripUserInfo(to).toString();

    // -r takes comma-separated name:href pairs. Both point at one target, giving two relations of
    // different names to the same resource.
    run
     (
      SetRelations::main,
      new String[] {"-r", "uses:" + href + ", cites:" + href, from.toString()},
      ""
     );
    // -to lists the relations going out from the resource, one name and href line each, in the
    // order they were set. Carriage returns are dropped so either line ending compares equal.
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
    // The two relations count separately, so the target has two referrers even though both come
    // from the same resource.
    assertEquals(2, Relations.getReferredBy(to, client).length);
   }

  @Test
  public void
  insertDirectory() throws Exception
   {
    File  directory = Files.createTempDirectory("insert").toFile();
    File  sub = new File(directory, "sub");
    // The temp directory's own name becomes a collection under base, so root is where the copied
    // tree should land.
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
    // After the insert, the top collection is checked out while its subcollection is not.
    assertTrue(be.re.webdav.Util.isCheckedOut(root));
    assertFalse(be.re.webdav.Util.isCheckedOut(new URL(root, "sub/")));
   }
 }
