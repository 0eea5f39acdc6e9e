/*
 * Carries out DeltaV CHECKOUT, CHECKIN, UNCHECKOUT, LABEL and MERGE on the Store and reports each
 * failure as Server.Fail with a status and a precondition name. Checkout marks a
 * version-controlled resource out into an activity, taken from the request's activity-set or a
 * default. Checkin snapshots the resource as a new version whose predecessors are the checked-in
 * version plus the versions held in the resource's merge and auto sets. Merge sorts each
 * target/source pair by ancestry into ignore, update or conflict. A conflict checks the target out
 * and records the source in one of those sets for the next checkin.
 */
package be.re.stub.webdav;

/*
 * Part of the stand-in for the WebDAV server that the be.re.webdav commands drive (not the product): DeltaV
 * methods (CHECKOUT, CHECKIN, UNCHECKOUT, LABEL, MERGE) and the merge outcome used by the
 * merge-preview report.
 */

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class Versions
 {
  static Store.Res vcr(Store.Node n)
   {
    if (n.r == null || n.r.hist == null)
     {
      throw new Server.Fail(n.r == null ? 403 : 409, "must-be-version-controlled-resource");
     }
    return n.r;
   }

  static void checkout(Store s, Server.Req q, Store.Node n)
   {
    Store.Res         r = vcr(n);
    String            act = n.coAct != null ? n.coAct : "/act/main";
    Element           set = q.doc == null ? null : Xml.kid(q.doc.getDocumentElement(), Xml.D, "activity-set");

    q.op = "checkout";
    if (r.out)
     {
      throw new Server.Fail(409, "must-be-checked-in");
     }
    if (set != null && Xml.kid(set, Xml.D, "href") != null)
     {
      act = Server.pathOf(Xml.textOf(set, Xml.D, "href"));
     }
    if (s.tree.get(act) == null || !"activity".equals(s.tree.get(act).kind))
     {
      throw new Server.Fail(409, "activity-must-exist");
     }
    s.checkLocks(q, r.path, false);
    checkout(s, r, n.v, act);
    q.header("Cache-Control", "no-cache");
   }

  static void checkout(Store s, Store.Res r, Store.Ver base, String act)
   {
    Store.Ver         home = r.in;

    if (base != null && base != r.in)
     {
      restore(r, base);
     }
    r.back = base != null && !act.equals(home.act) ? home : null;
    r.out = true;
    r.outAct = act;
   }

  static void checkin(Store s, Server.Req q, Store.Node n)
   {
    Store.Res         r = vcr(n);
    boolean           keep = q.doc != null && Xml.kid(q.doc.getDocumentElement(), Xml.D, "keep-checked-out") !=
                             null;

    q.op = "checkin";
    if (!r.out)
     {
      throw new Server.Fail(409, "must-be-checked-out");
     }
    s.checkLocks(q, r.path, false);
    q.info = checkin(s, r, keep).path();
    q.status = 201;
    q.header("Location", q.base + q.info);
   }

  static Store.Ver checkin(Store s, Store.Res r, boolean keep)
   {
    Store.Ver         v = s.snapshot(r, r.outAct);
    Store.Ver         back = r.back;

    r.dead.remove("{DAV:}comment");
    v.preds.add(r.in);
    for (Store.Ver p : r.merge)
     {
      v.preds.add(p);
     }
    for (Store.Ver p : r.auto)
     {
      v.preds.add(p);
     }
    for (Store.Ver p : v.preds)
     {
      p.succs.add(v);
     }
    r.in = v;
    r.merge.clear();
    r.auto.clear();
    r.out = keep;
    r.back = null;
    if (back != null && !keep)
     {
      restore(r, back);
     }
    return v;
   }

  /**
   * Shows version v's content in r. A check-out through a view into another activity goes back to r's own
   * version at check-in or uncheckout, so the plain path keeps its own line.
   */
  static void restore(Store.Res r, Store.Ver v)
   {
    r.in = v;
    r.body = v.body;
    r.type = v.type;
    r.words = Store.words(r.body, r.type);
   }

  static void uncheckout(Store s, Server.Req q, Store.Node n)
   {
    Store.Res         r = vcr(n);

    q.op = "uncheckout";
    if (!r.out)
     {
      throw new Server.Fail(409, "must-be-checked-out");
     }
    s.checkLocks(q, r.path, false);
    restore(r, r.back != null ? r.back : r.in);
    r.dead = new LinkedHashMap<>(r.in.dead);
    r.back = null;
    r.out = false;
    r.merge.clear();
    r.auto.clear();
   }

  /**
   * The version a label or merge applies to: the version itself, the one carrying the Label header's label, the
   * one a view selects, or the checked-in (checked-out from) version.
   */
  static Store.Ver target(Store s, Store.Node n, String selection)
   {
    if (n.r == null)
     {
      return n.v;
     }
    if (n.r.hist == null)
     {
      return null;
     }
    return selection != null ? s.labelled(n.r.hist, selection) : n.v != null ? n.v : n.r.in;
   }

  static void label(Store s, Server.Req q, Store.Node n)
   {
    Element           root = q.doc == null ? null : q.doc.getDocumentElement();
    Element           op = root == null || Xml.kids(root).isEmpty() ? null : Xml.kids(root).get(0);
    String            name = op == null ? null : Xml.textOf(op, Xml.D, "label-name");
    String            depth = q.depth("0");
    List<Store.Node>  targets = new ArrayList<>();
    Document          d = Xml.doc();
    Element           ms = Store.multistatus(d);
    int               code = 200;

    if (name == null || name.length() == 0)
     {
      throw new Server.Fail(400, null);
     }
    q.op = "remove".equals(op.getLocalName()) ? "remove-label" : "add-label";
    q.info = name;
    targets.add(n);
    for (int i = 0; !"0".equals(depth) && i < targets.size(); i++)
     {
      targets.addAll(s.members(targets.get(i)));
      if ("1".equals(depth) && i == 0)
       {
        break;
       }
     }
    for (Store.Node t : targets)
     {
      Store.Ver       v = target(s, t, q.header("Label"));
      Store.Ver       other = v == null ? null : s.labelled(v.h, name);

      if (v == null && t != n)
       {
        continue;
       }
      code = v == null ? 409 : "add".equals(op.getLocalName()) && other != null ? 409 :
       "remove".equals(op.getLocalName()) && !v.labels.contains(name) ? 409 : 200;
      if (code == 200)
       {
        if (other != null)
         {
          other.labels.remove(name);
         }
        if (!"remove".equals(op.getLocalName()))
         {
          v.labels.add(name);
         }
       }
      response(ms, t.href, code);
     }
    if ("0".equals(depth))
     {
      if (code != 200)
       {
        throw new Server.Fail(code, "add".equals(op.getLocalName()) ? "must-be-new-label" : "label-must-exist");
       }
      return;
     }
    q.xml(207, d);
   }

  /**
   * The pairs (target resource, source version) a merge names: with a label and the target as source, every
   * version-controlled resource under the target (Depth) with a version carrying the label, otherwise the target
   * with each source's version (the one carrying the label when there is one).
   */
  static List<Object[]> pairs(Store s, Store.Node n, String label, List<String> sources, String depth)
   {
    List<Object[]>    result = new ArrayList<>();

    for (String h : sources.isEmpty() && label != null ? Arrays.asList(n.href) : sources)
     {
      Store.Node      src = s.resolve(Server.pathOf(h));
      Store.Ver       v = src == null ? null : target(s, src, label);

      if (label != null && src != null && src.r != null && src.r == n.r)
       {
        for (Store.Node t : "0".equals(depth) ? Arrays.asList(n) : walk(s, n))
         {
          v = t.r != null && t.r.hist != null ? s.labelled(t.r.hist, label) : null;
          if (v != null)
           {
            result.add(new Object[] {t, v});
           }
         }
        continue;
       }

      if (v == null)
       {
        throw new Server.Fail(409, "source-must-be-version");
       }
      result.add(new Object[] {n, v});
     }
    return result;
   }

  static List<Store.Node> walk(Store s, Store.Node n)
   {
    List<Store.Node>  result = new ArrayList<>();

    result.add(n);
    for (int i = 0; i < result.size(); i++)
     {
      result.addAll(s.members(result.get(i)));
     }
    return result;
   }

  static void response(Element ms, String href, int code)
   {
    Element           e = Xml.add(ms, Xml.D, "response");

    Xml.add(e, Xml.D, "href", href);
    Store.status(e, code);
   }

  static Store.Ver common(Store.Ver a, Store.Ver b)
   {
    List<Store.Ver>   up = new ArrayList<>();

    up.add(a);
    for (int i = 0; i < up.size(); i++)
     {
      if (up.get(i) == b || Store.ancestor(up.get(i), b))
       {
        return up.get(i);
       }
      up.addAll(up.get(i).preds);
     }
    return null;
   }

  /**
   * "ignore", "update" or "conflict" for merging version v into resource r.
   */
  static String outcome(Store.Res r, Store.Ver v)
   {
    return v == r.in || Store.ancestor(v, r.in) ? "ignore" : !r.out && Store.ancestor(r.in, v) ? "update" :
     "conflict";
   }

  static void merge(Store s, Server.Req q, Store.Node n)
   {
    Element           root = q.doc == null ? null : q.doc.getDocumentElement();
    List<String>      sources = new ArrayList<>();
    boolean           auto = root == null || Xml.kid(root, Xml.D, "no-auto-merge") == null;
    boolean           checkout = root == null || Xml.kid(root, Xml.D, "no-checkout") == null;
    Document          d = Xml.doc();
    Element           ms = Store.multistatus(d);

    q.op = "merge";
    q.info = q.header("Label");
    vcr(n);
    for (Element h : Xml.kids(Xml.kid(root, Xml.D, "source")))
     {
      sources.add(Xml.text(h));
     }
    if (sources.isEmpty() && q.info == null)
     {
      throw new Server.Fail(400, null);
     }
    for (Object[] p : pairs(s, n, q.info, sources, q.depth("infinity")))
     {
      Store.Node      t = (Store.Node) p[0];
      Store.Res       r = t.r;
      Store.Ver       v = (Store.Ver) p[1];
      String          o = outcome(r, v);
      int             code = 200;

      if ("ignore".equals(o))
       {
        continue;
       }
      if ("update".equals(o))
       {
        restore(r, v);
       }
      else if (!r.out && !checkout)
       {
        code = 409;
       }
      else
       {
        Store.Ver     c = common(r.in, v);

        if (!r.out)
         {
          checkout(s, r, null, r.in.act);
         }
        if (auto && c != null && (Arrays.equals(r.body, c.body) || Arrays.equals(v.body, c.body)))
         {
          if (Arrays.equals(r.body, c.body))
           {
            r.body = v.body;
            r.words = Store.words(r.body, r.type);
           }
          r.auto.add(v);
         }
        else
         {
          r.merge.add(v);
         }
        r.modified = s.now();
       }
      response(ms, t.href, code);
     }
    q.xml(207, d);
   }
 }
