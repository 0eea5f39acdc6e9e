package be.re.stub.webdav;

/*
 * Part of the stand-in for the WebDAV server that the be.re.webdav commands drive (not the product): the in-memory
 * state (resources, dead properties, versions and histories, labels, activities, views, ACLs, locks, quota, the
 * audit trail) and the methods that change and report it.
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class Store
 {
  static final String[] PRIVILEGES = {"all", "read", "write", "write-content", "write-properties", "bind",
                                      "unbind", "read-acl", "write-acl", "read-current-user-privilege-set",
                                      "unlock", "{urn:be-re:dav}write-documents"};
  static final String   WRITE_DOCUMENTS = "{urn:be-re:dav}write-documents";

  Map<String, String>           binds = new TreeMap<>();
  String                        cur;
  List<Event>                   events = new ArrayList<>();
  TreeMap<Integer, Hist>        hists = new TreeMap<>();
  Document                      keep = Xml.doc();
  long                          last;
  List<Lock>                    locks = new ArrayList<>();
  TreeMap<String, Res>          tree = new TreeMap<>();

  Store(String[] users)
   {
    Res               everyone;
    Res               r;

    cur = users.length > 0 ? "/users/" + users[0].substring(0, users[0].indexOf(':')) : null;
    r = make("", true);
    r.acl.add(new Ace("authenticated", false, "{DAV:}read", true));
    r.acl.add(new Ace("authenticated", false, "{DAV:}write", true));
    r.autoVersion = "checkout-checkin";
    put(r);
    versionControl(r);
    for (String s : new String[] {"/users", "/groups", "/act", "/act/main", "/view", "/view/default", "/history",
     "/meta", "/meta/properties", "/activities"})
     {
      put(make(s, !s.equals("/act/main")));
     }
    tree.get("/view/default").dead.put("{urn:be-re:dav}rule-set", ruleSet(new String[][]
     {{"/", "/act/main", "checkedout", "", "", "/act/main"}, {"/", "/act/main", "latest", "", "", "/act/main"}}));
    everyone = make("/groups/everyone", false);
    put(everyone);
    for (String s : users)
     {
      r = make("/users/" + s.substring(0, s.indexOf(':')), false);
      r.password = s.substring(s.indexOf(':') + 1);
      put(r);
     }
   }

  /**********************************************************************************************************/
  /* Model                                                                                                  */
  /**********************************************************************************************************/

  static class Ace
   {
    boolean           grant;
    boolean           invert;
    String            priv;
    String            who;

    Ace(String who, boolean invert, String priv, boolean grant)
     {
      this.who = who;
      this.invert = invert;
      this.priv = priv;
      this.grant = grant;
     }
   }

  static class Event
   {
    String            info;
    String            op;
    String            path;
    long              time;
    String            user;
   }

  static class Hist
   {
    int               id;
    Res               vcr;
    List<Ver>         vers = new ArrayList<>();
   }

  static class Lock
   {
    boolean           exclusive;
    long              expires;
    boolean           infinity;
    String            owner;
    String            root;
    long              timeout;
    String            token;
   }

  /**
   * A node as addressed by a request: a resource (r), a version (v only), a resource seen in a view (r with the
   * selected version v, or r alone when it shows the checked-out state) or a version history (h).
   */
  static class Node
   {
    String            coAct;
    Hist              h;
    String            href;
    Res               r;
    Ver               v;
    String            view;

    byte[] body()
     {
      return v != null ? v.body : r != null ? r.body : new byte[0];
     }

    boolean coll()
     {
      return h != null || (v != null ? v.coll : r.coll);
     }

    Map<String, Element> dead()
     {
      return v != null ? v.dead : r != null ? r.dead : new LinkedHashMap<String, Element>();
     }

    String type()
     {
      return v != null ? v.type : r != null ? r.type : null;
     }
   }

  static class Res
   {
    List<Ace>                 acl = new ArrayList<>();
    List<Ver>                 auto = new ArrayList<>();
    String                    autoVersion;
    Ver                       back;
    byte[]                    body = new byte[0];
    boolean                   coll;
    long                      created;
    String                    creator;
    Map<String, Element>      dead = new LinkedHashMap<>();
    Hist                      hist;
    Ver                       in;
    String                    kind;
    String                    lang;
    List<String>              members = new ArrayList<>();
    List<Ver>                 merge = new ArrayList<>();
    long                      modified;
    boolean                   out;
    String                    outAct;
    String                    owner;
    String                    password;
    String                    path;
    boolean                   preview;
    long                      quota = -1;
    String                    type;
    Set<String>               words = new HashSet<>();
   }

  static class Ver
   {
    String                    act;
    byte[]                    body;
    boolean                   coll;
    long                      created;
    String                    creator;
    Map<String, Element>      dead;
    Hist                      h;
    Set<String>               labels = new TreeSet<>();
    String                    lang;
    long                      modified;
    int                       n;
    List<Ver>                 preds = new ArrayList<>();
    List<Ver>                 succs = new ArrayList<>();
    String                    type;

    String path()
     {
      return "/history/" + h.id + "/" + n;
     }
   }

  long now()
   {
    last = Math.max(last + 1, System.currentTimeMillis());
    return last;
   }

  Res make(String path, boolean coll)
   {
    Res               r = new Res();
    Res               parent = tree.get(parent(path));

    r.path = path;
    r.coll = coll;
    r.created = r.modified = now();
    r.creator = r.owner = cur;
    if (parent != null)
     {
      r.acl.addAll(parent.acl);
      r.autoVersion = parent.autoVersion;
      r.kind = "/users".equals(parent.path) ? "principal" : "/groups".equals(parent.path) ? "group" :
       "/act".equals(parent.path) ? "activity" : "/view".equals(parent.path) ? "view" : null;
     }
    if (!coll)
     {
      r.type = Server.guessType(path);
     }
    return r;
   }

  /**
   * Adds a made resource to the tree, under version control when its parent is, and a new user to the group.
   */
  void put(Res r)
   {
    Res               parent = tree.get(parent(r.path));

    tree.put(r.path, r);
    if (parent != null && parent.hist != null && r.kind == null && r.hist == null &&
     !r.path.matches("/(users|groups|act|view|history)(/.*)?"))
     {
      versionControl(r);
     }
    if ("principal".equals(r.kind) && tree.get("/groups/everyone") != null)
     {
      tree.get("/groups/everyone").members.add(r.path);
      r.owner = r.path;
     }
   }

  void versionControl(Res r)
   {
    Hist              h = new Hist();

    h.id = hists.size() == 0 ? 1 : hists.lastKey() + 1;
    h.vcr = r;
    hists.put(h.id, h);
    r.hist = h;
    r.in = snapshot(r, "/act/main");
   }

  Ver snapshot(Res r, String act)
   {
    Ver               v = new Ver();
    Hist              h = r.hist;

    v.h = h;
    v.n = h.vers.isEmpty() ? 1 : h.vers.get(h.vers.size() - 1).n + 1;
    v.coll = r.coll;
    v.body = r.body;
    v.type = r.type;
    v.lang = r.lang;
    v.dead = new LinkedHashMap<>(r.dead);
    v.created = now();
    v.modified = r.modified;
    v.creator = cur;
    v.act = act;
    h.vers.add(v);
    return v;
   }

  static String parent(String path)
   {
    return path.lastIndexOf('/') <= 0 ? "" : path.substring(0, path.lastIndexOf('/'));
   }

  static String norm(String path)
   {
    while (path.endsWith("/"))
     {
      path = path.substring(0, path.length() - 1);
     }
    return path.replaceAll("//+", "/");
   }

  static String decode(String s)
   {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    for (int i = 0; i < s.length(); i++)
     {
      if (s.charAt(i) == '%' && i + 2 < s.length())
       {
        out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
       }
      else
       {
        byte[]        b = String.valueOf(s.charAt(i)).getBytes(StandardCharsets.UTF_8);

        out.write(b, 0, b.length);
       }
     }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
   }

  static String enc(String path)
   {
    StringBuilder     b = new StringBuilder();

    for (byte c : path.getBytes(StandardCharsets.UTF_8))
     {
      if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "/-_.~".indexOf(c) != -1)
       {
        b.append((char) c);
       }
      else
       {
        b.append(String.format("%%%02X", c & 0xff));
       }
     }
    return b.toString();
   }

  static String href(String path, boolean coll)
   {
    return path.length() == 0 ? "/" : enc(path) + (coll ? "/" : "");
   }

  static String href(Res r)
   {
    return href(r.path, r.coll);
   }

  List<Res> children(String path)
   {
    List<Res>         result = new ArrayList<>();

    for (Res c : tree.subMap(path + "/", path + "0").values())
     {
      if (c.path.indexOf('/', path.length() + 1) == -1)
       {
        result.add(c);
       }
     }
    return result;
   }

  List<Res> subtree(Res r)
   {
    List<Res>         result = new ArrayList<>();

    result.add(r);
    result.addAll(tree.subMap(r.path + "/", r.path + "0").values());
    return result;
   }

  static boolean under(String path, String root)
   {
    return root.length() == 0 || path.equals(root) || path.startsWith(root + "/");
   }

  /**********************************************************************************************************/
  /* Resolving request paths: plain resources, versions, histories and resources seen through views          */
  /**********************************************************************************************************/

  Node node(Res r)
   {
    Node              n = new Node();

    n.r = r;
    n.href = href(r);
    return n;
   }

  Node node(Ver v)
   {
    Node              n = new Node();

    n.v = v;
    n.href = enc(v.path());
    return n;
   }

  Node node(Hist h)
   {
    Node              n = new Node();

    n.h = h;
    n.href = "/history/" + h.id + "/";
    return n;
   }

  Node resolve(String p)
   {
    String[]          s;
    Hist              h;

    if (p.startsWith("/history/"))
     {
      s = p.substring(9).split("/");
      h = s[0].matches("\\d+") ? hists.get(Integer.valueOf(s[0])) : null;
      if (h == null || s.length > 2)
       {
        return null;
       }
      if (s.length == 1)
       {
        return node(h);
       }
      for (Ver v : h.vers)
       {
        if (String.valueOf(v.n).equals(s[1]))
         {
          return node(v);
         }
       }
      return null;
     }
    if (p.startsWith("/view/") && p.indexOf('/', 6) != -1)
     {
      Res             view = tree.get(p.substring(0, p.indexOf('/', 6)));
      Res             base = tree.get(p.substring(p.indexOf('/', 6)));

      return view == null || base == null || !"view".equals(view.kind) ? null : inView(view, base);
     }
    for (Map.Entry<String, String> b : binds.entrySet())
     {
      if (tree.get(p) == null && under(p, b.getKey()))
       {
        Node          n = resolve(b.getValue() + p.substring(b.getKey().length()));

        if (n != null)
         {
          n.href = href(p, n.coll());
         }
        return n;
       }
     }
    return tree.get(p) == null ? null : node(tree.get(p));
   }

  /**
   * The path a request names, with a view prefix taken away.
   */
  static String basePath(String p)
   {
    return p.startsWith("/view/") && p.indexOf('/', 6) != -1 ? p.substring(p.indexOf('/', 6)) : p;
   }

  Node inView(Res view, Res base)
   {
    List<String[]>    rules = rules(view);
    Node              n = node(base);

    n.view = view.path;
    n.href = href(view.path + base.path, base.coll);
    if (base.hist == null || rules.isEmpty())
     {
      return n;
     }
    for (String[] rule : rules)
     {
      if (under(base.path, rule[0]))
       {
        n.coAct = rule[5].length() > 0 ? rule[5] : rule[1].length() > 0 ? rule[1] : "/act/main";
        if ("checkedout".equals(rule[2]))
         {
          if (base.out && (rule[1].length() == 0 || rule[1].equals(base.outAct)))
           {
            return n;
           }
         }
        else if ((n.v = select(rule, base.hist)) != null)
         {
          return n;
         }
       }
     }
    return null;
   }

  static Ver select(String[] rule, Hist h)
   {
    List<Ver>         c = new ArrayList<>();
    long              t = Server.parseTime(rule[4]);

    for (Ver v : h.vers)
     {
      if (rule[3].length() > 0 ? v.path().equals(rule[3]) :
       (rule[1].length() == 0 || rule[1].equals(v.act)) && (t == -1 || v.created <= t))
       {
        c.add(v);
       }
     }
    if (c.isEmpty())
     {
      return null;
     }
    if (rule[3].length() > 0 || rule[2].length() == 0 || "latest".equals(rule[2]))
     {
      return c.get(c.size() - 1);
     }
    if ("initial".equals(rule[2]))
     {
      return c.get(0);
     }
    for (Ver v : c)
     {
      if (v.labels.contains(rule[2]))
       {
        return v;
       }
     }
    return null;
   }

  /**
   * The rules of a view: url, activity, label, version, time, check-out activity; paths for the URLs.
   */
  List<String[]> rules(Res view)
   {
    String[]          names = {"url", "activity", "label", "version", "time", "check-out-activity"};
    List<String[]>    result = new ArrayList<>();

    for (Element e : Xml.kids(view.dead.get("{urn:be-re:dav}rule-set")))
     {
      String[]        rule = new String[6];

      for (int i = 0; i < names.length; i++)
       {
        String        s = Xml.textOf(e, Xml.BERE, names[i]);

        rule[i] = s == null || s.length() == 0 ? "" : i == 2 || i == 4 ? s : Server.pathOf(s);
       }
      result.add(rule);
     }
    return result;
   }

  Element ruleSet(String[][] rules)
   {
    String[]          names = {"url", "activity", "label", "version", "time", "check-out-activity"};
    Element           set = keep.createElementNS(Xml.BERE, "A:rule-set");

    for (String[] rule : rules)
     {
      Element         e = Xml.add(set, Xml.BERE, "rule");

      for (int i = 0; i < names.length; i++)
       {
        Xml.add(e, Xml.BERE, names[i], rule[i]);
       }
     }
    return set;
   }

  List<Node> members(Node n)
   {
    List<Node>        result = new ArrayList<>();

    if (n.h != null)
     {
      for (Ver v : n.h.vers)
       {
        result.add(node(v));
       }
     }
    else if (n.r != null && "/history".equals(n.r.path))
     {
      for (Hist h : hists.values())
       {
        result.add(node(h));
       }
     }
    else if (n.r != null && n.coll())
     {
      Res             view = n.view != null ? tree.get(n.view) : "view".equals(n.r.kind) ? n.r : null;

      // A view's root shows the repository root's members as the view selects them.
      for (Res c : children(n.view == null && view != null ? "" : n.r.path))
       {
        Node          m = view != null ? inView(view, c) : node(c);

        if (m != null)
         {
          // Members of a collection reached through a binding are named below that binding.
          m.href = view != null ? m.href : n.href + m.href.substring(href(n.r).length());
          result.add(m);
         }
       }
      for (String b : view == null ? binds.keySet() : new TreeSet<String>())
       {
        if (parent(b).equals(Server.pathOf(n.href)) && resolve(b) != null)
         {
          result.add(resolve(b));
         }
       }
     }
    return result;
   }

  Ver labelled(Hist h, String label)
   {
    for (Ver v : h.vers)
     {
      if (v.labels.contains(label))
       {
        return v;
       }
     }
    return null;
   }

  /**
   * The labels in use on any version.
   */
  Set<String> labels()
   {
    Set<String>       result = new TreeSet<>();

    for (Hist h : hists.values())
     {
      for (Ver v : h.vers)
       {
        result.addAll(v.labels);
       }
     }
    return result;
   }

  static boolean ancestor(Ver a, Ver b)
   {
    for (Ver p : b.preds)
     {
      if (p == a || ancestor(a, p))
       {
        return true;
       }
     }
    return false;
   }

  /**********************************************************************************************************/
  /* Access control and locks                                                                               */
  /**********************************************************************************************************/

  static String privKey(String p)
   {
    return p.startsWith("{") ? p : "{DAV:}" + p;
   }

  static boolean implies(String g, String w, boolean coll)
   {
    List<String>      write = Arrays.asList("{DAV:}write", "{DAV:}write-content", "{DAV:}write-properties",
                                            "{DAV:}bind", "{DAV:}unbind", WRITE_DOCUMENTS);

    return g.equals(w) || "{DAV:}all".equals(g) || "{DAV:}write".equals(g) && write.contains(w) ||
     !coll && WRITE_DOCUMENTS.equals(g) && write.contains(w);
   }

  boolean allowed(Res r, String w)
   {
    if (cur == null)
     {
      return false;
     }
    if (cur.equals(r.owner))
     {
      return true;
     }
    for (Ace a : r.acl)
     {
      if (matches(a, r) != a.invert && implies(a.priv, w, r.coll))
       {
        return a.grant;
       }
     }
    return false;
   }

  boolean matches(Ace a, Res r)
   {
    Res               g;

    if (a.who.startsWith("/"))
     {
      g = tree.get(a.who);
      return a.who.equals(cur) || g != null && g.members.contains(cur);
     }
    return "all".equals(a.who) || "authenticated".equals(a.who) || "self".equals(a.who) && r.path.equals(cur) ||
     "{DAV:}owner".equals(a.who) && cur.equals(r.owner);
   }

  List<Lock> locksOn(String path, boolean below)
   {
    List<Lock>        result = new ArrayList<>();
    long              t = System.currentTimeMillis();

    for (Lock l : new ArrayList<>(locks))
     {
      if (l.expires != -1 && l.expires < t)
       {
        locks.remove(l);
       }
      else if (l.root.equals(path) || l.infinity && under(path, l.root) || below && under(l.root, path))
       {
        result.add(l);
       }
     }
    return result;
   }

  void checkLocks(Server.Req q, String path, boolean below)
   {
    List<String>      tokens = Arrays.asList(q.tokens());

    for (Lock l : locksOn(path, below))
     {
      if (!tokens.contains(l.token))
       {
        throw new Server.Fail(423, "lock-token-submitted");
       }
     }
   }

  /**********************************************************************************************************/
  /* Dispatch                                                                                               */
  /**********************************************************************************************************/

  void dispatch(Server.Req q) throws IOException
   {
    Node              n;
    Res               t;
    String            label = q.header("Label");
    String            m = q.method;

    cur = q.user;
    n = resolve(q.path);
    if (n != null && n.r != null && n.r.hist != null && label != null && Arrays.asList("GET", "HEAD", "PROPFIND",
     "COPY", "REPORT").contains(m) && !(q.doc != null && Xml.is(q.doc.getDocumentElement(), Xml.D,
     "merge-preview")))
     {
      Ver             v = labelled(n.r.hist, label);

      if (v == null)
       {
        throw new Server.Fail(404, null);
       }
      n = node(v);
     }
    t = n != null && n.r != null ? n.r : n != null && n.v != null && n.v.h.vcr != null ? n.v.h.vcr : null;
    for (String p = basePath(q.path); t == null; p = parent(p))
     {
      t = tree.get(p);
      if (p.length() == 0 && t == null)
       {
        t = tree.get("");
       }
     }
    if (!"OPTIONS".equals(m) && !"UNLOCK".equals(m) && !allowed(t, Arrays.asList("GET", "HEAD", "PROPFIND",
     "REPORT").contains(m) ? "{DAV:}read" : "ACL".equals(m) ? "{DAV:}write-acl" : "{DAV:}write"))
     {
      throw new Server.Fail(403, "need-privileges");
     }
    if (n == null && !Arrays.asList("PUT", "MKCOL", "LOCK", "MKACTIVITY", "MKVIEW", "OPTIONS").contains(m))
     {
      throw new Server.Fail(404, null);
     }
    switch (m)
     {
      case "OPTIONS": Methods.options(this, q); break;
      case "GET": case "HEAD": Methods.get(this, q, n); break;
      case "PUT": Methods.put(this, q, n); break;
      case "DELETE": Methods.delete(this, q, n); break;
      case "BIND": Methods.bind(this, q, n); break;
      case "MKCOL": Methods.mkcol(this, q, n); break;
      case "COPY": case "MOVE": Methods.copy(this, q, n); break;
      case "PROPFIND": Props.propfind(this, q, n); break;
      case "PROPPATCH": Props.proppatch(this, q, n); break;
      case "LOCK": Methods.lock(this, q, n); break;
      case "UNLOCK": Methods.unlock(this, q, n); break;
      case "CHECKOUT": Versions.checkout(this, q, n); break;
      case "CHECKIN": Versions.checkin(this, q, n); break;
      case "UNCHECKOUT": Versions.uncheckout(this, q, n); break;
      case "LABEL": Versions.label(this, q, n); break;
      case "MERGE": Versions.merge(this, q, n); break;
      case "MKACTIVITY": case "MKVIEW": Methods.mkspecial(this, q, n); break;
      case "ACL": Methods.acl(this, q, n); break;
      case "REPORT": Reports.report(this, q, n); break;
      case "POST": Reports.index(this, q, n); break;
      default: throw new Server.Fail(405, null);
     }
   }

  void record(Server.Req q)
   {
    Event             e = new Event();

    e.path = q.path.length() == 0 ? "/" : q.path;
    e.op = q.op;
    e.time = now();
    e.user = q.user;
    e.info = q.info;
    events.add(e);
   }

  static Element multistatus(Document d)
   {
    return Xml.add(d, Xml.D, "multistatus");
   }

  static void status(Element response, int code)
   {
    Xml.add(response, Xml.D, "status", "HTTP/1.1 " + code + " " + (code == 200 ? "OK" : code == 404 ?
     "Not Found" : code == 403 ? "Forbidden" : code == 409 ? "Conflict" : code == 424 ? "Failed Dependency" :
     code == 423 ? "Locked" : "Status"));
   }

  static Set<String> words(byte[] body, String type)
   {
    Set<String>       result = new HashSet<>();

    if (type != null && (type.startsWith("text/") || type.contains("xml")))
     {
      for (String w : new String(body, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT).split(
       "[^\\p{L}\\p{N}]+"))
       {
        if (w.length() > 0)
         {
          result.add(w);
         }
       }
     }
    return result;
   }

  static int imageHeight(byte[] body)
   {
    try
     {
      java.awt.image.BufferedImage i = javax.imageio.ImageIO.read(new ByteArrayInputStream(body));

      return i == null ? -1 : i.getHeight();
     }
    catch (Exception e)
     {
      return -1;
     }
   }

  String newToken()
   {
    return "opaquelocktoken:" + UUID.randomUUID();
   }
 }
