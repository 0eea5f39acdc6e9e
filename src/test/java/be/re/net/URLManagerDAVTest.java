/*
 * Drives URLManager against the loopback WebDAV server that the StandIn base class starts with
 * base as its root URL. browse creates a folder, a file and a subfolder, copies, moves and checks
 * existence, then reads the member property rows to see the checked-out and lock marks before
 * destroying the subfolder. link binds a file into another folder and checks that writing through
 * the new path shows at the old one.
 */
package be.re.net;

import be.re.webdav.Client;
import java.net.URL;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The URL manager on http: URLs of the WebDAV stand-in.
 */
public class URLManagerDAVTest extends be.re.webdav.cmd.StandIn
 {
  /**
   * Linear search for the row whose first cell has the given value. Collections carry a trailing
   * slash there, as the lookup of "sub/" shows. Gives null when no row matches, so assertNotNull
   * can catch a missing member.
   */
  private static URLManager.Property
  row(URLManager.Property[][] rows, String name)
   {
    for (int i = 0; i < rows.length; ++i)
     {
      if (name.equals(rows[i][0].value))
       {
        return rows[i][0];
       }
     }

    return null;
   }

  @Test
  public void
  browse() throws Exception
   {
    URLManager               manager = new URLManager();
    URL                      folder = manager.create(new URL(base, "dir"), true);
    URL                      file = manager.create(new URL(folder, "a.txt"), false);
    // Turns any per-URL failure during copy or destroy into an exception, so the test stops there
    // instead of carrying on with a partial result.
    URLManager.Resume        resume =
      new URLManager.Resume()
       {
        public void
        handle(URL url, Throwable throwable)
         {
          throw new RuntimeException(throwable);
         }
       };
    URLManager.Property[][]  rows;
    URL                      sub;

    assertTrue(manager.isContainer(folder));
    assertFalse(manager.isContainer(file));
    sub = manager.create(new URL(folder, "sub"), true);
    manager.copy(new URL[] {file}, sub, resume, false);
    // The copy has just put a.txt inside sub, so this renames that copy and leaves the original in
    // folder.
    manager.move(new URL(folder, "sub/a.txt"), new URL(folder, "sub/b.txt"));
    assertTrue(manager.exists(new URL(folder, "sub/b.txt")));
    assertFalse(manager.exists(new URL(folder, "sub/a.txt")));

    // The checked-out and lock marks of the members.
    new Client().checkout(file, null, false);
    new Client().lock(new URL(folder, "sub/b.txt"), 60);
    rows = manager.getContainedProperties(folder);
    // Only the direct members count: a.txt and sub. b.txt lies inside sub, not in folder.
    assertEquals(2, rows.length);
    assertEquals
     (
      "true",
      ((URLManagerDAV.Property) row(rows, "a.txt")).getParameters().
        getProperty("checkedout")
     );
    assertEquals(1, manager.getContainedProperties(sub).length);
    assertEquals
     (
      "true",
      ((URLManagerDAV.Property) manager.getContainedProperties(sub)[0][0]).getParameters().
        getProperty("locked")
     );
    assertNotNull(row(rows, "sub/"));
    // The member's URL keeps alice's credentials from base, so later requests on it still
    // authenticate.
    assertEquals(base.getUserInfo(), row(rows, "sub/").url.getUserInfo());

    manager.destroy(new URL[] {sub}, resume);
    assertFalse(manager.exists(sub));
   }

  @Test
  public void
  link() throws Exception
   {
    URL  file = put("linked.txt", "one");
    URL  folder = new URLManager().create(new URL(base, "links"), true);

    // After the link, a write through links/linked.txt must change what the original URL returns
    // ("one" becomes "two"). That shows both paths share one resource rather than holding a copy.
    new URLManager().link(file, folder);
    put("links/linked.txt", "two");
    assertEquals("two", read(client.get(file, null, null, null)));
   }
 }
