package be.re.stub.webdav;

/*
 * Part of the stand-in for the WebDAV server that the be.re.webdav commands drive (not the product): REPORT
 * (version-tree, expand-property, merge-preview, simple-search, audit-trail), the index POST and the
 * urn:be-re:dav properties (quota, relations, search results).
 */

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class Reports
 {
  static void report(Store s, Server.Req q, Store.Node n)
   {
    Element           root = q.doc == null ? null : q.doc.getDocumentElement();
    Document          d = Xml.doc();
    List<Element>     reqs;

    q.op = "report";
    if (root == null)
     {
      throw new Server.Fail(400, null);
     }
    q.info = root.getLocalName();
    reqs = Xml.kid(root, Xml.D, "prop") != null ? Xml.kids(Xml.kid(root, Xml.D, "prop")) : Xml.kids(root);
    if (Xml.is(root, Xml.D, "version-tree"))
     {
      Store.Ver       v = Versions.target(s, n, null);
      Store.Hist      h = n.h != null ? n.h : v != null ? v.h : null;
      Element         ms = Store.multistatus(d);

      if (h == null)
       {
        throw new Server.Fail(403, "supported-report");
       }
      for (Store.Ver k : h.vers)
       {
        Props.respond(s, q, ms, s.node(k), reqs);
       }
      q.xml(207, d);
     }
    else if (Xml.is(root, Xml.D, "expand-property"))
     {
      Props.respond(s, q, Store.multistatus(d), n, reqs);
      q.xml(207, d);
     }
    else if (Xml.is(root, Xml.D, "merge-preview"))
     {
      mergePreview(s, q, n, Xml.add(d, Xml.D, "merge-preview-report"));
      q.xml(207, d);
     }
    else if (Xml.is(root, Xml.BERE, "simple-search"))
     {
      search(s, q, n, root, Store.multistatus(d));
      q.xml(207, d);
     }
    else if (Xml.is(root, Xml.BERE, "audit-trail"))
     {
      audit(s, q, root, Xml.add(d, Xml.BERE, "audit-trail-report"));
      q.xml(200, d);
     }
    else
     {
      throw new Server.Fail(403, "supported-report");
     }
   }

  static void mergePreview(Store s, Server.Req q, Store.Node n, Element into)
   {
    List<String>      sources = new ArrayList<>();

    for (Element h : Xml.kids(Xml.kid(q.doc.getDocumentElement(), Xml.D, "source")))
     {
      sources.add(Xml.text(h));
     }
    for (Object[] p : Versions.pairs(s, n, q.header("Label"), sources, q.depth("infinity")))
     {
      Store.Node      t = (Store.Node) p[0];
      Store.Ver       v = (Store.Ver) p[1];
      String          o = Versions.outcome(t.r, v);
      Element         e = Xml.add(into, Xml.D, o + "-preview");

      if (!"ignore".equals(o))
       {
        Xml.add(Xml.add(e, Xml.D, "target"), Xml.D, "href", q.base + t.href);
       }
      if ("conflict".equals(o))
       {
        Store.Ver     c = Versions.common(t.r.in, v);

        Xml.add(Xml.add(e, Xml.D, "common-ancestor"), Xml.D, "href", q.base + Store.enc((c != null ? c :
         t.r.in).path()));
       }
      Xml.add(Xml.add(e, Xml.D, "version"), Xml.D, "href", q.base + Store.enc(v.path()));
     }
   }

  static void search(Store s, Server.Req q, Store.Node n, Element root, Element ms)
   {
    Element           prop = Xml.kid(root, Xml.D, "prop");
    Element           expr = null;
    List<String>      terms = new ArrayList<>();
    List<Store.Node>  nodes = new ArrayList<>();
    String            depth = q.depth("infinity");

    for (Element e : Xml.kids(root))
     {
      expr = expr == null && !Xml.is(e, Xml.D, "prop") ? e : expr;
     }
    for (Element f : all(root, "field"))
     {
      if ("contains".equals(Xml.text(f)))
       {
        terms.addAll(Arrays.asList(Store.words(Xml.textOf((Element) f.getParentNode(), Xml.BERE, "value").getBytes(
         StandardCharsets.UTF_8), "text/plain").toArray(new String[0])));
       }
     }
    q.terms = terms.toArray(new String[0]);
    nodes.add(n);
    for (int i = 0; !"0".equals(depth) && i < nodes.size(); i++)
     {
      for (Store.Node m : i == 0 || !"1".equals(depth) ? s.members(nodes.get(i)) : new ArrayList<Store.Node>())
       {
        if (n.r == null || m.r != null && !"/history".equals(m.r.path))
         {
          nodes.add(m);
         }
       }
     }
    for (Store.Node m : nodes)
     {
      if (expr == null || eval(s, m, expr))
       {
        Props.respond(s, q, ms, m, prop != null ? Xml.kids(prop) : Arrays.asList(root.getOwnerDocument().
         createElementNS(Xml.D, "D:displayname")));
       }
     }
   }

  static List<Element> all(Element root, String local)
   {
    List<Element>     result = new ArrayList<>();

    for (int i = 0; i < root.getElementsByTagNameNS(Xml.BERE, local).getLength(); i++)
     {
      result.add((Element) root.getElementsByTagNameNS(Xml.BERE, local).item(i));
     }
    return result;
   }

  static boolean eval(Store s, Store.Node n, Element e)
   {
    List<Element>     kids = Xml.kids(e);

    if (Xml.kid(e, Xml.BERE, "field") != null)
     {
      return field(s, n, Xml.textOf(e, Xml.BERE, "field"), Xml.textOf(e, Xml.BERE, "op"), Xml.textOf(e, Xml.BERE,
       "value"));
     }
    if ("and".equals(e.getLocalName()) || "or".equals(e.getLocalName()))
     {
      for (Element k : kids)
       {
        if (eval(s, n, k) == "or".equals(e.getLocalName()))
         {
          return "or".equals(e.getLocalName());
         }
       }
      return "and".equals(e.getLocalName());
     }
    if ("not".equals(e.getLocalName()))
     {
      return !eval(s, n, kids.get(0));
     }
    return kids.isEmpty() || eval(s, n, kids.get(0));
   }

  static boolean field(Store s, Store.Node n, String f, String op, String value)
   {
    Store.Res         r = n.r;
    Store.Ver         cv = n.v != null ? n.v : r != null && r.hist != null ? r.in : null;
    long              t;

    if (op == null || value == null || f == null)
     {
      return false;
     }
    switch (f)
     {
      case "contains":
        return !n.coll() && (n.v != null ? Store.words(n.v.body, n.v.type) : r.words).containsAll(Store.words(
         value.getBytes(StandardCharsets.UTF_8), "text/plain"));
      case "displayname":
        return compare(displayName(s, n), op, value);
      case "activity-set":
        return cv != null && Server.pathOf(value).equals(r != null && r.out ? r.outAct : cv.act);
      case "label-name-set":
        return cv != null && cv.labels.contains(value);
      case "not-label":
        return cv == null || !cv.labels.contains(value);
      case "getcontenttype":
        return !n.coll() && n.type() != null && compare(n.type().replaceAll(";.*", "").trim(), op, value);
      case "owner":
        return r != null && compare(r.owner, op, Server.pathOf(value));
      case "creator-displayname":
        String        c = n.v != null ? n.v.creator : r.creator;

        return compare(c, op, Server.pathOf(value)) || compare(Props.name(s, c), op, value);
      case "getcontentlength":
        return !n.coll() && compare(String.valueOf(n.body().length), op, value);
      case "getlastmodified":
      case "creation-date":
        t = "getlastmodified".equals(f) ? (n.v != null ? n.v.modified : r.modified) : n.v != null ? n.v.created :
         r.created;
        return compare(new SimpleDateFormat(value.contains("T") ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd").format(
         new Date(t)), op, value);
      default:
        boolean       b = Boolean.parseBoolean(value.trim());

        if (f.startsWith("meta."))
         {
          for (Element e : n.dead().values())
           {
            if (e.getLocalName().equals(f.substring(5)) && !Xml.D.equals(e.getNamespaceURI()) &&
             compare(Xml.text(e), op, value))
             {
              return true;
             }
           }
          return false;
         }
        return b == ("checked-out".equals(f) ? r != null && r.out : "locked".equals(f) ? r != null &&
         !s.locksOn(r.path, false).isEmpty() : "collection".equals(f) ? n.coll() : "auto-merged".equals(f) ?
         r != null && !r.auto.isEmpty() : "merge-incomplete".equals(f) ? r != null && !r.merge.isEmpty() : !b);
     }
   }

  static String displayName(Store s, Store.Node n)
   {
    Element           e = Xml.doc().createElementNS(Xml.D, "D:x");

    Props.prop(s, null, n, Xml.D, "displayname", e);
    return Xml.text((Element) e.getFirstChild());
   }

  static boolean compare(String a, String op, String b)
   {
    int               c;

    if (a == null)
     {
      return "!=".equals(op);
     }
    if ("contains".equals(op))
     {
      return a.toLowerCase(Locale.ROOT).contains(b.toLowerCase(Locale.ROOT));
     }
    try
     {
      c = Double.compare(Double.parseDouble(a), Double.parseDouble(b));
     }
    catch (NumberFormatException e)
     {
      c = a.compareToIgnoreCase(b);
     }
    return "=".equals(op) ? c == 0 : "!=".equals(op) ? c != 0 : "<".equals(op) ? c < 0 : ">".equals(op) ? c > 0 :
     "<=".equals(op) ? c <= 0 : ">=".equals(op) && c >= 0;
   }

  static void audit(Store s, Server.Req q, Element root, Element into)
   {
    String            path = Xml.textOf(root, Xml.BERE, "path");
    List<String>      ops = new ArrayList<>();
    String            user = Xml.textOf(root, Xml.BERE, "user");
    long              before = Server.parseTime(Xml.textOf(root, Xml.BERE, "before"));
    long              after = Server.parseTime(Xml.textOf(root, Xml.BERE, "after"));
    String            info = Xml.textOf(root, Xml.BERE, "additional-info");
    Pattern           p = path == null || path.length() == 0 ? null : Pattern.compile(("\\Q" + path + "\\E").
                       replace("*", "\\E.*\\Q"));

    for (Element o : Xml.kids(root))
     {
      if (Xml.is(o, Xml.BERE, "operation"))
       {
        ops.add(Xml.text(o));
       }
     }
    for (Store.Event e : s.events)
     {
      if ((p == null || p.matcher(e.path).matches()) && (ops.isEmpty() || ops.contains(e.op)) &&
       (user == null || user.length() == 0 || Server.pathOf(user).equals(e.user)) && (before == -1 ||
       e.time < before) && (after == -1 || e.time > after) && (info == null || info.length() == 0 ||
       e.info != null && e.info.contains(info)))
       {
        Element       event = Xml.add(into, Xml.BERE, "event");

        Xml.add(event, Xml.BERE, "path", e.path);
        Xml.add(event, Xml.BERE, "operation", e.op);
        Xml.add(event, Xml.BERE, "occurrence", String.valueOf(e.time));
        Xml.add(event, Xml.BERE, "user", q.base + Store.href(e.user, false));
        Xml.add(event, Xml.BERE, "username", e.user.substring(e.user.lastIndexOf('/') + 1));
        Xml.add(event, Xml.BERE, "additional-info", e.info == null ? "" : e.info);
       }
     }
   }

  static void index(Store s, Server.Req q, Store.Node n)
   {
    Element           root = q.doc == null ? null : q.doc.getDocumentElement();
    boolean           preview = root != null && Xml.kid(root, Xml.BERE, "preview") != null;
    Document          d = Xml.doc();
    Element           ms = Store.multistatus(d);
    String            depth = q.depth("infinity");

    if (!Xml.is(root, Xml.BERE, "index") || n.r == null)
     {
      throw new Server.Fail(405, null);
     }
    q.op = "index";
    for (Store.Res r : "0".equals(depth) ? Arrays.asList(n.r) : s.subtree(n.r))
     {
      if ("1".equals(depth) && r != n.r && !Store.parent(r.path).equals(n.r.path))
       {
        continue;
       }
      r.words = Store.words(r.body, r.type);
      r.preview = preview && !r.coll && r.type != null && r.type.startsWith("image/");
      Versions.response(ms, Store.href(r), 200);
     }
    q.xml(207, d);
   }

  static boolean vendorProp(Store s, Server.Req q, Store.Node n, String l, Element into)
   {
    Store.Res         r = n.r;
    String            path = r != null ? r.path : n.v != null ? n.v.path() : null;
    Element           e;

    switch (l)
     {
      case "quota-total-bytes":
        return r != null && Xml.add(into, Xml.BERE, l, String.valueOf(r.quota)) != null;
      case "referred-by":
      case "referred-by-versions":
        e = Xml.add(into, Xml.BERE, l);
        if ("referred-by".equals(l))
         {
          for (Store.Res x : s.tree.values())
           {
            relations(x.dead.get("{urn:be-re:dav}referring-to"), path, Store.href(x), e);
           }
         }
        else
         {
          for (Store.Hist h : s.hists.values())
           {
            for (Store.Ver v : h.vers)
             {
              relations(v.dead.get("{urn:be-re:dav}referring-to"), path, Store.enc(v.path()), e);
             }
           }
         }
        return true;
      case "score":
      case "title":
      case "fragments":
        return q != null && q.terms != null && searchProp(s, q, n, l, into);
      default:
        return false;
     }
   }

  static void relations(Element referringTo, String path, String from, Element into)
   {
    for (Element rel : Xml.kids(referringTo))
     {
      String          h = Xml.textOf(rel, Xml.D, "href");

      if (h != null && Server.pathOf(h).equals(path))
       {
        Element       e = Xml.add(into, Xml.BERE, "relation");

        Xml.add(e, Xml.BERE, "name", Xml.textOf(rel, Xml.BERE, "name"));
        Xml.add(e, Xml.D, "href", from);
       }
     }
   }

  static boolean searchProp(Store s, Server.Req q, Store.Node n, String l, Element into)
   {
    String            text = n.coll() ? "" : new String(n.body(), StandardCharsets.UTF_8);
    int               found = 0;
    Element           e;

    if ("title".equals(l))
     {
      Xml.add(into, Xml.BERE, l, displayName(s, n));
      return true;
     }
    for (String t : q.terms)
     {
      found += Store.words(n.body(), n.type()).contains(t) ? 1 : 0;
     }
    if ("score".equals(l))
     {
      Xml.add(into, Xml.BERE, l, String.valueOf(q.terms.length == 0 ? 0f : (float) found / q.terms.length));
      return true;
     }
    e = Xml.add(into, Xml.BERE, l);
    for (String line : text.split("\r?\n"))
     {
      Element         f = null;
      Matcher         m = Pattern.compile("[\\p{L}\\p{N}]+").matcher(line);
      int             at = 0;

      while (m.find() && e.getChildNodes().getLength() < 3)
       {
        if (Arrays.asList(q.terms).contains(m.group().toLowerCase(Locale.ROOT)))
         {
          f = f == null ? Xml.add(e, Xml.BERE, "fragment") : f;
          f.appendChild(f.getOwnerDocument().createTextNode(line.substring(at, m.start())));
          Xml.add(f, Xml.BERE, "term", m.group());
          at = m.end();
         }
       }
      if (f != null)
       {
        f.appendChild(f.getOwnerDocument().createTextNode(line.substring(at)));
       }
     }
    return true;
   }
 }
