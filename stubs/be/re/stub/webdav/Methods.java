/*
 * Each handler gets the shared Store, the request and the node resolved from its path, which put,
 * mkcol, mkspecial and lock accept as null for a path that does not exist yet. It checks the
 * request against the store's tree, bindings, locks and version data, and throws Server.Fail with
 * a status and an optional condition name when a check fails. Otherwise it changes the store and
 * sets the request's status, headers or body. quotaRoot and used add up body lengths for the PUT
 * quota check, and Props reuses collectionSet, activeLock, quotaRoot, used and setDead.
 */
package be.re.stub.webdav;

/*
 * Part of the stand-in for the WebDAV server that the be.re.webdav commands drive (not the product): the plain
 * methods (OPTIONS, GET, PUT, DELETE, BIND, MKCOL, COPY, MOVE, LOCK, UNLOCK, MKACTIVITY, MKVIEW, ACL).
 */

import be.re.util.Diff;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class Methods
 {
  static String[] collectionSet(String local)
   {
    switch (local)
     {
      case "activity-collection-set": return new String[] {"/act/", "/activities/"};
      case "version-history-collection-set": return new String[] {"/history/"};
      case "principal-collection-set": return new String[] {"/users/", "/groups/"};
      case "view-collection-set": return new String[] {"/view/"};
      case "meta-collection-set": return new String[] {"/meta/properties/"};
      case "workspace-collection-set": return new String[0];
      default: return null;
     }
   }

  static void options(Store s, Server.Req q)
   {
    Document          d;
    Element           result;

    q.header("DAV", "1, 2, access-control, version-control, checkout-in-place, version-history, label, merge, " +
     "activity, version-controlled-collection");
    q.header("Allow", "OPTIONS, GET, HEAD, POST, PUT, DELETE, MKCOL, COPY, MOVE, PROPFIND, PROPPATCH, LOCK, " +
     "UNLOCK, BIND, CHECKOUT, CHECKIN, UNCHECKOUT, LABEL, MERGE, MKACTIVITY, MKVIEW, ACL, REPORT");
    if (q.doc != null)
     {
      d = Xml.doc();
      result = Xml.add(d, Xml.D, "options-response");
      for (Element k : Xml.kids(q.doc.getDocumentElement()))
       {
        String[]      set = collectionSet(k.getLocalName());
        Element       e = Xml.add(result, k.getNamespaceURI(), k.getLocalName());

        for (int i = 0; set != null && i < set.length; i++)
         {
          Xml.add(e, Xml.D, "href", set[i]);
         }
       }
      q.xml(200, d);
     }
   }

  static void get(Store s, Server.Req q, Store.Node n) throws IOException
   {
    String            cmp = q.header("Compare-With");
    long              since = Server.parseTime(q.header("If-Modified-Since"));
    long              modified = n.v != null ? n.v.modified : n.r != null ? n.r.modified : 0;
    String            type = n.type();

    q.op = "get";
    if (n.coll())
     {
      StringBuilder   b = new StringBuilder("<html><body><ul>\n");

      for (Store.Node m : s.members(n))
       {
        b.append("<li><a href=\"").append(m.href).append("\">").append(Store.decode(m.href)).append("</a></li>\n");
       }
      q.out = b.append("</ul></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
      q.type = "text/html; charset=UTF-8";
      return;
     }
    q.header("Last-Modified", Server.http(modified));
    q.header("ETag", "\"" + Integer.toHexString(n.href.hashCode()) + "-" + modified + "\"");
    if (n.r != null && n.r.lang != null)
     {
      q.header("Content-Language", n.r.lang);
     }
    if (since != -1 && modified / 1000 <= since / 1000)
     {
      q.status = 304;
      return;
     }
    if (cmp != null)
     {
      Store.Node      o = s.resolve(Server.pathOf(cmp));
      String          accept = q.header("Accept");

      if (o == null || o.coll())
       {
        throw new Server.Fail(404, null);
       }
      q.info = cmp;
      if (type != null && type.startsWith("text/") && o.type() != null && o.type().startsWith("text/") &&
       (accept == null || accept.contains("text/x-be-re-diff")))
       {
        StringBuilder   b = new StringBuilder();

        // Line diff: "D|" only in the first, "I|" only in the second, "U|" in both.
        for (Diff.Change c : Diff.diff(new StringReader(new String(o.body(), StandardCharsets.UTF_8)),
         new StringReader(new String(n.body(), StandardCharsets.UTF_8))))
         {
          b.append(c).append('\n');
         }
        q.out = b.toString().getBytes(StandardCharsets.UTF_8);
        q.type = "text/x-be-re-diff; charset=UTF-8";
        return;
       }
     }
    if (q.query != null && q.query.matches("(.*&)?type=[^&]+.*"))
     {
      type = Store.decode(q.query.replaceAll("^(.*&)?type=([^&]+).*$", "$2"));
     }
    q.out = n.body();
    q.type = type;
   }

  static void put(Store s, Server.Req q, Store.Node n)
   {
    String            path = Store.basePath(q.path);
    Store.Res         r;
    Store.Res         root;
    boolean           checkin = false;
    long              used;

    q.op = "update";
    if (n != null && n.r == null)
     {
      throw new Server.Fail(403, "cannot-modify-version");
     }
    if (n != null && n.coll())
     {
      throw new Server.Fail(405, null);
     }
    s.checkLocks(q, path, false);
    if (n == null)
     {
      if (s.tree.get(Store.parent(path)) == null || !s.tree.get(Store.parent(path)).coll)
       {
        throw new Server.Fail(409, null);
       }
      r = s.make(path, false);
      q.status = 201;
     }
    else
     {
      r = n.r;
      q.status = 204;
      if (r.hist != null && !r.out)
       {
        boolean       locked = !s.locksOn(path, false).isEmpty();

        if (r.autoVersion == null || "locked-checkout".equals(r.autoVersion) && !locked)
         {
          throw new Server.Fail(409, "cannot-modify-version-controlled-content");
         }
        checkin = "checkout-checkin".equals(r.autoVersion) || "checkout-unlocked-checkin".equals(r.autoVersion) &&
         !locked;
        Versions.checkout(s, r, n.v, n.coAct != null ? n.coAct : r.in.act);
       }
     }
    root = quotaRoot(s, path);
    used = root == null ? 0 : used(s, root) - r.body.length + q.raw.length;
    if (root != null && used > root.quota)
     {
      throw new Server.Fail(507, "quota-not-exceeded");
     }
    r.body = q.raw;
    r.modified = s.now();
    if (q.header("Content-Type") != null)
     {
      r.type = q.header("Content-Type");
     }
    if (q.header("Content-Language") != null)
     {
      r.lang = q.header("Content-Language");
     }
    r.words = Store.words(r.body, r.type);
    if (n == null)
     {
      s.put(r);
     }
    if (checkin)
     {
      Versions.checkin(s, r, false);
     }
   }

  static Store.Res quotaRoot(Store s, String path)
   {
    for (String p = path; ; p = Store.parent(p))
     {
      Store.Res       r = s.tree.get(p);

      if (r != null && r.quota >= 0)
       {
        return r;
       }
      if (p.length() == 0)
       {
        return null;
       }
     }
   }

  static long used(Store s, Store.Res root)
   {
    long              result = 0;

    for (Store.Res r : s.subtree(root))
     {
      result += r.body.length;
     }
    return result;
   }

  static void delete(Store s, Server.Req q, Store.Node n)
   {
    q.op = "delete";
    q.status = 204;
    if (s.binds.remove(Store.basePath(q.path)) != null)
     {
      return;
     }
    if (n.r == null && n.v != null)
     {
      Store.Ver       v = n.v;

      if (v.h.vcr != null && v.h.vcr.in == v || v.h.vers.size() == 1)
       {
        throw new Server.Fail(409, "no-version-delete");
       }
      for (Store.Ver p : v.preds)
       {
        p.succs.remove(v);
        for (Store.Ver c : v.succs)
         {
          if (!p.succs.contains(c))
           {
            p.succs.add(c);
           }
         }
       }
      for (Store.Ver c : v.succs)
       {
        c.preds.remove(v);
        for (Store.Ver p : v.preds)
         {
          if (!c.preds.contains(p))
           {
            c.preds.add(p);
           }
         }
       }
      for (Store.Res r : s.tree.values())
       {
        r.merge.remove(v);
        r.auto.remove(v);
       }
      v.h.vers.remove(v);
      return;
     }
    if (n.r == null || n.r.path.length() == 0 || n.r.path.matches("/(users|groups|act|view|history|meta)"))
     {
      throw new Server.Fail(403, null);
     }
    s.checkLocks(q, n.r.path, true);
    for (Store.Res r : s.subtree(n.r))
     {
      s.tree.remove(r.path);
      if (r.hist != null)
       {
        r.hist.vcr = null;
       }
     }
    for (Store.Lock l : new ArrayList<>(s.locks))
     {
      if (Store.under(l.root, n.r.path))
       {
        s.locks.remove(l);
       }
     }
   }

  /**
   * Binds the resource at the DAV:href as the DAV:segment in the collection (RFC 5842). An existing binding is
   * not replaced.
   */
  static void bind(Store s, Server.Req q, Store.Node n)
   {
    Element           b = q.doc == null ? null : q.doc.getDocumentElement();
    String            dest = b == null ? null : Store.basePath(q.path) + "/" + Store.decode(Xml.textOf(b, Xml.D,
                             "segment"));
    String            src = b == null ? null : Server.pathOf(Xml.textOf(b, Xml.D, "href"));

    if (b == null || n.r == null || !n.coll() || s.resolve(src) == null || Store.under(dest, src))
     {
      throw new Server.Fail(b == null ? 400 : 409, null);
     }
    if (s.resolve(dest) != null)
     {
      throw new Server.Fail(412, null);
     }
    s.checkLocks(q, dest, false);
    s.binds.put(dest, src);
    q.status = 201;
   }

  static void mkcol(Store s, Server.Req q, Store.Node n)
   {
    String            path = Store.basePath(q.path);

    q.op = "make-collection";
    if (n != null)
     {
      throw new Server.Fail(405, null);
     }
    if (q.raw.length > 0)
     {
      throw new Server.Fail(415, null);
     }
    if (s.tree.get(Store.parent(path)) == null || !s.tree.get(Store.parent(path)).coll)
     {
      throw new Server.Fail(409, null);
     }
    s.checkLocks(q, path, false);
    s.put(s.make(path, true));
    q.status = 201;
   }

  static void mkspecial(Store s, Server.Req q, Store.Node n)
   {
    boolean           view = "MKVIEW".equals(q.method);
    Store.Res         r;

    q.op = view ? "make-view" : "make-activity";
    if (n != null)
     {
      throw new Server.Fail(409, view ? "{urn:be-re:dav}view-exists" : "activity-exists");
     }
    if (!Store.parent(q.path).equals(view ? "/view" : "/act"))
     {
      throw new Server.Fail(403, null);
     }
    r = s.make(q.path, view);
    if (view)
     {
      r.dead.put("{urn:be-re:dav}rule-set", s.ruleSet(new String[0][]));
     }
    s.put(r);
    q.status = 201;
   }

  static void copy(Store s, Server.Req q, Store.Node n)
   {
    boolean           move = "MOVE".equals(q.method);
    String            dest = q.header("Destination") == null ? null :
                             Store.basePath(Server.pathOf(q.header("Destination")));
    Store.Res         old;

    q.op = move ? "move" : "copy";
    q.info = dest;
    if (dest == null || n.h != null || move && n.r == null)
     {
      throw new Server.Fail(n.h != null || move ? 403 : 400, null);
     }
    if (n.r != null && Store.under(dest, n.r.path) || dest.length() == 0)
     {
      throw new Server.Fail(403, null);
     }
    old = s.tree.get(dest);
    if (old != null && "F".equalsIgnoreCase(q.header("Overwrite")))
     {
      throw new Server.Fail(412, null);
     }
    if (s.tree.get(Store.parent(dest)) == null)
     {
      throw new Server.Fail(409, null);
     }
    s.checkLocks(q, dest, true);
    if (move)
     {
      s.checkLocks(q, n.r.path, true);
     }
    if (old != null)
     {
      for (Store.Res r : s.subtree(old))
       {
        s.tree.remove(r.path);
       }
     }
    if (move)
     {
      String          from = n.r.path;

      for (Store.Res r : s.subtree(n.r))
       {
        s.tree.remove(r.path);
        r.path = dest + r.path.substring(from.length());
        s.tree.put(r.path, r);
       }
      for (Store.Lock l : new ArrayList<>(s.locks))
       {
        if (Store.under(l.root, from))
         {
          s.locks.remove(l);
         }
       }
     }
    else if (n.r == null)
     {
      Store.Res       c = s.make(dest, n.v.coll);

      c.body = n.v.body;
      c.type = n.v.type;
      c.dead.putAll(n.v.dead);
      c.words = Store.words(c.body, c.type);
      s.put(c);
     }
    else
     {
      String          from = n.r.path;

      for (Store.Res r : s.subtree(n.r))
       {
        Store.Res     c;

        if (!r.path.equals(from) && "0".equals(q.depth("infinity")))
         {
          continue;
         }
        c = s.make(dest + r.path.substring(from.length()), r.coll);
        c.body = r.body;
        c.type = r.type;
        c.lang = r.lang;
        c.dead.putAll(r.dead);
        c.words = r.words;
        c.autoVersion = r.autoVersion;
        s.put(c);
       }
     }
    q.status = old != null ? 204 : 201;
   }

  static void lock(Store s, Server.Req q, Store.Node n)
   {
    String            path = Store.basePath(q.path);
    String            t = q.header("Timeout");
    Store.Lock        l = null;
    Element           info = q.doc == null ? null : q.doc.getDocumentElement();
    Document          d;

    q.op = "lock";
    if (info == null)
     {
      for (Store.Lock k : s.locksOn(path, false))
       {
        l = Arrays.asList(q.tokens()).contains(k.token) ? k : l;
       }
      if (l == null)
       {
        throw new Server.Fail(412, "lock-token-matches-request-uri");
       }
     }
    else
     {
      boolean         exclusive = Xml.kid(Xml.kid(info, Xml.D, "lockscope"), Xml.D, "exclusive") != null;

      if (n != null && n.r == null)
       {
        throw new Server.Fail(405, null);
       }
      for (Store.Lock k : s.locksOn(path, !"0".equals(q.depth("infinity"))))
       {
        if (exclusive || k.exclusive)
         {
          throw new Server.Fail(423, "no-conflicting-lock");
         }
       }
      l = new Store.Lock();
      l.exclusive = exclusive;
      l.infinity = !"0".equals(q.depth("infinity"));
      l.root = path;
      l.token = s.newToken();
      l.owner = Xml.kid(info, Xml.D, "owner") != null ? Xml.textOf(info, Xml.D, "owner") : s.cur;
      s.locks.add(l);
      if (n == null)
       {
        if (s.tree.get(Store.parent(path)) == null)
         {
          s.locks.remove(l);
          throw new Server.Fail(409, null);
         }
        s.put(s.make(path, false));
        q.status = 201;
       }
      q.header("Lock-Token", "<" + l.token + ">");
     }
    l.timeout = t == null || !t.matches("(?i)\\s*second-\\d+.*") ? -1 :
     Long.parseLong(t.replaceAll("(?i)\\s*second-(\\d+).*", "$1"));
    l.expires = l.timeout == -1 ? -1 : System.currentTimeMillis() + 1000 * l.timeout;
    d = Xml.doc();
    activeLock(Xml.add(Xml.add(d, Xml.D, "prop"), Xml.D, "lockdiscovery"), l);
    q.xml(q.status, d);
   }

  static void activeLock(Element into, Store.Lock l)
   {
    Element           a = Xml.add(into, Xml.D, "activelock");

    Xml.add(Xml.add(a, Xml.D, "locktype"), Xml.D, "write");
    Xml.add(Xml.add(a, Xml.D, "lockscope"), Xml.D, l.exclusive ? "exclusive" : "shared");
    Xml.add(a, Xml.D, "depth", l.infinity ? "infinity" : "0");
    Xml.add(a, Xml.D, "owner", l.owner);
    Xml.add(a, Xml.D, "timeout", l.timeout == -1 ? "Infinite" : "Second-" + l.timeout);
    Xml.add(Xml.add(a, Xml.D, "locktoken"), Xml.D, "href", l.token);
    Xml.add(Xml.add(a, Xml.D, "lockroot"), Xml.D, "href", Store.href(l.root, false));
   }

  static void unlock(Store s, Server.Req q, Store.Node n)
   {
    String            token = q.header("Lock-Token");

    q.op = "unlock";
    token = token == null ? "" : token.trim().replaceAll("^<|>$", "");
    for (Store.Lock l : s.locksOn(Store.basePath(q.path), false))
     {
      if (l.token.equals(token))
       {
        s.locks.remove(l);
        q.status = 204;
        return;
       }
     }
    throw new Server.Fail(409, "lock-token-matches-request-uri");
   }

  static void acl(Store s, Server.Req q, Store.Node n)
   {
    List<Store.Ace>   acl = new ArrayList<>();

    q.op = "acl";
    if (n.r == null || q.doc == null)
     {
      throw new Server.Fail(n.r == null ? 403 : 400, null);
     }
    for (Element ace : Xml.kids(q.doc.getDocumentElement()))
     {
      Element         invert = Xml.kid(ace, Xml.D, "invert");
      Element         p = Xml.kid(invert != null ? invert : ace, Xml.D, "principal");
      Element         who = Xml.kids(p).isEmpty() ? null : Xml.kids(p).get(0);
      Element         g = Xml.kid(ace, Xml.D, "grant") != null ? Xml.kid(ace, Xml.D, "grant") :
                          Xml.kid(ace, Xml.D, "deny");
      String          w;

      if (Xml.kid(ace, Xml.D, "protected") != null || Xml.kid(ace, Xml.D, "inherited") != null)
       {
        continue;
       }
      if (who == null || g == null)
       {
        throw new Server.Fail(400, null);
       }
      w = Xml.is(who, Xml.D, "href") ? Server.pathOf(Xml.text(who)) : Xml.is(who, Xml.D, "property") &&
       !Xml.kids(who).isEmpty() ? Xml.key(Xml.kids(who).get(0)) : who.getLocalName();
      if (w.startsWith("/") && s.tree.get(w) == null)
       {
        throw new Server.Fail(403, "recognized-principal");
       }
      for (Element priv : Xml.kids(g))
       {
        for (Element e : Xml.kids(priv))
         {
          String      k = Xml.key(e);

          if (!Arrays.asList(Store.PRIVILEGES).contains(k.startsWith("{DAV:}") ? k.substring(6) : k))
           {
            throw new Server.Fail(403, "not-supported-privilege");
           }
          acl.add(new Store.Ace(w, invert != null, k, Xml.is(g, Xml.D, "grant")));
         }
       }
     }
    n.r.acl = acl;
   }

  static void setDead(Store s, Map<String, Element> dead, Element p, boolean set)
   {
    if (set)
     {
      dead.put(Xml.key(p), (Element) s.keep.importNode(p, true));
     }
    else
     {
      dead.remove(Xml.key(p));
     }
   }
 }
