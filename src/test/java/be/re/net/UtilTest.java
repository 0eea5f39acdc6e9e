/*
 * Pins down the URL helpers in Util, URLManager.getParent and URLManagerJMS on literal inputs:
 * escaping, parents across file, ftp, jar and jms URLs, composed URLs with a !/ separator,
 * ancestry, path normalisation and user info. The URL handlers are registered once for the whole
 * class, so that jms: URLs can be built.
 */
package be.re.net;

import java.net.URL;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UtilTest
 {
  @BeforeClass
  public static void handlers() throws Exception
   {
    Handlers.addUrlHandlers();
   }

  @Test
  public void escapeSegmentRoundTrip()
   {
    String      escaped = Util.escapeUriPathSegment("a b/ç:€");

    // The slash and colon are escaped as well, and non-ASCII characters go out as their UTF-8
    // bytes: two bytes for ç and three for €.
    assertEquals("a%20b%2F%C3%A7%3A%E2%82%AC", escaped);
    assertEquals("a b/ç:€", Util.unescapeUriSpecials(escaped));
    // A percent sign not followed by two hex digits stays as it is.
    assertEquals("100%", Util.unescapeUriSpecials("100%"));
   }

  @Test
  public void escapedUrlKeepsExistingEscapes() throws Exception
   {
    // Only the space is escaped; the existing %20 isn't escaped a second time into %2520.
    assertEquals
     (
      "http://h/a%20b/c%20d?x=1",
      Util.escapedUrl("http://h/a b/c%20d?x=1").toString()
     );
   }

  @Test
  public void parents() throws Exception
   {
    assertEquals("file:/a/", URLManager.getParent(new URL("file:/a/b/")).toString());
    assertEquals("file:/a/", URLManager.getParent(new URL("file:/a/b.txt")).toString());
    // The root has no parent.
    assertNull(URLManager.getParent(new URL("file:/")));
    // The ;type=i parameter and the user info carry over to the parent.
    assertEquals
     (
      "ftp://u:p@h/d;type=i/",
      URLManager.getParent(new URL("ftp://u:p@h/d;type=i/f")).toString()
     );
    assertEquals
     (
      "jar:file:/d/x.zip!/a/",
      URLManager.getParent(new URL("jar:file:/d/x.zip!/a/b")).toString()
     );
    // The parent of an archive's root is the folder that holds the archive file.
    assertEquals("file:/d/", URLManager.getParent(new URL("jar:file:/d/x.zip!/")).toString());
    // The parent of a message URL is its queue: the query naming the message is dropped.
    assertEquals
     (
      "jms:tcp://h:1/CF!/q",
      URLManager.getParent(new URL("jms:tcp://h:1/CF!/q?JMSMessageID=ID%3A1")).toString()
     );
   }

  @Test
  public void composedUrls() throws Exception
   {
    URL         url = new URL("jms:tcp://127.0.0.1:1/CF!/dynamicQueues%2Fq?selector=a");

    assertEquals("dynamicQueues%2Fq", Util.extractComposedUrlEntry(url));
    assertEquals("tcp://127.0.0.1:1/CF", Util.extractSubUrl(url).toString());
    assertEquals("file:/d/x.zip", Util.extractSubUrl(new URL("jar:file:/d/x.zip!/a")).toString());
    assertEquals("a", URLManagerJMS.getUrlProperties(url).getProperty("selector"));
    assertFalse(URLManagerJMS.isMessage(url));
   }

  @Test
  public void ancestorsAndPaths() throws Exception
   {
    // User info is ignored in the comparison, and no URL is its own ancestor.
    assertTrue(Util.isAncestor(new URL("http://h/a"), new URL("http://u@h/a/b")));
    assertFalse(Util.isAncestor(new URL("http://h/a/"), new URL("http://h/a/")));
    // Ancestry goes by whole path segments, so /a isn't an ancestor of /ab.
    assertFalse(Util.isAncestor(new URL("http://h/a"), new URL("http://h/ab")));
    assertEquals
     (
      "http://h/a/c/?q=1",
      Util.resolvePath(new URL("http://h/a/./b/../c/?q=1")).toString()
     );
    assertEquals("jar:file:/x.zip!/b", Util.resolvePath(new URL("jar:file:/x.zip!/a/../b")).toString());
    assertEquals("http://h/x", Util.stripUserInfo(new URL("http://u:p@h/x")).toString());
    // The string form removes only the user info before the host; the @ in the path stays.
    assertEquals("http://h/x@y", Util.stripUserInfo("http://u:p@h/x@y"));
    assertEquals("ftp://v@h:2/x", Util.setUserInfo(new URL("ftp://u:p@h:2/x"), "v").toString());
    assertTrue(Util.isArchive(new URL("file:/d/x.ZIP")));
    // Only the archive file itself counts, not a jar: URL into it; the extension matches
    // regardless of case.
    assertFalse(Util.isArchive(new URL("jar:file:/d/x.zip!/")));
    assertEquals("en", Util.getLastPathSegment(new URL("file:/help/index/en/")));
   }
 }
