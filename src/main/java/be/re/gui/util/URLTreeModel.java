/*
 * URLTreeModel builds a Swing tree model of the resources under a URL. Each node is a
 * DefaultMutableTreeNode with a URLNode user object. setUrl, first expansion of a node, the
 * refresh methods and selectUrl all queue work on one daemon thread. On that thread, fetch lists
 * containers through URLManager into a map from node to sorted children. apply then installs those
 * children on the event thread, restoring expansion and selection. Child lists are changed and
 * searched only under the model's monitor, because the loader thread and the event thread both use
 * them. Renaming a node moves the resource on the loader thread and then refreshes its container.
 */
package be.re.gui.util;

import be.re.gui.busy.BusyEnabled;
import be.re.gui.busy.BusyEvent;
import be.re.gui.busy.BusyListener;
import be.re.gui.reporter.ReportEnabled;
import be.re.gui.reporter.ReportEvent;
import be.re.gui.reporter.ReportListener;
import be.re.net.URLManager;
import be.re.net.URLManagerDAV;
import be.re.util.EventMulticaster;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree of the resources under a URL, loaded through URLManager when a node
 * is expanded. Loads run one after the other in a background thread, between a
 * busy and a done event; failures become error reports. The nodes are
 * DefaultMutableTreeNodes holding a URLNode. Renaming a node in the tree moves
 * the resource.
 */
public class URLTreeModel extends DefaultTreeModel implements BusyEnabled, ReportEnabled
 {
  /**
   * When true, containers must match the filter like any other entry. When false, they always
   * pass, so the user can still browse into them.
   */
  private boolean               applyFilterToContainers = true;
  private EventMulticaster      busyListeners = new EventMulticaster();
  private boolean               caseSensitive = true;
  private Component             container;
  private String                filterPattern;
  /**
   * A single thread runs loads, renames and individual refreshes one at a time in submission
   * order. The daemon flag keeps it from holding the JVM open.
   */
  private ExecutorService       loader =
    Executors.newSingleThreadExecutor
     (
      new ThreadFactory()
       {
        public Thread newThread(Runnable r)
         {
          Thread  thread = new Thread(r, "URLTreeModel");

          thread.setDaemon(true);

          return thread;
         }
       }
     );
  private URLManager            manager = new URLManager();
  private PropertyChangeSupport propertyChange = new PropertyChangeSupport(this);
  private EventMulticaster      reportListeners = new EventMulticaster();
  private JTree                 tree;
  /**
   * The root URL as given to setUrl. reset rebuilds the tree from it.
   */
  private String                url;

  public URLTreeModel()
   {
    // The root is a placeholder without a URLNode, so refresh and findUrl skip it.
    // asksAllowsChildren set to true makes leafness follow the container flag given in createNode,
    // not the child count.
    super(new DefaultMutableTreeNode(""), true);
   }

  public void addBusyListener(BusyListener listener)
   {
    busyListeners.add(listener);
   }

  public void addPropertyChangeListener(PropertyChangeListener listener)
   {
    propertyChange.addPropertyChangeListener(listener);
   }

  public void addReportListener(ReportListener listener)
   {
    reportListeners.add(listener);
   }

  /**
   * Runs on the event thread: the children of node become children, keeping
   * the expanded and selected paths that remain.
   */
  private void apply(DefaultMutableTreeNode node, DefaultMutableTreeNode[] children)
   {
    // Expanded descendants and the selection are captured before the children are replaced,
    // because nodeStructureChanged collapses the subtree and drops selections below the node.
    TreePath    path = new TreePath(node.getPath());
    List        expanded = new ArrayList();
    TreePath[]  selected = tree != null ? tree.getSelectionPaths() : null;

    if (tree != null && tree.getExpandedDescendants(path) != null)
     {
      expanded = Collections.list(tree.getExpandedDescendants(path));
     }

    // This uses the same monitor as findChild and findUrl, so the loader thread never walks a
    // half-rebuilt child list.
    synchronized (this)
     {
      node.removeAllChildren();

      for (int i = 0; i < children.length; i++)
       {
        node.add(children[i]);
       }

      ((URLNode) node.getUserObject()).loaded = true;
     }

    nodeStructureChanged(node);

    if (tree == null)
     {
      return;
     }

    // The root is expanded after a load, so its entries show without a click.
    if (node == getRoot())
     {
      tree.expandPath(path);
     }

    // fetch reuses existing child nodes, so the old paths still resolve. isAttached drops paths
    // through nodes that are no longer in the tree, such as resources that disappeared.
    for (int i = 0; i < expanded.size(); i++)
     {
      if (isAttached((TreePath) expanded.get(i)))
       {
        tree.expandPath((TreePath) expanded.get(i));
       }
     }

    for (int i = 0; selected != null && i < selected.length; i++)
     {
      if (isAttached(selected[i]))
       {
        tree.addSelectionPath(selected[i]);
       }
     }
   }

  private static DefaultMutableTreeNode createNode(URL url, boolean container)
   {
    return new DefaultMutableTreeNode(new URLNode(url), container);
   }

  /**
   * Reads the children of node and, when deep, of its loaded children, into
   * result.
   */
  private void fetch(DefaultMutableTreeNode node, boolean deep, Map result) throws IOException
   {
    // Each row holds the properties of one contained resource. identifier picks the property that
    // carries its URL.
    URLManager.Property[][]       rows = manager.getContainedProperties(getUrl(node));
    List                          children = new ArrayList();
    Pattern                       regexp = getFilterRegexp();

    for (int i = 0; i < rows.length; i++)
     {
      URLManager.Property         property = identifier(rows[i]);
      DefaultMutableTreeNode      child;

      // Rows without an identifier and entries rejected by the filter are skipped. matches may
      // itself query the server when the name does not match.
      if (property == null || !matches(property.url, regexp))
       {
        continue;
       }

      // An existing node is reused, which keeps its loaded flag and subtree. A deep refresh can
      // then descend into it, and apply can restore the paths through it.
      child = findChild(node, property.url);

      if (child == null)
       {
        // For WebDAV, the listed href ends in "/" for a collection, so no extra request is needed.
        // Other protocols ask manager.isContainer for each new child.
        child =
          createNode(property.url, property instanceof URLManagerDAV.Property ?
            ((String) property.value).endsWith("/") : manager.isContainer(property.url));
       }

      ((URLNode) child.getUserObject()).parameters =
        property instanceof URLManagerDAV.Property ?
          (Properties) ((URLManagerDAV.Property) property).getParameters().clone() :
          new Properties();
      children.add(child);

      // Only children that were already loaded are descended into, so a refresh never opens
      // branches the user has not expanded. Their entries enter result before this node's, because
      // this node is put only after the loop.
      if (deep && ((URLNode) child.getUserObject()).loaded)
       {
        fetch(child, deep, result);
       }
     }

    // Containers come before other entries, then entries follow in the order of their shown names.
    // A folder "b" therefore precedes a file "a.txt", and with case sensitivity "B" precedes "a".
    Collections.sort
     (
      children,
      new Comparator()
       {
        public int compare(Object o1, Object o2)
         {
          DefaultMutableTreeNode  n1 = (DefaultMutableTreeNode) o1;
          DefaultMutableTreeNode  n2 = (DefaultMutableTreeNode) o2;

          return
            n1.getAllowsChildren() != n2.getAllowsChildren() ?
              (n1.getAllowsChildren() ? -1 : 1) :
              caseSensitive ? n1.toString().compareTo(n2.toString()) :
                n1.toString().compareToIgnoreCase(n2.toString());
         }
       }
     );
    result.put(node, children.toArray(new DefaultMutableTreeNode[children.size()]));
   }

  /**
   * Synchronized against apply, which changes the same child lists on the event thread.
   */
  private synchronized DefaultMutableTreeNode findChild(DefaultMutableTreeNode node, URL url)
   {
    for (int i = 0; i < node.getChildCount(); i++)
     {
      if (manager.equal(getUrl(node.getChildAt(i)), url))
       {
        return (DefaultMutableTreeNode) node.getChildAt(i);
       }
     }

    return null;
   }

  /**
   * The loaded node for url, or null.
   */
  public synchronized TreeNode findUrl(URL url)
   {
    // The search runs breadth first over the nodes currently in the tree, so a node whose parent
    // was never loaded is not found. The placeholder root is passed over because it holds no
    // URLNode.
    Enumeration e = ((DefaultMutableTreeNode) getRoot()).breadthFirstEnumeration();

    while (e.hasMoreElements())
     {
      DefaultMutableTreeNode  node = (DefaultMutableTreeNode) e.nextElement();

      if (node.getUserObject() instanceof URLNode && manager.equal(getUrl(node), url))
       {
        return node;
       }
     }

    return null;
   }

  private void fireBusy(int id)
   {
    busyListeners.dispatch(new BusyEvent(this, id));
   }

  public boolean getCaseSensitive()
   {
    return caseSensitive;
   }

  public String getFilterPattern()
   {
    return filterPattern;
   }

  /**
   * The filter pattern as a regular expression with the current case
   * sensitivity, or null when there is no filter.
   */
  public Pattern getFilterRegexp()
   {
    // The pattern is compiled anew on each call, so new filter or case settings reach the next
    // fetch. An empty pattern counts as no filter. UNICODE_CASE widens case-insensitive matching
    // beyond ASCII letters.
    return
      filterPattern == null || filterPattern.equals("") ? null :
        Pattern.compile(be.re.util.Util.patternToRegexp(filterPattern),
          caseSensitive ? 0 : (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
   }

  /**
   * The URLs of the selected nodes.
   */
  public String[] getSelection()
   {
    TreePath[]  paths = tree != null ? tree.getSelectionPaths() : null;
    List        result = new ArrayList();

    // Paths ending in a node without a URLNode, such as the placeholder root, contribute nothing.
    for (int i = 0; paths != null && i < paths.length; i++)
     {
      URL       u = getUrl((TreeNode) paths[i].getLastPathComponent());

      if (u != null)
       {
        result.add(u.toString());
       }
     }

    return (String[]) result.toArray(new String[result.size()]);
   }

  public String getUrl()
   {
    return url;
   }

  public URL getUrl(TreeNode node)
   {
    Object      o = ((DefaultMutableTreeNode) node).getUserObject();

    return o instanceof URLNode ? ((URLNode) o).url : null;
   }

  /**
   * Returns null when no property in the row is flagged as the identifier.
   */
  private static URLManager.Property identifier(URLManager.Property[] row)
   {
    for (int i = 0; i < row.length; i++)
     {
      if (row[i].identifier)
       {
        return row[i];
       }
     }

    return null;
   }

  /**
   * A node removed from the tree answers its own detached root, not this model's root.
   */
  private boolean isAttached(TreePath path)
   {
    return ((DefaultMutableTreeNode) path.getLastPathComponent()).getRoot() == getRoot();
   }

  /**
   * Loads the children of the nodes in the background and then runs doAfter on
   * the event thread.
   */
  private void load(final DefaultMutableTreeNode[] nodes, final boolean deep,
    final Runnable doAfter)
   {
    loader.execute
     (
      new Runnable()
       {
        public void run()
         {
          // Insertion order is kept so apply installs results in the order fetch produced them.
          final Map result = new LinkedHashMap();

          fireBusy(BusyEvent.BUSY);

          try
           {
            for (int i = 0; i < nodes.length; i++)
             {
              fetch(nodes[i], deep, result);
             }
           }
          catch (Throwable e)
           {
            // Throwable also covers errors. A failure stops the loop, but results fetched before
            // it stay in the map and are still applied.
            report(e);
           }
          finally
           {
            // Queued in finally, so apply and doAfter run even after a failure. DONE is fired
            // right after queueing, so listeners can see DONE before the tree shows the new
            // children.
            SwingUtilities.invokeLater
             (
              new Runnable()
               {
                public void run()
                 {
                  // The loader has finished writing the map before invokeLater, so the event
                  // thread reads a complete map.
                  for (Object node : result.keySet())
                   {
                    apply((DefaultMutableTreeNode) node,
                      (DefaultMutableTreeNode[]) result.get(node));
                   }

                  if (doAfter != null)
                   {
                    doAfter.run();
                   }
                 }
               }
             );
            fireBusy(BusyEvent.DONE);
           }
         }
       }
     );
   }

  /**
   * Whether url passes the filter. Containers always do unless the filter
   * applies to them. The name is tried first, so a match asks the server
   * nothing. A WebDAV URL from a listing ends in "/" when it is a collection.
   */
  public boolean matches(URL url, Pattern regexp) throws IOException
   {
    // The name is tested first and usually decides without a request. A name that fails the filter
    // still passes as a container when containers are exempt. WebDAV judges that by the trailing
    // "/", while other protocols ask manager.isContainer, which may contact the server.
    return
      regexp == null || regexp.matcher(URLNode.name(url)).matches() ||
        (!applyFilterToContainers &&
          (manager.getProtocolHandler(url) instanceof URLManagerDAV ?
            url.toString().endsWith("/") : manager.isContainer(url)));
   }

  /**
   * Reloads every loaded node.
   */
  public void refresh()
   {
    // A deep load of the root reloads the root and every loaded descendant.
    refresh(new DefaultMutableTreeNode[]{(DefaultMutableTreeNode) getRoot()}, null);
   }

  private void refresh(DefaultMutableTreeNode[] nodes, Runnable doAfter)
   {
    List        loaded = new ArrayList();

    for (int i = 0; i < nodes.length; i++)
     {
      // Null entries for URLs not found, and the placeholder root, are dropped. If none remain,
      // the load still runs with no nodes, firing busy and done and then doAfter.
      if (nodes[i] != null && nodes[i].getUserObject() instanceof URLNode)
       {
        loaded.add(nodes[i]);
       }
     }

    load((DefaultMutableTreeNode[]) loaded.toArray(new DefaultMutableTreeNode[loaded.size()]),
      true, doAfter);
   }

  public void refresh(URL url)
   {
    refresh(url, null);
   }

  /**
   * Reloads the subtree of url, or of its parent when url is no container.
   * doAfter runs on the event thread when the load is done.
   */
  public void refresh(URL url, Runnable doAfter)
   {
    refresh(new DefaultMutableTreeNode[]{refreshNode(url)}, doAfter);
   }

  public void refresh(URL[] urls)
   {
    DefaultMutableTreeNode[]  nodes = new DefaultMutableTreeNode[urls.length];

    for (int i = 0; i < urls.length; i++)
     {
      nodes[i] = refreshNode(urls[i]);
     }

    refresh(nodes, null);
   }

  /**
   * Reloads only the node of url, not its siblings or children.
   */
  public void refreshIndividually(final URL url)
   {
    final DefaultMutableTreeNode  node = (DefaultMutableTreeNode) findUrl(url);

    // The node must be in the tree and have a parent, because its properties are read from the
    // parent's listing.
    if (node == null || node.getParent() == null)
     {
      return;
     }

    loader.execute
     (
      new Runnable()
       {
        public void run()
         {
          try
           {
            // The whole parent container is listed, but only this node's parameters are replaced.
            // No children or siblings change.
            URLManager.Property[][] rows =
              manager.getContainedProperties(getUrl(node.getParent()));

            for (int i = 0; i < rows.length; i++)
             {
              URLManager.Property   property = identifier(rows[i]);

              if (property != null && manager.equal(property.url, url))
               {
                ((URLNode) node.getUserObject()).parameters =
                  property instanceof URLManagerDAV.Property ?
                    (Properties) ((URLManagerDAV.Property) property).getParameters().clone() :
                    new Properties();
                // nodeChanged runs on the event thread so the tree repaints the node there.
                SwingUtilities.invokeLater
                 (
                  new Runnable()
                   {
                    public void run()
                     {
                      nodeChanged(node);
                     }
                   }
                 );
               }
             }
           }
          catch (Throwable e)
           {
            report(e);
           }
         }
       }
     );
   }

  private DefaultMutableTreeNode refreshNode(URL url)
   {
    DefaultMutableTreeNode  node = (DefaultMutableTreeNode) findUrl(url);

    if (node == null && URLManager.getParent(url) != null)
     {
      node = (DefaultMutableTreeNode) findUrl(URLManager.getParent(url));
     }

    return node != null && !node.getAllowsChildren() ? (DefaultMutableTreeNode) node.getParent() :
      node;
   }

  public void removeBusyListener(BusyListener listener)
   {
    busyListeners.remove(listener);
   }

  public void removePropertyChangeListener(PropertyChangeListener listener)
   {
    propertyChange.removePropertyChangeListener(listener);
   }

  public void removeReportListener(ReportListener listener)
   {
    reportListeners.remove(listener);
   }

  /**
   * Forgets the loaded nodes and shows the root again.
   */
  public void reset()
   {
    // Does nothing until setUrl has succeeded.
    if (url != null)
     {
      setRoot(url);
     }
   }

  /**
   * Selects the node of url, loading the containers on the way to it.
   */
  public void selectUrl(final URL url)
   {
    DefaultMutableTreeNode  node = (DefaultMutableTreeNode) findUrl(url);
    DefaultMutableTreeNode  ancestor;

    if (node != null)
     {
      if (tree != null)
       {
        tree.setSelectionPath(new TreePath(node.getPath()));
        tree.scrollPathToVisible(new TreePath(node.getPath()));
       }

      return;
     }

    ancestor = null;

    // The walk goes up the URL's parents to the nearest one that has a node in the tree.
    for (URL u = URLManager.getParent(url); u != null && ancestor == null;
      u = URLManager.getParent(u))
     {
      ancestor = (DefaultMutableTreeNode) findUrl(u);
     }

    if (ancestor != null && !((URLNode) ancestor.getUserObject()).loaded)
     {
      load
       (
        new DefaultMutableTreeNode[]{ancestor},
        false,
        new Runnable()
         {
          public void run()
           {
            selectUrl(url);
           }
         }
       );
     }
   }

  public void setApplyFilterToContainers(boolean value)
   {
    applyFilterToContainers = value;
   }

  /**
   * The new value applies from the next refresh.
   */
  public void setCaseSensitive(boolean value)
   {
    boolean     old = caseSensitive;

    caseSensitive = value;
    // PropertyChangeSupport fires nothing when the old and new values are equal.
    propertyChange.firePropertyChange("caseSensitive", old, value);
   }

  public void setContainer(Component container)
   {
    this.container = container;
   }

  /**
   * The new value applies from the next refresh.
   */
  public void setFilterPattern(String pattern)
   {
    String      old = filterPattern;

    filterPattern = pattern;
    propertyChange.firePropertyChange("filterPattern", old, pattern);
   }

  private void report(Throwable e)
   {
    // The message falls back to toString when the throwable has none. The reported source is the
    // container component when one is set.
    reportListeners.dispatch(new ReportEvent(container != null ? container : this,
      e.getMessage() != null ? e.getMessage() : e.toString(), true));
   }

  private void setRoot(String url)
   {
    try
     {
      DefaultMutableTreeNode  root = createNode(new URL(url), true);

      ((URLNode) root.getUserObject()).name = url;
      setRoot(root);
      // The new root is already in the tree, so findUrl finds it and selects it before any load
      // runs.
      selectUrl(new URL(url));
      load(new DefaultMutableTreeNode[]{root}, false, null);
     }
    catch (IOException e)
     {
      // MalformedURLException is an IOException, so a malformed root URL also ends up wrapped
      // here.
      throw new RuntimeException(e);
     }
   }

  /**
   * Loads the children of an unloaded node when it is expanded.
   */
  public void setTree(JTree tree)
   {
    this.tree = tree;
    tree.setModel(this);
    tree.addTreeWillExpandListener
     (
      new TreeWillExpandListener()
       {
        public void treeWillCollapse(TreeExpansionEvent e)
         {
         }

        public void treeWillExpand(TreeExpansionEvent e)
         {
          DefaultMutableTreeNode  node =
            (DefaultMutableTreeNode) e.getPath().getLastPathComponent();

          // Only the first expansion triggers a load. Later expansions show the existing children
          // until a refresh.
          if (node.getUserObject() instanceof URLNode &&
            !((URLNode) node.getUserObject()).loaded)
           {
            load(new DefaultMutableTreeNode[]{node}, false, null);
           }
         }
       }
     );
   }

  public void setUrl(String url) throws IOException
   {
    String      old = this.url;

    // The existence check comes before any change, so a missing URL leaves url and the tree as
    // they were.
    if (!manager.exists(new URL(url)))
     {
      throw new FileNotFoundException(url);
     }

    this.url = url;
    setRoot(url);
    propertyChange.firePropertyChange("url", old, url);
   }

  /**
   * A name edited in the tree moves the resource within its container.
   */
  public void valueForPathChanged(TreePath path, Object newValue)
   {
    final DefaultMutableTreeNode  node = (DefaultMutableTreeNode) path.getLastPathComponent();
    final URL                     from = getUrl(node);
    final String                  name = newValue.toString().trim();

    // Nodes without a URL, the root, blank names and unchanged names are ignored. The node's shown
    // text is not changed here; the new name appears after the refresh.
    if (from == null || node.getParent() == null || name.equals("") ||
      name.equals(node.toString()))
     {
      return;
     }

    loader.execute
     (
      new Runnable()
       {
        public void run()
         {
          try
           {
            URL to =
              new URL(URLManager.getParent(from),
                be.re.net.Util.escapeUriPathSegment(name) +
                  (from.toString().endsWith("/") ? "/" : ""));

            manager.move(from, to);
            // This runs on the loader thread, so the refresh's load is queued behind this task.
            // Because the new URL is not yet in the tree, refreshNode picks the parent's node.
            refresh(to);
           }
          catch (Throwable e)
           {
            report(e);
           }
         }
       }
     );
   }

  /**
   * The user object of a tree node: a URL with its parameters, shown by its
   * unescaped last path segment.
   */
  public static class URLNode
   {
    /**
     * Set by apply once the node's children are installed. Expansion and deep refresh test it.
     */
    private boolean     loaded;
    /**
     * The text the tree shows. The root replaces it with its full URL.
     */
    private String      name;
    /**
     * Replaced on each fetch. A WebDAV listing stores a copy of its parameters here; other
     * protocols store an empty set.
     */
    private Properties  parameters = new Properties();
    private URL         url;

    private URLNode(URL url)
     {
      this.url = url;
      this.name = name(url);
     }

    public Properties getParameters()
     {
      return parameters;
     }

    public URL getUrl()
     {
      return url;
     }

    private static String name(URL url)
     {
      String    path = url.getFile();

      if (url.toString().indexOf("!/") != -1)
       {
        path = url.toString().substring(url.toString().indexOf("!/") + 1);
       }

      if (path.endsWith("/"))
       {
        path = path.substring(0, path.length() - 1);
       }

      return be.re.net.Util.unescapeUriSpecials(path.substring(path.lastIndexOf('/') + 1));
     }

    public String toString()
     {
      return name;
     }
   }
 }
