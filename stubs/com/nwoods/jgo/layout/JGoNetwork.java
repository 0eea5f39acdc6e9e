// Stand-in for the commercial JGo diagram library (com.nwoods.jgo.layout), which no registry
// serves: only what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo.layout;

import com.nwoods.jgo.JGoArea;
import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The network of the objects directly in an area or a document. Every link inside them that joins
 * two different objects of the network (through their descendants) becomes a network link. The
 * network is built when first asked for.
 */
public class JGoNetwork
 {
  private JGoArea       area;
  private JGoDocument   document;
  private List          nodes;

  public JGoNetwork(JGoArea area)
   {
    this.area = area;
   }

  public JGoNetwork(JGoDocument document)
   {
    this.document = document;
   }

  private void build()
   {
    Map                 byObject = new HashMap();
    List                links = new ArrayList();
    Set                 pairs = new HashSet();
    List                todo = new ArrayList();

    nodes = new ArrayList();

    for
     (
      JGoListPosition p = area != null ? area.getFirstObjectPos() : document.getFirstObjectPos();
      p != null;
      p = area != null ? area.getNextObjectPos(p) : document.getNextObjectPos(p)
     )
     {
      JGoObject         o = area != null ? area.getObjectAtPos(p) : document.getObjectAtPos(p);

      todo.add(o);

      if (!(o instanceof JGoLink))
       {
        JGoNetworkNode  node = createNetworkNode();

        node.object = o;
        nodes.add(node);
        byObject.put(o, node);
       }
     }

    while (!todo.isEmpty())
     {
      JGoObject         o = (JGoObject) todo.remove(0);

      if (o instanceof JGoLink)
        links.add(o);
      else if (o instanceof JGoArea)
        for (JGoListPosition p = ((JGoArea) o).getFirstObjectPos(); p != null; p = ((JGoArea) o).getNextObjectPos(p))
          todo.add(((JGoArea) o).getObjectAtPos(p));
     }

    for (Object o: links)
     {
      JGoNetworkNode    from = member(byObject, ((JGoLink) o).getFromPort());
      JGoNetworkNode    to = member(byObject, ((JGoLink) o).getToPort());

      if (from != null && to != null && from != to && pairs.add(from.hashCode() + " " + to.hashCode()))
       {
        JGoNetworkLink  link = new JGoNetworkLink();

        link.from = from;
        link.to = to;
        from.succ.add(link);
        to.pred.add(link);
       }
     }
   }

  public JGoNetworkNode createNetworkNode()
   {
    return new JGoNetworkNode();
   }

  /**
   * The network node of the object or of its ancestor that is in the network.
   */
  private static JGoNetworkNode member(Map byObject, JGoObject object)
   {
    for (JGoObject o = object; o != null; o = o.getParent())
      if (byObject.get(o) != null)
        return (JGoNetworkNode) byObject.get(o);

    return null;
   }

  public JGoNetworkNode[] getNodeArray()
   {
    if (nodes == null)
      build();

    return (JGoNetworkNode[]) nodes.toArray(new JGoNetworkNode[0]);
   }
 }
