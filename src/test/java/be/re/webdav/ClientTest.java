package be.re.webdav;

import be.re.net.ProtocolException;
import be.re.xml.ExpandedName;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static org.junit.Assert.*;

/**
 * Round trips of the Client calls against the WebDAV stand-in on loopback.
 */
public class ClientTest extends be.re.webdav.cmd.StandIn
 {
  protected static URL
  put(String path, String content) throws IOException
   {
    URL  url = new URL(base, path);

    try
     (
      Client.Response response =
        client.put
         (
          url,
          new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)),
          "text/plain",
          null
         )
     )
     {
      assertEquals(2, response.getStatusCode() / 100);
     }

    return url;
   }

  @Test
  public void
  properties() throws Exception
   {
    final URL   url = put("props.txt", "x");
    final List  seen = new ArrayList();

    client.setSimpleLiveProperty(url, "comment", "first");
    client.setSimpleLiveProperties
     (
      url,
      new Client.SimpleProperty[]
       {
        new Client.SimpleProperty(new ExpandedName("DAV:", "displayname"), "Props"),
        new Client.SimpleProperty(new ExpandedName("urn:example", "colour"), "red")
       }
     );
    assertEquals("first", client.getSimpleLiveProperty(url, "comment"));
    assertEquals("red", client.getSimpleLiveProperty(url, new ExpandedName("urn:example", "colour")));
    assertEquals("", client.getSimpleLiveProperty(url, "resourcetype"));
    assertNull(client.getSimpleLiveProperty(url, new ExpandedName("urn:example", "absent")));

    // Found properties share one 200 propstat; the missing one comes in a 404 propstat.
    try
     (
      Client.Response response =
        client.propfindSpecific
         (
          url,
          new ExpandedName[]
           {
            new ExpandedName("DAV:", "displayname"),
            new ExpandedName("DAV:", "comment"),
            new ExpandedName("urn:example", "absent")
           },
          "0"
         )
     )
     {
      Util.readPropertyList
       (
        url,
        response,
        new Util.PropertyHandler()
         {
          public boolean
          handle(URL href, Element[] properties, int statusCode)
           {
            assertTrue(href.getPath().endsWith("/props.txt"));
            seen.add(statusCode + ":" + properties.length);

            return true;
           }
         },
        false
       );
     }

    assertTrue(seen.contains("200:2"));
    assertTrue(seen.contains("404:1"));
   }

  @Test
  public void
  versioning() throws Exception
   {
    URL     url = put("versioned.txt", "one");
    URL     version;

    client.checkout(url, null, false);
    assertTrue(Util.isCheckedOut(url));
    put("versioned.txt", "two");
    version =
      be.re.net.Util.setUserInfo
       (
        new URL(url, client.checkin(url, false, false)),
        url.getUserInfo()
       );
    assertFalse(Util.isCheckedOut(url));
    assertTrue(Util.isVersion(version));
    assertFalse(Util.isVersion(url));

    // The comment of a version can be changed; an undone checkout restores the content.
    client.setSimpleLiveProperty(version, "comment", "v2");
    assertEquals("v2", client.getSimpleLiveProperty(version, "comment"));
    client.checkout(url, null, false);
    put("versioned.txt", "three");
    client.uncheckout(url);
    assertEquals("two", read(client.get(url, null, null, null)));
   }

  @Test
  public void
  labels() throws Exception
   {
    URL  url = put("labelled.txt", "one");

    assertEquals(200, client.addLabel(url, "L1", null, "0").getStatusCode());
    put("labelled.txt", "two");
    assertEquals("one", read(client.get(url, null, null, "L1")));
    assertEquals(200, client.setLabel(url, "L1", null, "0").getStatusCode());
    assertEquals("two", read(client.get(url, null, null, "L1")));
    assertEquals(200, client.removeLabel(url, "L1", null, "0").getStatusCode());

    Client.Response response = client.get(url, null, null, "L1");

    assertNotEquals(200, response.getStatusCode());
    response.close();
   }

  @Test
  public void
  merge() throws Exception
   {
    URL       url = put("merged.txt", "one");
    Document  document;
    Element   preview;

    client.addLabel(url, "M1", null, "0").close();
    put("merged.txt", "two");

    // Going back to the labelled version: the preview tells what the merge will do.
    document = Util.newDocument("DAV:", "merge-preview");
    Util.add
     (
      Util.add(document.getDocumentElement(), "DAV:", "source", null),
      "DAV:",
      "href",
      be.re.net.Util.stripUserInfo(url).toString()
     );

    // The labelled version is an ancestor of the current one, so the merge
    // ignores it and leaves the content.
    try (Client.Response response = client.report(url, document, "M1", "infinity"))
     {
      assertEquals(207, response.getStatusCode());
      assertEquals("merge-preview-report", response.createDocument().getDocumentElement().getLocalName());
      preview = Util.firstChild(response.createDocument().getDocumentElement());
      assertEquals("ignore-preview", preview.getLocalName());
      assertTrue(Util.isVersion(be.re.net.Util.setUserInfo(new URL(preview.getTextContent().trim()), "alice:secret")));
     }

    try
     (
      Client.Response response =
        client.merge(url, new URL[] {url}, "M1", true, false, null, false)
     )
     {
      assertEquals(2, response.getStatusCode() / 100);
     }

    assertEquals("two", read(client.get(url, null, null, null)));
   }

  @Test
  public void
  locks() throws Exception
   {
    URL     url = put("locked.txt", "one");
    String  token = client.lock(url, 60);

    assertNotNull(token);
    assertEquals(1, client.getLocks(url).length);
    assertEquals("alice", client.getLocks(url)[0].owner);
    assertTrue(client.getLocks(url)[0].exclusive);
    assertArrayEquals(new String[] {token}, client.getLockTokens(url));

    // The lock holder may still write: the client sends the token along.
    put("locked.txt", "two");
    client.unlock(url, token);
    assertEquals(0, client.getLocks(url).length);
   }

  @Test
  public void
  acl() throws Exception
   {
    URL           url = put("shared.txt", "one");
    URL           bob = new URL(base, "/users/bob");
    Client.ACE[]  aces = client.getAcl(url);
    Client.ACE    grant =
      new Client.ACE(be.re.net.Util.stripUserInfo(bob), false, new ExpandedName("DAV:", "write"), true, false);
    List          list = new ArrayList(Arrays.asList(aces));

    list.add(grant);
    client.acl(url, (Client.ACE[]) list.toArray(new Client.ACE[0]));
    aces = client.getAcl(url);
    assertTrue(Arrays.asList(aces).contains(grant));
    assertTrue(Util.equal(Util.sortAces(aces), Util.sortAces(Util.sortAces(aces))));
   }

  @Test
  public void
  collectionsAndViews() throws Exception
   {
    URL  activity;
    URL  view;

    assertTrue(client.getActivityCollections(base)[0].toString().endsWith("/act/"));
    assertTrue(client.getViewCollections(base)[0].toString().endsWith("/view/"));
    assertTrue(Arrays.toString(client.getPrincipalCollections(base)).contains("/users/"));
    assertEquals(1, client.getVersionHistoryCollections(base).length);
    assertEquals(1, client.getMetaCollections(base).length);

    activity = new URL(base, "/act/feature");
    client.mkactivity(activity);

    try
     {
      client.mkactivity(activity);
      fail();
     }
    catch (ProtocolException e)
     {
      assertEquals(409, e.getCode());
     }

    view = new URL(base, "/view/mine");
    client.mkview(view);
    assertTrue(Util.isView(view));
    assertFalse(Util.isView(base));

    client.mkcol(new URL(base, "folder/"));
    assertTrue(Util.isCollection(new URL(base, "folder/")));
    assertFalse(Util.isCollection(new URL(base, "nothing/")));
   }

  @Test
  public void
  audit() throws Exception
   {
    final List  operations = new ArrayList();

    put("audited.txt", "one");
    client.audit
     (
      base,
      "/audited*",
      new String[0],
      null,
      -1,
      -1,
      null,
      new Client.AuditTrail()
       {
        public boolean
        handle(Client.Event event)
         {
          assertEquals("/audited.txt", event.path);
          assertEquals("alice", event.username);
          operations.add(event.operation);

          return true;
         }
       }
     );
    assertTrue(operations.contains("update"));
   }

  @Test
  public void
  index() throws Exception
   {
    put("indexed.txt", "words to find");
    client.index(new URL(base, "indexed.txt"), "0", false);
    assertEquals(Arrays.asList(new String[] {"index"}), audited("/indexed.txt", "index"));
   }

  @Test
  public void
  relations() throws Exception
   {
    URL                   from = put("from.txt", "one");
    URL                   to = put("to.txt", "two");
    Relations.Relation[]  relations;

    Relations.setReferringTo
     (
      from,
      client,
      new Relations.Relation[]
        {new Relations.Relation("uses", be.re.net.Util.stripUserInfo(to).toString())}
     );
    relations = Relations.getReferringTo(from, client);
    assertEquals(1, relations.length);
    assertEquals("uses", relations[0].name);
    assertEquals(be.re.net.Util.stripUserInfo(to).toString(), relations[0].href);
    relations = Relations.getReferredBy(to, client);
    assertEquals(1, relations.length);
    assertEquals(be.re.net.Util.stripUserInfo(from).toString(), relations[0].href);
   }

  @Test
  public void
  errors() throws Exception
   {
    URL  missing = new URL(base, "missing.txt");

    // A non-207 answer is thrown with its code, by readPropertyList and by throwException.
    try
     (
      Client.Response response =
        client.propfindSpecific(missing, new ExpandedName[] {new ExpandedName("DAV:", "comment")}, "0")
     )
     {
      Util.readPropertyList(missing, response, null, false);
      fail();
     }
    catch (ProtocolException e)
     {
      assertEquals(404, e.getCode());
      assertEquals(Util.getReasonPhrase("PROPFIND", 404), e.getMessage());
     }

    try
     {
      client.uncheckout(put("plain.txt", "one"));
      fail();
     }
    catch (ProtocolException e)
     {
      // The message comes from the DAV:error precondition of the answer.
      assertEquals(409, e.getCode());
      assertEquals("The resource must be checked out.", e.getMessage());
     }
   }
 }
