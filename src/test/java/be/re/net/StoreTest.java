package be.re.net;

import java.net.URL;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The stores of BasicAuthenticator and ProxyManager, saved under a
 * temporary user home and loaded again.
 */
public class StoreTest
 {
  private String       home;

  @Before
  public void setUp() throws Exception
   {
    home = System.getProperty("user.home");
    System.setProperty("user.home", Files.createTempDirectory("store").toString());
   }

  @After
  public void tearDown()
   {
    System.setProperty("user.home", home);
   }

  @Test
  public void authentications() throws Exception
   {
    BasicAuthenticator.Entry[] entries;

    BasicAuthenticator.setAuthentications
     (
      new BasicAuthenticator.Entry[]
       {
        new BasicAuthenticator.Entry("host", "pop3", new BasicUser("user", "pass\tword")),
        new BasicAuthenticator.Entry("host", "ftp", new BasicUser("other", null))
       }
     );
    BasicAuthenticator.save();
    assertEquals
     (
      -1,
      new String(Files.readAllBytes(BasicAuthenticator.getStore("authentications").toPath()), "ISO-8859-1").
        indexOf("user")
     );
    BasicAuthenticator.setAuthentications(null);
    entries = BasicAuthenticator.getAuthentications();
    assertEquals(2, entries.length);
    assertEquals("pop3", entries[0].getProtocol());
    assertEquals("pass\tword", entries[0].getUser().getPassword());
    assertNull(entries[1].getUser().getPassword());
    assertEquals("other", new BasicAuthenticator(null).getUser("host", "ftp", null).getUsername());
   }

  @Test
  public void proxies() throws Exception
   {
    ProxyManager.Entry[] entries;

    ProxyManager.setProxies
     (
      new ProxyManager.Entry[]
       {
        new ProxyManager.Entry("host", "http", new URL("http://proxy:3128")),
        new ProxyManager.Entry("host", "ftp", null)
       }
     );
    ProxyManager.save();
    entries = ProxyManager.load();
    assertEquals(2, entries.length);
    assertEquals(new URL("http://proxy:3128"), entries[0].getUrl());
    assertNull(entries[1].getUrl());
   }
 }
