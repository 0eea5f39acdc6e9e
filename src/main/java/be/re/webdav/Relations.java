package be.re.webdav;

import be.re.xml.ExpandedName;
import java.io.IOException;
import java.net.URL;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Named relations between resources, kept in the urn:be-re:dav properties
 * referring-to (written), referred-by and referred-by-versions (computed by
 * the server). Each holds relation elements with a name and a DAV:href. The
 * hrefs are returned absolute, without user info.
 */
public class Relations
 {
  public static class Relation
   {
    public String  href;
    public String  name;

    public Relation(String name, String href)
     {
      this.name = name;
      this.href = href;
     }
   }

  private static Relation[]
  get(URL url, Client client, String property) throws IOException
   {
    Element     element =
      client.getLiveProperty(url, new ExpandedName(Client.BERE, property));
    Element[]   relations =
      element != null ?
        Util.children(element, Client.BERE, "relation") : new Element[0];
    Relation[]  result = new Relation[relations.length];

    for (int i = 0; i < relations.length; ++i)
     {
      result[i] =
        new Relation
         (
          Util.childText(relations[i], Client.BERE, "name"),
          be.re.net.Util.stripUserInfo
           (
            new URL(url, Util.childText(relations[i], Client.DAV, "href"))
           ).toString()
         );
     }

    return result;
   }

  /**
   * The resources with a relation to url.
   */
  public static Relation[]
  getReferredBy(URL url, Client client) throws IOException
   {
    return get(url, client, "referred-by");
   }

  /**
   * The versions with a relation to url.
   */
  public static Relation[]
  getReferredByVersions(URL url, Client client) throws IOException
   {
    return get(url, client, "referred-by-versions");
   }

  /**
   * The relations of url to other resources.
   */
  public static Relation[]
  getReferringTo(URL url, Client client) throws IOException
   {
    return get(url, client, "referring-to");
   }

  /**
   * Replaces the relations of url to other resources.
   */
  public static void
  setReferringTo(URL url, Client client, Relation[] relations)
    throws IOException
   {
    Document  document = Util.newPropertyUpdate();
    Element   property =
      Util.add(Util.getProp(document), Client.BERE, "referring-to", null);
    Element   relation;

    for (int i = 0; i < relations.length; ++i)
     {
      relation = Util.add(property, Client.BERE, "relation", null);
      Util.add(relation, Client.BERE, "name", relations[i].name);
      Util.add(relation, Client.DAV, "href", relations[i].href);
     }

    client.proppatch(url, document);
   }

 } // Relations
