/*
 * propfind walks the node and, unless the depth is 0, its members, recursing with depth 1 turned
 * into 0 for those members. respond builds one DAV:response per node and asks prop for each
 * requested name, sorting the results into a 200 or a 404 propstat. prop looks first at dead
 * properties, then at collection sets and vendor properties, and otherwise computes DAV: values
 * from the node's resource, version and history. proppatch calls patch twice: a first pass only
 * checks each change, and a second applies them all, but only when every check gave 200. When any
 * check fails, the changes that would have passed are reported as 424.
 */
package be.re.stub.webdav;

/*
 * Part of the stand-in for the WebDAV server that the be.re.webdav commands drive (not the product): PROPFIND,
 * PROPPATCH and the dead and live property values, computed from the state.
 */

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class Props
 {
  static void propfind(Store s, Server.Req q, Store.Node n)
   {
    Element           root = q.doc == null ? null : q.doc.getDocumentElement();
    Element           prop = Xml.kid(root, Xml.D, "prop");
    Document          d = Xml.doc();

    q.op = "get-properties";
    walk(s, q, Store.multistatus(d), n, q.depth("infinity"), Xml.kids(prop));
    q.xml(207, d);
   }

  static void walk(Store s, Server.Req q, Element ms, Store.Node n, String depth, List<Element> reqs)
   {
    respond(s, q, ms, n, reqs);
    if (!"0".equals(depth))
     {
      for (Store.Node m : s.members(n))
       {
        walk(s, q, ms, m, "1".equals(depth) ? "0" : depth, reqs);
       }
     }
   }

  /**
   * One DAV:response: the found properties share one 200 propstat, the missing ones a 404 propstat. A request
   * element holding DAV:property children expands the hrefs of its value (expand-property).
   */
  static void respond(Store s, Server.Req q, Element into, Store.Node n, List<Element> reqs)
   {
    Element           response = Xml.add(into, Xml.D, "response");
    Document          d = into.getOwnerDocument();
    Element           found = d.createElementNS(Xml.D, "D:prop");
    Element           missing = d.createElementNS(Xml.D, "D:prop");

    Xml.add(response, Xml.D, "href", n.href);
    for (Element r : reqs)
     {
      String          ns = Xml.is(r, Xml.D, "property") ? (r.hasAttribute("namespace") ?
                       r.getAttribute("namespace") : Xml.D) : r.getNamespaceURI();
      String          local = Xml.is(r, Xml.D, "property") ? r.getAttribute("name") : r.getLocalName();
      List<Element>   expand = new ArrayList<>();

      for (Element k : Xml.kids(r))
       {
        if (Xml.is(k, Xml.D, "property"))
         {
          expand.add(k);
         }
       }
      if (prop(s, q, n, ns, local, found))
       {
        Element       e = (Element) found.getLastChild();

        for (Element h : expand.isEmpty() ? new ArrayList<Element>() : Xml.kids(e))
         {
          Store.Node  m = Xml.is(h, Xml.D, "href") ? s.resolve(Server.pathOf(Xml.text(h))) : null;

          if (m != null)
           {
            respond(s, q, e, m, expand);
            e.removeChild(h);
           }
         }
       }
      else
       {
        Xml.add(missing, ns, local);
       }
     }
    if (found.hasChildNodes() || !missing.hasChildNodes())
     {
      Store.status((Element) Xml.add(response, Xml.D, "propstat").appendChild(found).getParentNode(), 200);
     }
    if (missing.hasChildNodes())
     {
      Store.status((Element) Xml.add(response, Xml.D, "propstat").appendChild(missing).getParentNode(), 404);
     }
   }

  static void hrefs(Element e, List<String> hrefs)
   {
    for (String h : hrefs)
     {
      Xml.add(e, Xml.D, "href", h);
     }
   }

  static String name(Store s, String principal)
   {
    Store.Res         p = principal == null ? null : s.tree.get(principal);
    Element           e = p == null ? null : p.dead.get("{DAV:}displayname");

    return e != null ? Xml.text(e) : principal == null ? "" : principal.substring(principal.lastIndexOf('/') + 1);
   }

  /**
   * Appends the property's element to into when the node has it.
   */
  static boolean prop(Store s, Server.Req q, Store.Node n, String ns, String l, Element into)
   {
    Store.Res         r = n.r;
    Store.Ver         v = n.v;
    boolean           version = r == null && v != null;
    Store.Ver         cv = v != null ? v : r != null && r.hist != null ? r.in : null;
    Map<String, Element> dead = n.dead();
    String[]          set = Methods.collectionSet(l);
    List<String>      list = new ArrayList<>();
    Element           e;

    if (dead.containsKey("{" + ns + "}" + l))
     {
      into.appendChild(into.getOwnerDocument().importNode(dead.get("{" + ns + "}" + l), true));
      return true;
     }
    if (set != null)
     {
      hrefs(Xml.add(into, ns, l), Arrays.asList(set));
      return true;
     }
    if (Xml.BERE.equals(ns))
     {
      return Reports.vendorProp(s, q, n, l, into);
     }
    if (!Xml.D.equals(ns) || n.h != null && !Arrays.asList("resourcetype", "displayname", "version-set").contains(l))
     {
      return false;
     }
    switch (l)
     {
      case "creationdate":
        Xml.add(into, ns, l, Server.iso(v != null ? v.created : r.created));
        return true;
      case "displayname":
        Xml.add(into, ns, l, n.h != null ? "history " + n.h.id : version ? String.valueOf(v.n) :
         r.path.length() == 0 ? "/" : r.path.substring(r.path.lastIndexOf('/') + 1));
        return true;
      case "getcontentlength":
        return !n.coll() && Xml.add(into, ns, l, String.valueOf(n.body().length)) != null;
      case "getcontenttype":
        return !n.coll() && n.type() != null && Xml.add(into, ns, l, n.type()) != null;
      case "getcontentlanguage":
        return (v != null ? v.lang : r.lang) != null && Xml.add(into, ns, l, v != null ? v.lang : r.lang) != null;
      case "getlastmodified":
        Xml.add(into, ns, l, Server.http(v != null ? v.modified : r.modified));
        return true;
      case "resourcetype":
        e = Xml.add(into, ns, l);
        if (n.coll())
         {
          Xml.add(e, Xml.D, "collection");
         }
        if (n.h != null)
         {
          Xml.add(e, Xml.D, "version-history");
         }
        if (r != null && r.kind != null)
         {
          Xml.add(e, "view".equals(r.kind) ? Xml.BERE : Xml.D, "group".equals(r.kind) ? "principal" : r.kind);
         }
        return true;
      case "lockdiscovery":
        if (r == null)
         {
          return false;
         }
        e = Xml.add(into, ns, l);
        for (Store.Lock k : s.locksOn(r.path, false))
         {
          Methods.activeLock(e, k);
         }
        return true;
      case "owner":
        return r != null && r.owner != null && Xml.add(Xml.add(into, ns, l), Xml.D, "href", q.base +
         Store.href(r.owner, false)) != null;
      case "acl":
        return r != null && acl(s, r, Xml.add(into, ns, l));
      case "supported-privilege-set":
        return r != null && supported(Xml.add(into, ns, l), new Object[] {"all", "read", "read-acl",
         "read-current-user-privilege-set", "write-acl", new Object[] {"write", "write-content",
         "write-properties", "bind", "unbind", Store.WRITE_DOCUMENTS}});
      case "current-user-privilege-set":
        if (r == null)
         {
          return false;
         }
        e = Xml.add(into, ns, l);
        for (String p : Store.PRIVILEGES)
         {
          if (s.allowed(r, Store.privKey(p)))
           {
            privilege(e, Store.privKey(p));
           }
         }
        return true;
      case "quota-used-bytes":
      case "quota-available-bytes":
        if (r == null)
         {
          return false;
         }
        Store.Res     root = Methods.quotaRoot(s, r.path);
        long          used = Methods.used(s, root != null ? root : r);

        Xml.add(into, ns, l, String.valueOf("quota-used-bytes".equals(l) ? used : root != null ?
         Math.max(0, root.quota - used) : Runtime.getRuntime().maxMemory() - Methods.used(s, s.tree.get(""))));
        return true;
      case "checked-in":
        return r != null && r.hist != null && (!r.out || v != null) && Xml.add(Xml.add(into, ns, l), Xml.D,
         "href", Store.enc(cv.path())) != null;
      case "checked-out":
        return r != null && r.hist != null && r.out && v == null && Xml.add(Xml.add(into, ns, l), Xml.D, "href",
         Store.enc(r.in.path())) != null;
      case "version-history":
        return cv != null && Xml.add(Xml.add(into, ns, l), Xml.D, "href", "/history/" + cv.h.id + "/") != null;
      case "auto-version":
        return r != null && r.autoVersion != null && Xml.add(Xml.add(into, ns, l), Xml.D, r.autoVersion) != null;
      case "creator-displayname":
        Xml.add(into, ns, l, name(s, v != null ? v.creator : r.creator));
        return true;
      case "comment":
        return cv != null && Xml.add(into, ns, l) != null;
      case "version-name":
        return version && Xml.add(into, ns, l, String.valueOf(v.n)) != null;
      case "predecessor-set":
      case "successor-set":
        if (!version && (r == null || !r.out || r.hist == null))
         {
          return false;
         }
        for (Store.Ver p : version ? ("predecessor-set".equals(l) ? v.preds : v.succs) :
         "predecessor-set".equals(l) ? Arrays.asList(r.in) : new ArrayList<Store.Ver>())
         {
          list.add(Store.enc(p.path()));
         }
        hrefs(Xml.add(into, ns, l), list);
        return true;
      case "label-name-set":
        if (cv == null && (r == null || !"view".equals(r.kind)))
         {
          return false;
         }
        e = Xml.add(into, ns, l);
        // A view answers the labels in use, any of which it can select.
        for (String label : cv != null ? cv.labels : s.labels())
         {
          Xml.add(e, Xml.D, "label-name", label);
         }
        return true;
      case "activity-set":
        if (!version && (r == null || r.hist == null))
         {
          return false;
         }
        hrefs(Xml.add(into, ns, l), Arrays.asList(Store.href(version ? v.act : r.out ? r.outAct : cv.act,
         false)));
        return true;
      case "checkout-set":
        if (!version)
         {
          return false;
         }
        for (Store.Res c : s.tree.values())
         {
          if (c.out && c.in == v)
           {
            list.add(Store.href(c));
           }
         }
        hrefs(Xml.add(into, ns, l), list);
        return true;
      case "merge-set":
      case "auto-merge-set":
        if (r == null || r.hist == null)
         {
          return false;
         }
        for (Store.Ver p : "merge-set".equals(l) ? r.merge : r.auto)
         {
          list.add(Store.enc(p.path()));
         }
        hrefs(Xml.add(into, ns, l), list);
        return true;
      case "version-set":
        Store.Hist    h = n.h != null ? n.h : cv != null ? cv.h : null;

        if (h == null)
         {
          return false;
         }
        for (Store.Ver p : h.vers)
         {
          list.add(Store.enc(p.path()));
         }
        hrefs(Xml.add(into, ns, l), list);
        return true;
      case "group-member-set":
        if (r == null || !"group".equals(r.kind))
         {
          return false;
         }
        for (String m : r.members)
         {
          list.add(Store.href(m, false));
         }
        hrefs(Xml.add(into, ns, l), list);
        return true;
      case "preview-set":
        int           height = r != null && r.preview ? Store.imageHeight(r.body) : -1;

        if (height == -1)
         {
          return false;
         }
        e = Xml.add(Xml.add(into, ns, l), Xml.D, "preview");
        Xml.add(e, Xml.D, "href", n.href);
        Xml.add(e, Xml.D, "height", String.valueOf(height));
        return true;
      default:
        return false;
     }
   }

  static void privilege(Element into, String key)
   {
    Element           p = Xml.add(into, Xml.D, "privilege");

    Xml.add(p, key.substring(1, key.indexOf('}')), key.substring(key.indexOf('}') + 1));
   }

  static boolean supported(Element into, Object[] tree)
   {
    Element           e = Xml.add(into, Xml.D, "supported-privilege");
    String            key = Store.privKey((String) tree[0]);

    privilege(e, key);
    if ("{DAV:}all".equals(key))
     {
      Xml.add(e, Xml.D, "abstract");
     }
    Xml.add(e, Xml.D, "description", "The " + key.substring(key.indexOf('}') + 1) + " privilege");
    for (int i = 1; i < tree.length; i++)
     {
      supported(e, tree[i] instanceof Object[] ? (Object[]) tree[i] : new Object[] {tree[i]});
     }
    return true;
   }

  static boolean acl(Store s, Store.Res r, Element into)
   {
    List<Store.Ace>   aces = new ArrayList<>();

    aces.add(new Store.Ace("{DAV:}owner", false, "{DAV:}all", true));
    aces.addAll(r.acl);
    for (int i = 0; i < aces.size(); i++)
     {
      Store.Ace       a = aces.get(i);
      Element         ace = Xml.add(into, Xml.D, "ace");
      Element         p = Xml.add(a.invert ? Xml.add(ace, Xml.D, "invert") : ace, Xml.D, "principal");

      if (a.who.startsWith("/"))
       {
        Store.Res     pr = s.tree.get(a.who);

        Xml.add(p, Xml.D, "href", Store.href(a.who, pr != null && pr.coll));
       }
      else if (a.who.startsWith("{"))
       {
        Xml.add(Xml.add(p, Xml.D, "property"), a.who.substring(1, a.who.indexOf('}')),
         a.who.substring(a.who.indexOf('}') + 1));
       }
      else
       {
        Xml.add(p, Xml.D, a.who);
       }
      privilege(Xml.add(ace, Xml.D, a.grant ? "grant" : "deny"), a.priv);
      if (i == 0)
       {
        Xml.add(ace, Xml.D, "protected");
       }
     }
    return true;
   }

  static void proppatch(Store s, Server.Req q, Store.Node n)
   {
    List<Element>     props = new ArrayList<>();
    List<Boolean>     sets = new ArrayList<>();
    List<Integer>     codes = new ArrayList<>();
    boolean           failed = false;
    Document          d = Xml.doc();
    Element           response;

    q.op = "update-properties";
    if (q.doc == null)
     {
      throw new Server.Fail(400, null);
     }
    if (n.r != null)
     {
      s.checkLocks(q, n.r.path, false);
     }
    for (Element u : Xml.kids(q.doc.getDocumentElement()))
     {
      for (Element p : Xml.kids(Xml.kid(u, Xml.D, "prop")))
       {
        props.add(p);
        sets.add(Xml.is(u, Xml.D, "set"));
        codes.add(patch(s, n, p, Xml.is(u, Xml.D, "set"), false));
        failed |= codes.get(codes.size() - 1) != 200;
       }
     }
    for (int i = 0; i < props.size(); i++)
     {
      if (failed)
       {
        codes.set(i, codes.get(i) == 200 ? 424 : codes.get(i));
       }
      else
       {
        patch(s, n, props.get(i), sets.get(i), true);
       }
     }
    response = Xml.add(Store.multistatus(d), Xml.D, "response");
    Xml.add(response, Xml.D, "href", n.href);
    for (int code : new int[] {200, 403, 409, 424})
     {
      Element         prop = null;

      for (int i = 0; i < props.size(); i++)
       {
        if (codes.get(i) == code)
         {
          prop = prop == null ? Xml.add(response, Xml.D, "propstat") : prop;
          if (prop.getFirstChild() == null)
           {
            Xml.add(prop, Xml.D, "prop");
           }
          Xml.add(prop.getFirstChild(), props.get(i).getNamespaceURI(), props.get(i).getLocalName());
         }
       }
      if (prop != null)
       {
        Store.status(prop, code);
       }
     }
    q.xml(207, d);
   }

  static final List<String> WRITABLE = Arrays.asList("{DAV:}displayname", "{DAV:}comment",
   "{urn:be-re:dav}rule-set", "{urn:be-re:dav}referring-to", "{urn:be-re:dav}email", "{urn:be-re:dav}home",
   "{urn:be-re:dav}language");

  /**
   * 200 when the change is allowed (and made when apply is set), otherwise the propstat's status.
   */
  static int patch(Store s, Store.Node n, Element p, boolean set, boolean apply)
   {
    String            k = Xml.key(p);
    Store.Res         r = n.r;
    String            text = Xml.text(p);

    if (r == null)
     {
      if (n.v != null && "{DAV:}comment".equals(k) && apply)
       {
        Methods.setDead(s, n.v.dead, p, set);
       }
      return n.v != null && "{DAV:}comment".equals(k) ? 200 : 403;
     }
    switch (k)
     {
      case "{DAV:}owner":
        Store.Res     pr = s.tree.get(Server.pathOf(Xml.kid(p, Xml.D, "href") != null ? Xml.textOf(p, Xml.D,
                       "href") : text));

        if (!set || pr == null || pr.kind == null || !pr.kind.matches("principal|group"))
         {
          return 409;
         }
        r.owner = apply ? pr.path : r.owner;
        return 200;
      case "{DAV:}auto-version":
        r.autoVersion = !apply ? r.autoVersion : set && !Xml.kids(p).isEmpty() ? Xml.kids(p).get(0).getLocalName() :
         null;
        return 200;
      case "{urn:be-re:dav}quota-total-bytes":
        if (set && (!text.matches("-?\\d+") || Long.parseLong(text) < -1))
         {
          return 409;
         }
        r.quota = !apply ? r.quota : set ? Long.parseLong(text) : -1;
        return 200;
      case "{urn:be-re:dav}password":
        r.password = !apply ? r.password : set ? text : null;
        return "principal".equals(r.kind) ? 200 : 403;
      case "{DAV:}getcontenttype":
        r.type = apply ? (set ? text : Server.guessType(r.path)) : r.type;
        return r.coll ? 403 : 200;
      case "{DAV:}getcontentlanguage":
        r.lang = apply ? (set ? text : null) : r.lang;
        return 200;
      case "{DAV:}group-member-set":
        if (apply)
         {
          r.members.clear();
          for (Element h : set ? Xml.kids(p) : new ArrayList<Element>())
           {
            r.members.add(Server.pathOf(Xml.text(h)));
           }
         }
        return "group".equals(r.kind) ? 200 : 403;
      default:
        if (!WRITABLE.contains(k) && (Xml.D.equals(p.getNamespaceURI()) || Xml.BERE.equals(p.getNamespaceURI())))
         {
          return 403;
         }
        for (Element h : apply && "{urn:be-re:dav}referring-to".equals(k) ? Xml.kids(p) : new ArrayList<Element>())
         {
          try
           {
            h = Xml.kid(h, Xml.D, "href");
            h.setTextContent(new java.net.URL(new java.net.URL(Xml.BASE.get() + n.href), Xml.text(h)).toString());
           }
          catch (Exception e)
           {
           }
         }
        if (apply)
         {
          Methods.setDead(s, r.dead, p, set);
          r.modified = s.now();
          meta(s, p, set);
         }
        return 200;
     }
   }

  /**
   * A dead property of another namespace is a meta property: /meta/properties/<name>/<value> is made for it.
   */
  static void meta(Store s, Element p, boolean set)
   {
    String            value = Xml.text(p);
    String            path = "/meta/properties/" + p.getLocalName();

    if (!set || Xml.D.equals(p.getNamespaceURI()) || Xml.BERE.equals(p.getNamespaceURI()) || value.length() == 0 ||
     value.contains("/") || value.length() > 200 || s.tree.get("/meta/properties") == null)
     {
      return;
     }
    for (String collection : new String[] {path, path + "/" + value})
     {
      if (s.tree.get(collection) == null)
       {
        s.put(s.make(collection, true));
       }
     }
   }
 }
