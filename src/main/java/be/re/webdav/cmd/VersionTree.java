/*
 * Fetches a WebDAV resource's version history with a REPORT request and draws it as a JGo diagram,
 * with one transparent subgraph per activity, a node per version, successor links and coloured
 * merge links from the versions being merged into each checkout node. main checks the URL, builds
 * the View and calls loadDocument, which runs createStructure and then linkNodes; these share the
 * nodes and checkOutNodes maps, both keyed by entry URL, so the structure must exist before any
 * link is made. layout arranges each subgraph on its own and then the whole document. A link the
 * user draws between two version nodes reaches merge through the document listener; merge runs the
 * server merge on a background thread and refresh then reloads and lays out the tree.
 * VersionSelection connects the view to the application's Selection service, which supplies
 * actions, accelerators and a properties toggle.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.EnableOrDisable;
import be.re.app.uivi.Selection;
import be.re.app.uivi.Service;
import be.re.gui.util.Frame;
import be.re.util.Array;
import be.re.webdav.Client;

import com.nwoods.jgo.JGoArea;
import com.nwoods.jgo.JGoBasicNode;
import com.nwoods.jgo.JGoBrush;
import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoDocumentEvent;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoNode;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPen;
import com.nwoods.jgo.JGoRectangle;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.JGoSubGraph;
import com.nwoods.jgo.JGoText;
import com.nwoods.jgo.JGoTextNode;
import com.nwoods.jgo.JGoView;
import com.nwoods.jgo.JGoViewEvent;
import com.nwoods.jgo.JGoViewListener;
import com.nwoods.jgo.layout.JGoLayeredDigraphAutoLayout;
import com.nwoods.jgo.layout.JGoNetwork;
import com.nwoods.jgo.layout.JGoNetworkLink;
import com.nwoods.jgo.layout.JGoNetworkNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Holds only static helpers and nested types. Diagram state moves between them as arguments, the
 * JGoDocument and each node's UserObject, never as static fields.
 */
public class VersionTree
  {
    /**
     * Returns a group node that keeps the properties text pinned to the version node whenever its
     * children are laid out. createStructure adds both objects to the group afterwards, so the
     * layout code reaches them through the captured references rather than through child lookup.
     */
    private static JGoNode createContainer(final JGoBasicNode node,
                                           final JGoTextNode text)
      {
        JGoNode result = new JGoNode()
          {
            public void layoutChildren(JGoObject childChanged)
              {                
                if (!isInitializing() && node.getDrawable() != null) // Don't layout if there isn't anything to layout!!
                  {
                    // For example, a drawable at (10, 20) measuring 30 by 30 puts the text's top
                    // left at (43, 50), three pixels right of the right edge and level with the
                    // bottom edge.
                    Rectangle r = node.getDrawable().getBoundingRect();
                    text.setTopLeft(r.x + r.width + 3, r.y + r.height); // Position at the lower right of the node
                  }
              }
          };
        result.setResizable(false);
        return result;
      }

    /**
     * Draws a link from each version in the entry's auto-merge set (green) and merge set (red) to
     * the entry's checkout node. The caller invokes this only when hasCheckOutSet is true, so
     * checkOutNodes holds entry.url. Every merge-set URL must also have a node, because linkNodes
     * dereferences both ends. The destination flag is false because checkout nodes always sit
     * directly in a subgraph and are never wrapped in a container.
     */
    private static void createMergeLinks(JGoDocument document,
                                         Map versions,
                                         Util.VersionEntry entry,
                                         Map nodes,
                                         Map checkOutNodes,
                                         boolean withProperties)
      {
        JGoLink link;

        for (int i = 0; i < entry.autoMergeSet.length; i++)
          {
            link = VersionTree.linkNodes(document,
                                         (JGoBasicNode)nodes.get(entry.autoMergeSet[i]),
                                         (JGoBasicNode)checkOutNodes.get(entry.url),
                                         withProperties,
                                         false);
            // Brush and pen are both recoloured so that the whole link takes the merge colour, not
            // only its line.
            link.setBrush(JGoBrush.make(JGoBrush.SOLID,
                                        Color.GREEN));
            link.setPen(JGoPen.makeStockPen(Color.GREEN));
          }

        for (int i = 0; i < entry.mergeSet.length; i++)
          {
            link = VersionTree.linkNodes(document,
                                         (JGoBasicNode)nodes.get(entry.mergeSet[i]),
                                         (JGoBasicNode)checkOutNodes.get(entry.url),
                                         withProperties,
                                         false);
            link.setBrush(JGoBrush.make(JGoBrush.SOLID,
                                        Color.RED));
            link.setPen(JGoPen.makeStockPen(Color.RED));
          }
      }

    /**
     * Builds the node for one version or checkout. The name becomes the label and the tooltip
     * usually holds the URL. On every layout the label is placed to the right of the drawable, and
     * the port is re-anchored on the drawable so that links follow the drawable and not the label.
     */
    @SuppressWarnings("serial")
    private static JGoBasicNode createNode(String name,
                                           String toolTip)
      {
        // The translucent background (alpha 150) is shared by the custom label painting and the
        // label's own background colour, so both match.
        final Color background = new Color(208, 216, 232, 150);

        JGoBasicNode result = new JGoBasicNode(name)
          {
            public void layoutChildren(JGoObject childChanged)
              {
                if (!isInitializing() && getDrawable() != null) // Don't layout if there isn't anything to layout!!
                  {
                    Rectangle r = getDrawable().getBoundingRect();
                    // Worked example: a drawable at y = 100 with height 20 and a label 14 high
                    // gives a label top of 100 + 10 - 7 - 15 = 88. The label therefore sits
                    // slightly above the drawable's middle, five pixels past its right edge.
                    getLabel().setTopLeft(r.x + r.width + 5,
                                          r.y + r.height / 2 - getLabel().getHeight() / 2 - 15); // Position right of node
                    getPort().setSpotLocation(0,
                                              getDrawable(),
                                              0);
                  }
              }
          };
        result.setLabel(new JGoText(name)
            {
              public void paint(Graphics2D g,
                                JGoView view)
                {
                  // The text is painted first, then covered by the translucent box, which is one
                  // pixel larger on the top and left and three pixels wider and taller. The text
                  // is then painted again so it shows over the fill, and the box is outlined last.
                  super.paint(g, view);
                  
                  g.setColor(background);
                  g.fillRect((int)getBoundingRect().getX() - 1,
                             (int)getBoundingRect().getY() - 1,
                             (int)getBoundingRect().getWidth() + 3,
                             (int)getBoundingRect().getHeight() + 3);

                  super.paint(g, view);

                  g.setColor(new Color(95, 144, 243));
                  g.drawRect((int)getBoundingRect().getX() - 1,
                             (int)getBoundingRect().getY() - 1,
                             (int)getBoundingRect().getWidth() + 3,
                             (int)getBoundingRect().getHeight() + 3);
                } // Make label always visible
            });
        // The label is made opaque with the same translucent colour, so its own background matches
        // the box drawn in paint.
        result.getLabel().setTransparent(false);
        result.getLabel().setBkColor(background);
        VersionTree.setFont(result.getLabel());
        result.setLabelSpot(4);
        result.setResizable(false);
        result.setToolTipText(toolTip);
        result.setBrush(JGoBrush.make(JGoBrush.SOLID,
                                      new Color(231, 181, 208, 150)));

        return result;
      }

    /**
     * Takes one pass over the version map and creates a node for every entry, grouping the nodes
     * into subgraphs by activity name. Entries with no activity share the subgraph keyed by the
     * empty string. It records each version node in nodes and each checkout node in checkOutNodes,
     * both under entry.url, which linkNodes needs later. Each node's UserObject carries the URL
     * and activity used by the selection, by merges and by layout.
     */
    private static void createStructure(URL url,
                                        JGoDocument document,
                                        Map versions,
                                        Map nodes,
                                        Map checkOutNodes,
                                        boolean withProperties)
      throws Exception
      {
        Map subGraphs = new HashMap();
        Iterator i = versions.keySet().iterator();
        Util.VersionEntry entry;
        JGoSubGraph subGraph;
        JGoBasicNode checkOutNode;
        JGoBasicNode node;
        JGoTextNode textNode;
        JGoNode area;
        String version;

        while (i.hasNext())
          {
            version = (String)i.next();
            entry = (Util.VersionEntry)versions.get(version);
            // Subgraphs are created lazily, on the first entry of each activity, and also added to
            // the document at that point.
            subGraph = (JGoSubGraph)subGraphs.get(VersionTree.getActivityName(entry));

            if (subGraph == null)
              {
                subGraph = new JGoSubGraph();
                subGraph.setBackgroundColor(null);
                subGraph.setOpacity(0.0);
                subGraphs.put(VersionTree.getActivityName(entry), subGraph);
                document.addObjectAtHead(subGraph);
              }
            
            // When the page URL has user info, it is copied into the version URL. The tooltip and
            // the UserObject URL, which later reach the selection and merge requests, then carry
            // the same user info as the page.
            if (url.getUserInfo() != null)
              version = be.re.net.Util.setUserInfo(new URL(version),
                                                   url.getUserInfo()).toString();

            node = VersionTree.createNode(entry.name, version);
            nodes.put(entry.url, node);
            node.setUserObject(new UserObject(version, VersionTree.getActivityName(entry)));

            // The entry flagged selectedCheckedIn is drawn red, both its fill and its label.
            if (entry.selectedCheckedIn)
              {
                node.setBrush(JGoBrush.make(JGoBrush.SOLID,
                                            Color.RED));
                node.getLabel().setTextColor(Color.RED);
              }
            
            // With properties on, the version node and its text share a container that also gets
            // the node's user object. The version node then sits two levels below its subgraph,
            // and this is why linkNodes climbs two parents when the properties flag is set.
            if (withProperties)
              {
                textNode = VersionTree.createTextNode(entry);
                area = VersionTree.createContainer(node, textNode);
                area.setUserObject(node.getUserObject());
                area.addObjectAtHead(textNode);
                area.addObjectAtHead(node);
                subGraph.addObjectAtHead(area);                

                // Make properties text unconnectable
                VersionTree.makeUnconnectable(textNode);
              }
            else 
              subGraph.addObjectAtHead(node);

            // The checkout node is labelled with the activity name, then "/", then the localised
            // checked-out label. Only the selectedCheckedOut entry gets the page URL as tooltip, a
            // red fill and a UserObject. Other checkout nodes have no user object, so merge
            // rejects them as link ends and the selection's get skips them.
            if (entry.hasCheckOutSet)
              {
                checkOutNode = VersionTree.createNode(VersionTree.getActivityName(entry) + "/" + Util.getResource("label_checked_out"),
                                                      entry.selectedCheckedOut ? url.toString() : null);
                checkOutNodes.put(entry.url, checkOutNode);
                checkOutNode.setBrush(JGoBrush.make(JGoBrush.SOLID,
                                                    entry.selectedCheckedOut ? Color.RED : Color.BLUE));
                checkOutNode.getLabel().setTextColor(Color.BLUE);

                if (entry.selectedCheckedOut)
                  checkOutNode.setUserObject(new UserObject(url.toString(), VersionTree.getActivityName(entry)));

                subGraph.addObjectAtHead(checkOutNode);
                // The checkout node lies directly in the same subgraph as the version node, which
                // is reached through its container when properties are shown. The link is
                // therefore owned by that subgraph and is laid out with it.
                VersionTree.linkNodes(document,
                                      node,
                                      checkOutNode,
                                      withProperties,
                                      false);
              }
          }
      }

    /**
     * Builds the yellow properties note for a version. It starts with the sorted labels, and a
     * double-click switches it to a long form that adds creator, creation date, last modified,
     * length and comment, with missing values shown empty. The toggle compares the current text
     * with shortText, so any other text counts as expanded and goes back to short.
     */
    private static JGoTextNode createTextNode(final Util.VersionEntry entry)
      {
        final Color background = new Color(250, 251, 169, 200);
        final JGoRectangle rectangle = new JGoRectangle();
        final String shortText = Util.getResource("label_labels") + ": " +
                                 (entry.labels == null ? "" : VersionTree.preprocessLabels(entry.labels));
        final String longText = shortText + "\n" + Util.getResource("label_creator") + ": " +
                                (entry.creator == null ? "" : entry.creator) + "\n" +
                                Util.getResource("label_created") + ": " +
                                (entry.creationDate == null ? "" : entry.creationDate) + "\n" +
                                Util.getResource("label_last_modified") + ": " +
                                (entry.lastModified == null ? "" : entry.lastModified) + "\n" +
                                Util.getResource("label_length") + ": " +
                                (entry.length == null ? "" : entry.length) + "\n" +
                                Util.getResource("label_comment") + ": " +
                                (entry.comment == null ? "" : entry.comment);

        JGoTextNode result = new JGoTextNode(shortText)
          {
            public boolean doMouseDblClick(int modifiers,
                                           Point dc,
                                           Point vc,
                                           JGoView view)
              {
                if (shortText.equals(getText()))
                  {
                    // While expanded, the note becomes fully opaque. Its subgraph is brought to
                    // the front of the document and its container to the front of the subgraph, so
                    // other nodes do not cover the longer text. This assumes the note sits in a
                    // container inside a subgraph, as createStructure builds it.
                    setText(longText);
                    rectangle.setBrush(new JGoBrush(JGoBrush.SOLID, new Color(250, 251, 169, 255)));
                    getDocument().bringObjectToFront(getParent().getParent());
                    getParent().getParent().bringObjectToFront(getParent());
                  }
                else
                  {
                    setText(shortText);
                    rectangle.setBrush(new JGoBrush(JGoBrush.SOLID, background));
                  }

                return super.doMouseDblClick(modifiers, dc, vc, view);
              }
          };
        rectangle.setPen(JGoPen.make(65535, 1, new Color(159, 160, 108)));
        rectangle.setBrush(JGoBrush.make(JGoBrush.SOLID, background));
        result.setBackground(rectangle);
        result.setToolTipText(Util.getResource("msg_version_properties"));

        VersionTree.setFont(result.getLabel());
                
        return result;
      }

    private static String getActivityName(Util.VersionEntry entry)
      {
        if (entry.activitySet.length == 0)
          return "";

        for (int i = 0; i < entry.url.length(); i++) // Return activity name
          if (i == entry.activitySet[0].length() ||
              entry.url.charAt(i) != entry.activitySet[0].charAt(i))
            return (entry.url.charAt(i) != '/' ? "/" : "") + entry.activitySet[0].substring(i);

        return "";
      }

    /**
     * Lays out each top-level subgraph internally first, so every subgraph has its final size, and
     * then arranges the whole document. Links that join subgraphs sit at document level and so
     * take part only in the second pass.
     */
    private static void layout(JGoDocument document)
      {
        for (JGoListPosition p = document.getFirstObjectPos(); p != null; p = document.getNextObjectPos(p))
          if (document.getObjectAtPos(p) instanceof JGoSubGraph)
            VersionTree.layout(document, (JGoSubGraph)document.getObjectAtPos(p)); // Layout subgraphs independently

        JGoLayeredDigraphAutoLayout layout = new JGoLayeredDigraphAutoLayout(document);

        layout.setDirectionOption(3);
        layout.setLayerSpacing(20);
        layout.setColumnSpacing(30);
        layout.performLayout();
      }

    private static void layout(JGoDocument document,
                               JGoSubGraph subGraph)
      {
        // The network's custom nodes commit a basic node's position by moving its drawable to the
        // computed centre, leaving the label to follow through layoutChildren. Containers used
        // when properties are shown fall back to the default positioning.
        VersionTree.VersionLayout layout = new VersionLayout(document,
                                                             new JGoNetwork(subGraph)
          {
            public JGoNetworkNode createNetworkNode()
              {
                return new JGoNetworkNode()
                    {
                      public void commitPosition()
                        {
                          if (getJGoObject() instanceof JGoBasicNode)
                            ((JGoBasicNode)getJGoObject()).getDrawable().setSpotLocation(0,
                                                                                         getCenter());
                          else
                            super.commitPosition();
                        }
                    };
              }
          });

        layout.setDirectionOption(1);
        layout.setLayerSpacing(20);
        layout.setColumnSpacing(30);
        layout.performLayout();
      }

    /**
     * Second pass after createStructure: links every version to each of its successors, then adds
     * the merge links of entries that have a checkout. Both ends of a successor link are version
     * nodes, so both get the withProperties flag, and every successor URL must be a key in nodes.
     */
    private static void linkNodes(JGoDocument document,
                                  Map versions,
                                  Map nodes,
                                  Map checkOutNodes,
                                  boolean withProperties)
      {
        Iterator i = versions.values().iterator();
        Util.VersionEntry entry;

        while (i.hasNext())
          {
            entry = (Util.VersionEntry)i.next();

            for (int j = 0; j < entry.successors.length; j++)
              VersionTree.linkNodes(document,
                                    (JGoBasicNode)nodes.get(entry.url),
                                    (JGoBasicNode)nodes.get(entry.successors[j]),
                                    withProperties,
                                    withProperties);
 
            if (entry.hasCheckOutSet)
              VersionTree.createMergeLinks(document, versions, entry, nodes, checkOutNodes, withProperties);
          }
      }

    /**
     * Links the two nodes' ports with an arrowhead at the destination only, and returns the link
     * so that callers can recolour it. The flags tell how far up the owning subgraph is: one
     * parent for a bare node, two for a node wrapped in a properties container. A link whose ends
     * share a subgraph goes into that subgraph so that subgraph layout includes it. Any other link
     * goes to document level.
     */
    private static JGoLink linkNodes(JGoDocument document,
                                     JGoBasicNode from,
                                     JGoBasicNode to,
                                     boolean fromWithProperties,
                                     boolean toWithProperties)
      {
        JGoLink result = new JGoLink(from.getPort(), to.getPort());
        result.setArrowHeads(false, true);
        result.setArrowWidth(5);
        result.setArrowLength(7);

        JGoArea fromParent = (fromWithProperties ? from.getParent().getParent() : from.getParent());
        JGoArea toParent = (toWithProperties ? to.getParent().getParent() : to.getParent());

        if (!fromParent.equals(toParent))
          document.addObjectAtHead(result);
        else
          fromParent.addObjectAtHead(result);

        return result;
      }

    /**
     * Sends a REPORT (depth "0") whose body is one of two bundled queries, chosen by
     * withProperties. It turns the multi-status reply into a version map, builds nodes and links,
     * and installs the new document in the view. Any failure is reported and yields null. The busy
     * indicator is always ended and the response closed in finally.
     */
    private static JGoDocument loadDocument(final URL url,
                                            final JGoView view,
                                            final boolean withProperties)
      throws Exception
      {
        Client.Response response = null;

        try
          {
            Service.startBusy();
            response = new Client().report(url,
                                           VersionTree.class.getResourceAsStream(withProperties ? "res/version_tree_properties.xml" : "res/version_tree.xml"),
                                           null,
                                           "0"); // No infinite recursion
  
            if (response.getStatusCode() != 207) // 207 = WebDAV multi-status response
              {
                Util.report(url, response);
                return null;
              }
            
            Map checkOutNodes = new HashMap();
            Map nodes = new HashMap();
            JGoDocument result = new JGoDocument();
            Map versions = Util.getVersionTree(url, response.createDocument());
            
            VersionTree.createStructure(url,
                                        result,
                                        versions,
                                        nodes,
                                        checkOutNodes,
                                        withProperties);
            VersionTree.linkNodes(result,
                                  versions,
                                  nodes,
                                  checkOutNodes,
                                  withProperties);
            // The listener is added only after every node and link is built, so the links created
            // here never trigger merge. Only links the user inserts afterwards start a merge.
            result.addDocumentListener(new JGoDocumentListener()
                {
                  public void documentChanged(JGoDocumentEvent e)
                    {
                      VersionTree.merge(e, url, view, withProperties);
                    }
                });
            view.setDocument(result);
            return result;
          }
        catch (Exception e)
          {
            be.re.util.Util.printStackTrace(e);
            Util.report(url, Util.getResource("err_bad_version_tree"), true);
            return null;
          }
        finally
          {
            Service.endBusy();

            if (response != null)
              response.close();
          }
      }

    /**
     * Command entry point. It takes exactly one URL and rejects it when the server reports a
     * resource type that is neither "collection" nor empty, or when the URL is a version itself.
     * Otherwise it loads the tree without properties, wraps the view in a frame tied to a
     * VersionSelection, lays the diagram out and shows the frame on the event thread.
     */
    public static void main(String[] args)
      throws Exception
      {
        Selection selection;
        URL url;      
        View view;
 
        if (args.length != 1)
          {
            Util.report(null, Util.getResource("err_one_url"), true);
            return;
          }

        JGoDocument document = null;
        final Frame frame;

        url = new URL(args[0]);
        
        try
          {
            Service.startBusy();
            String type = new Client().getSimpleLiveProperty(url, "resourcetype");

            if ((type != null && 
                 !"collection".equals(type) &&
                 !"".equals(type)) ||
                be.re.webdav.Util.isVersion(url))
              {
                Util.report(url, Util.getResource("err_no_version_tree"), true);
                return;
              }

            view = new View();
            view.setBackground(be.re.gui.util.Constants.BACKGROUND);
            // Arrow keys pass to scroll, so the diagram can be moved without the mouse.
            view.addKeyListener(new KeyAdapter()
                {
                  public void keyPressed(KeyEvent e)
                    {
                      VersionTree.scroll(view, e);
                    }
                }); // Scroll with keyboard, too
            // A null document means loadDocument has already reported the problem, so the method
            // simply stops.
            document = VersionTree.loadDocument(url, view, false);
            
            if (document == null)
              return;
          }
        catch (Exception e)
          {
            be.re.util.Util.printStackTrace(e);
            Util.report(url, e);
            return;
          }
        finally
          {
            Service.endBusy();
          }

        selection = new VersionSelection(view, url);
        frame = new Frame(Util.getResource("title_version_tree") + " -- " + args[0],
                          Util.getResource("title_version_tree"),
                          false)
          {
            // Closing the frame also unregisters the selection from the service, so no actions
            // stay bound to a disposed window.
            public void dispose()
              {
                super.dispose();
                Service.unregister(selection);
              }
          };
        ((VersionSelection)selection).setFrame(frame); // Allow access to the frame in the selection
        frame.getContentPane().add(view, BorderLayout.CENTER);
        Service.register(selection, view, frame);
        view.setHidingDisabledScrollbars(true);
        // The layout runs once, before the frame is shown; later reloads lay out again through
        // refresh.
        VersionTree.layout(document);
        SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
                {
                  frame.setVisible(true);
                }
            });
      }

    /**
     * Switches off all four ports of the properties note as link source and destination. Drawn
     * links can therefore end only on version and checkout nodes, which are the ones that carry
     * the UserObjects merge needs.
     */
    private static void makeUnconnectable(JGoTextNode textNode)
      {
        textNode.getTopPort().setValidSource(false);
        textNode.getTopPort().setValidDestination(false);
        textNode.getRightPort().setValidSource(false);
        textNode.getRightPort().setValidDestination(false);
        textNode.getBottomPort().setValidSource(false);
        textNode.getBottomPort().setValidDestination(false);
        textNode.getLeftPort().setValidSource(false);
        textNode.getLeftPort().setValidDestination(false);
      }

    private static void merge(JGoDocumentEvent e,
                              URL url,
                              JGoView view,
                              boolean withProperties)
      {
        // Only insertions whose object is a link are handled; every other event is ignored.
        if (e.getHint() == JGoDocumentEvent.INSERTED && e.getJGoObject() instanceof JGoLink)
          {
            // A link counts only if both its port owners are nodes whose user objects are
            // UserObjects. Such a link asks for a merge from its source version into its
            // destination. Otherwise the error is shown and the link removed, so the diagram keeps
            // only links the server has agreed to.
            JGoLink link = (JGoLink)e.getObject();

            if (link.getFromPort().getParent() instanceof JGoNode &&
                link.getToPort().getParent() instanceof JGoNode)
              {
                Object userObjectFrom = ((JGoNode)link.getFromPort().getParent()).getUserObject();
                Object userObjectTo = ((JGoNode)link.getToPort().getParent()).getUserObject();

                if (userObjectFrom != null && userObjectTo != null &&
                    userObjectFrom instanceof UserObject &&
                    userObjectTo instanceof UserObject)
                  VersionTree.merge(((UserObject)userObjectFrom).url,
                                    ((UserObject)userObjectTo).url,
                                    link,
                                    url,
                                    view,
                                    withProperties);
                else
                  {
                    try
                      {
                        Util.report(url, Util.getResource("err_bad_merge_target"), true);
                      }
                    catch (IOException ex)
                      {
                        // The reporting IOException is wrapped in an unchecked exception because
                        // this method declares no checked exceptions.
                        throw new RuntimeException(ex);
                      }

                    link.getDocument().removeObject(link);
                  }

                return;
              }

            // Links between anything other than nodes are not allowed
            link.getDocument().removeObject(link);
          }
      }

    private static void merge(final String from,
                              final String to,
                              final JGoLink link,
                              final URL url,
                              final JGoView view,
                              final boolean withProperties)
      {
        // The merge is done in the background, after which the tree is reloaded
        new Thread(new Runnable()
            {
              public void run()
                {
                  Client.Response response = null;

                  try
                    {
                      Service.startBusy();
                      // The destination URL is the merge target and the source URL is its single
                      // merge source; the other arguments are passed through unchanged.
                      response = new Client().merge(new URL(to),
                                                    new URL[] { new URL(from) },
                                                    null,
                                                    true,
                                                    false,
                                                    null,
                                                    false);
                      // The busy indicator is ended right after the request, both here and in the
                      // catch block, so it does not stay on while reporting or reloading.
                      Service.endBusy();

                      // A true result from reporting the response counts as failure: the
                      // bad-target message follows and the drawn link is removed. Otherwise the
                      // whole tree is reloaded so that the diagram shows the server's state after
                      // the merge.
                      if (Util.report(new URL(to), response))
                        {
                          Util.report(new URL(to), Util.getResource("err_bad_merge_target"), true);
                          link.getDocument().removeObject(link);
                        }
                      else
                        VersionTree.refresh(url, view, withProperties);
                    }
                  catch (Exception ex)
                    {
                      Service.endBusy();
                      throw new RuntimeException(ex);
                    }
                  finally
                    {
                      if (response != null)
                        {
                          try
                            {
                              response.close();
                            }
                          catch (IOException e)
                            {
                              throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }).start();
      }

    /**
     * Sorts the labels in place, which also reorders the entry's array, and joins them with
     * commas, starting a new line before every third label after the first. For example, ["a",
     * "b", "c", "d"] gives "a, b, c,\nd", and an empty array gives "".
     */
    private static String preprocessLabels(String[] labels)
      {
        Arrays.sort(labels);

        String result = "";

        for (int i = 0; i < labels.length; i++) // Three labels per line
          result = result + (i == 0 ? "" : (i % 3 == 0 ? ",\n" : ", ")) + labels[i];

        return(result);
      }

    /**
     * Reloads the diagram on a new thread, which keeps the network round trip off the caller, and
     * then queues the layout of the view's current document on the event thread. loadDocument
     * installs a fresh document and listener with the given properties flag.
     */
    private static void refresh(final URL url,
                                final JGoView view,
                                final boolean withProperties)
      {
        new Thread(new Runnable()
            {
              public void run()
                {
                  try
                    {
                      VersionTree.loadDocument(url, view, withProperties);
                    }
                  catch (Exception e)
                    {
                      throw new RuntimeException(e);
                    }

                  SwingUtilities.invokeLater(new Runnable()
                      {
                        public void run()
                          {
                            VersionTree.layout(view.getDocument());
                          }
                      });
                }
            }).start();
      }

    /**
     * Moves the view 20 pixels per arrow key, and only when no modifier is held. Right and down
     * are capped at document size minus visible extent. For example, a document 1000 wide with an
     * extent of 400 at x = 590 moves to min(600, 610) = 600. Left and up are passed to the view as
     * computed.
     */
    private static void scroll(JGoView view,
                               KeyEvent e)
      {
        int unit = 20;

        if (e.getModifiers() == 0)
          {
            switch (e.getKeyCode())
              {
                case KeyEvent.VK_LEFT:
                  view.setViewPosition((int)(view.getViewPosition().getX() - unit),
                                       (int)view.getViewPosition().getY());
                  break;

                case KeyEvent.VK_UP:
                  view.setViewPosition((int)view.getViewPosition().getX(),
                                       (int)(view.getViewPosition().getY() - unit));
                  break;

                case KeyEvent.VK_RIGHT:
                  view.setViewPosition((int)Math.min(view.getDocumentSize().getWidth() -
                                                       view.getExtentSize().getWidth(),
                                                     view.getViewPosition().getX() + unit),
                                       (int)view.getViewPosition().getY());
                  break;

                case KeyEvent.VK_DOWN:
                  view.setViewPosition((int)view.getViewPosition().getX(),
                                       (int)Math.min(view.getDocumentSize().getHeight() -
                                                       view.getExtentSize().getHeight(),
                                                     view.getViewPosition().getY() + unit));
                  break;

                default:
                  break;
              }
          }
      }

    /**
     * Node labels and properties notes share this bold 12-point font, so both look the same.
     */
    private static void setFont(JGoText text)
      {
        text.setFaceName("Verdana");
        text.setFontSize(12);
        text.setBold(true);
        text.setBetterPainting(true);
      }

    /**
     * Carries a node's URL and activity name. The URL is the version URL, or the page URL for the
     * selected checkout node. The selection reads the URL for get, and merge reads it to pick the
     * merge source and target.
     */
    private static class UserObject
      implements Serializable
      {
        private String activity;
        private String url;

        private UserObject(String url, String activity)
          {
            this.url = url;
            this.activity = activity;
          }
      }

    /**
     * Layered layout for one activity subgraph, with its own layer assignment. A depth-first walk
     * from a root numbers layers by depth, and the numbers are then flipped so that the deepest
     * node gets layer 0 and the root the highest.
     */
    private static class VersionLayout
      extends JGoLayeredDigraphAutoLayout
      {
        private VersionLayout(JGoDocument document, JGoNetwork network)
          {
            super(document, network);
          }

        protected void assignLayers()
          {
            // findStart picks the first node with no incoming links, so the subgraph is expected
            // to contain one. Nodes not reachable from it keep whatever layer they had.
            JGoNetworkNode start = this.findStart(this.getNetwork().getNodeArray());
            int max = this.assignLayers(start, new HashSet(), 0);
            this.reverseLayers(start, new HashSet(), max);
          }
        
        /**
         * Gives the node the current depth and returns the deepest layer reached below it. A node
         * already visited returns layer - 1, which is the caller's own layer, so it never raises
         * the maximum and keeps its first depth. For the chain A→B→C, A gets 0, B gets 1, C gets
         * 2, and the result is 2.
         */
        private int assignLayers(JGoNetworkNode node, Set visited, int layer)
          {
            if (visited.contains(node))
              return(layer - 1);

            JGoNetworkLink[] links = node.getSuccLinksArray();
            int max = layer;
            int highest;

            this.nodeData(node).layer = layer;
            visited.add(node);

            for (int i = 0; i < links.length; i++)
              {
                highest = this.assignLayers(links[i].getToNode(), visited, layer + 1);
                
                if (highest > max)
                  max = highest;
              }

            return(max);
          }
        
        private JGoNetworkNode findStart(JGoNetworkNode[] nodes)
          {
            for (int i = 0; i < nodes.length; i++)
              if (nodes[i].getPredLinksArray().length == 0)
                return(nodes[i]);

            return(null);
          }

        private String getActivity(JGoNetworkNode node)
          {
            return(node.getJGoObject() != null &&
                   ((JGoNode)node.getJGoObject()).getUserObject() != null ?
                   ((UserObject)((JGoNode)node.getJGoObject()).getUserObject()).activity :
                   null);
          }

        /**
         * Walks the same links with a fresh visited set, so each reached node is flipped exactly
         * once to max minus its depth. The chain A→B→C then becomes A 2, B 1, C 0.
         */
        private void reverseLayers(JGoNetworkNode node, Set visited, int max)
          {
            if (visited.contains(node))
              return;
            
            JGoNetworkLink[] links = node.getSuccLinksArray();

            this.nodeData(node).layer = max - this.nodeData(node).layer;
            visited.add(node);
            
            for (int i = 0; i < links.length; i++)
              this.reverseLayers(links[i].getToNode(), visited, max);
          }
      }

    /**
     * Adapts the diagram to the application's Selection service. It exposes the URLs of the
     * selected nodes, enables six named actions, routes accelerators to both the view and its
     * canvas, and rebuilds the diagram when properties are toggled.
     */
    private static class VersionSelection
      implements Selection
      {
        /**
         * Listeners are stored per action so that disable can remove exactly the ones
         * enableConditionally installed. The same holds for viewListeners.
         */
        private Map focusAdapters = new HashMap();
        private JFrame frame;
        /**
         * Passed to every reload, so the current properties setting survives refreshes that the
         * service starts.
         */
        private boolean properties;
        private URL url;
        private JGoView view;
        private Map viewListeners = new HashMap();

        private VersionSelection(JGoView view,
                                 URL url)
          {
            this.view = view;
            this.url = url;
          }

        /**
         * Removes both listeners of the action; an action that was never registered is ignored.
         */
        public void disable(Action action)
          {
            FocusAdapter focusAdapter = (FocusAdapter)this.focusAdapters.remove(action);
            JGoViewListener viewListener;

            if (focusAdapter != null)
              view.removeFocusListener(focusAdapter);

            viewListener = (JGoViewListener)this.viewListeners.remove(action);

            if (viewListener != null)
              view.removeViewListener(viewListener);
          }

        public boolean enableConditionally(final Action action,
                                           final EnableOrDisable enableOrDisable)
          {
            // With no enabler, or for an unsupported action, the action is simply enabled when
            // supported. No listener is installed, and the false result reports this.
            if (enableOrDisable == null || !this.isSupported(action))
              {
                action.setEnabled(this.isSupported(action));
                return(false);
              }

            // Otherwise the enabler is consulted on selection gained or lost view events and on focus
            // gain. The listeners are stored per action so disable can remove them, and the action
            // starts disabled until the first such event.
            JGoViewListener viewListener = new JGoViewListener()
              {
                public void viewChanged(JGoViewEvent e)
                  {
                    if (e.getHint() == JGoViewEvent.SELECTION_GAINED || e.getHint() == JGoViewEvent.SELECTION_LOST)
                      enableOrDisable.set(action, e.getSource());
                  }
              };

            this.viewListeners.put(action, viewListener);
            view.addViewListener(viewListener);

            FocusAdapter focusAdapter = new FocusAdapter()
              {
                public void focusGained(FocusEvent e)
                  {
                    enableOrDisable.set(action, e.getSource());
                  }
              };

            this.focusAdapters.put(action, focusAdapter);
            view.addFocusListener(focusAdapter);
            action.setEnabled(false);
            return(true);
          }
               
        public boolean folders()
          {
            return(false);
          }

        /**
         * Collects UserObject URLs from selected JGoBasicNodes only. Links, notes, containers and
         * unselected-checkout nodes without a user object add nothing, and an empty selection
         * gives an empty array.
         */
        public String[] get()
          {
            List result = new ArrayList();
            JGoSelection selection = this.view.getSelection();

            for (JGoListPosition p = selection.getFirstObjectPos(); p != null; p = selection.getNextObjectPos(p))
              if (selection.getObjectAtPos(p) instanceof JGoBasicNode &&
                  ((JGoBasicNode)selection.getObjectAtPos(p)).getUserObject() != null)
                result.add(((UserObject)((JGoBasicNode)selection.getObjectAtPos(p)).getUserObject()).url);

            return((String[])result.toArray(new String[0]));
          }

        public JFrame getFrame()
          {
            return(this.frame);
          }

        public URL getHelp()
          {
            return(VersionTree.class.getResource(Util.getResource("help_version_tree")));
          }
        
        public URL getPageUrl()
          {
            return(this.url);
          }

        /**
         * Matches the action's "name" value against the six action names this view handles.
         */
        private boolean isSupported(Action action)
          {
            return(Array.inArray(new String[] { "copy", "cut", "delete", "properties", "refresh", "select_all" },
                                 action.getValue("name")));
          }

        public boolean previews()
          {
            return(false);
          }

        public boolean properties()
          {
            return(this.properties);
          }

        public void refresh()
          {
            VersionTree.refresh(this.url, this.view, this.properties);
          }

        /**
         * Removes the binding from both the view and its canvas, mirroring setAccelerator.
         */
        public void removeAccelerator(String name,
                                      KeyStroke keyStroke)
          {
            this.view.getInputMap().remove(keyStroke);
            this.view.getActionMap().remove(name);
            this.view.getCanvas().getInputMap().remove(keyStroke);
            this.view.getCanvas().getActionMap().remove(name);
          }

        public void select(URL url)
          {
          }

        public void selectAll()
          {
            this.view.selectAll();
          }

        public void setAccelerator(String name,
                                   Action action,
                                   KeyStroke keyStroke)
          {
            // Binding on both the view and its canvas lets the keystroke fire whichever of them
            // has focus.
            this.view.getInputMap().put(keyStroke, name);
            this.view.getActionMap().put(name, action);
            this.view.getCanvas().getInputMap().put(keyStroke, name);
            this.view.getCanvas().getActionMap().put(name, action);
          }

        private void setFrame(JFrame frame)
          {
            this.frame = frame;
          }

        public void setMouseAdapter(MouseAdapter adapter)
          {
            this.view.getCanvas().addMouseListener(adapter);
          }

        public void showFolders(boolean on)
          {
          }

        public void showPreviews(boolean on)
          {
          }

        /**
         * Toggling properties rebuilds the tree from the server, because the notes and containers
         * exist only in a document built with the flag.
         */
        public void showProperties(boolean on)
          {
            this.properties = on;
            this.refresh();
          }

        public boolean supportsFolders()
          {
            return(false);
          }

        public boolean supportsPreviews()
          {
            return(false);
          }

        public boolean supportsProperties()
          {
            return(true);
          }
      }

    /**
     * View that leaves popup-trigger clicks to other mouse listeners and lets a meta-click on Mac
     * toggle an object's selection.
     */
    private static class View
      extends JGoView
      {
        private boolean popup = false;

        public boolean doMouseDown(int modifiers,
                                   Point dc,
                                   Point vc)
          {
            // Remembering the popup press lets the next release be swallowed too, even when the
            // release itself is not a popup trigger.
            this.popup = (this.getCurrentMouseEvent() != null &&
                          this.getCurrentMouseEvent().isPopupTrigger());

            if (this.popup)
              return(false);

            if (be.re.util.Util.isMac() &&
                (modifiers & InputEvent.META_MASK) != 0)
              {
                // On Mac, a meta-click adds the object under the pointer to the selection or
                // removes it, instead of the default click handling; clicks on empty space still
                // fall through.
                JGoObject object = this.pickDocObject(dc, true); // Support meta click on Mac

                if (object != null)
                  {
                    if (this.getSelection().isSelected(object))
                      this.getSelection().clearSelection(object);
                    else
                      this.getSelection().extendSelection(object);

                    return(false);
                  }
              }

            return(super.doMouseDown(modifiers, dc, vc));
          }

        public boolean doMouseUp(int modifiers,
                                 Point dc,
                                 Point vc)
          {
            if (this.popup)
              {
                this.popup = false;
                return(false);
              }

            // The release goes to the default handling only when it is not itself a popup trigger,
            // since some platforms flag the trigger on release rather than on press.
            return(!(this.getCurrentMouseEvent() != null &&
                     this.getCurrentMouseEvent().isPopupTrigger()) &&
                   super.doMouseUp(modifiers, dc, vc));
          }
      }
  }
