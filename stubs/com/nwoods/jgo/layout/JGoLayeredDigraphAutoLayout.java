// Stand-in for the commercial JGo diagram library (com.nwoods.jgo.layout), which no registry
// serves: only what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo.layout;

import com.nwoods.jgo.JGoDocument;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Places the nodes of a network in layers along the links. By default a node's layer is one more
 * than the highest layer of its successors, so sinks are in layer 0 and the highest layer comes
 * first. Direction option 1 lays the layers out downwards, 3 to the right (0 is taken as 1, 2 as
 * 3). Within a layer the nodes are put in columns ordered by the average column of their
 * predecessors.
 */
public class JGoLayeredDigraphAutoLayout
 {
  private int           columnSpacing = 10;
  private Map           data = new HashMap();
  private int           direction = 3;
  private int           layerSpacing = 10;
  private JGoNetwork    network;

  public static class NodeData
   {
    public double       column;
    public int          layer;
   }

  public JGoLayeredDigraphAutoLayout(JGoDocument document)
   {
    this(document, new JGoNetwork(document));
   }

  public JGoLayeredDigraphAutoLayout(JGoDocument document, JGoNetwork network)
   {
    this.network = network;
   }

  protected void assignLayers()
   {
    JGoNetworkNode[]    nodes = network.getNodeArray();
    Set                 visiting = new HashSet();

    for (int i = 0; i < nodes.length; i++)
      layer(nodes[i], new HashMap(), visiting);
   }

  private int layer(JGoNetworkNode node, Map done, Set visiting)
   {
    int                 result = 0;
    JGoNetworkLink[]    links = node.getSuccLinksArray();

    if (done.get(node) != null)
      return ((Integer) done.get(node)).intValue();

    if (!visiting.add(node))
      return -1;

    for (int i = 0; i < links.length; i++)
      result = Math.max(result, layer(links[i].getToNode(), done, visiting) + 1);

    visiting.remove(node);
    done.put(node, Integer.valueOf(result));
    nodeData(node).layer = result;

    return result;
   }

  public JGoNetwork getNetwork()
   {
    return network;
   }

  protected NodeData nodeData(JGoNetworkNode node)
   {
    if (data.get(node) == null)
      data.put(node, new NodeData());

    return (NodeData) data.get(node);
   }

  public void performLayout()
   {
    JGoNetworkNode[]    nodes = network.getNodeArray();
    boolean             vertical = direction == 0 || direction == 1;
    int                 max = 0;
    int                 x = Integer.MAX_VALUE;
    int                 y = Integer.MAX_VALUE;

    if (nodes.length == 0)
      return;

    assignLayers();

    for (int i = 0; i < nodes.length; i++)
     {
      Rectangle         r = nodes[i].getJGoObject().getBoundingRect();

      max = Math.max(max, nodeData(nodes[i]).layer);
      x = Math.min(x, r.x);
      y = Math.min(y, r.y);
     }

    List[]              layers = new List[max + 1];
    int                 position = Math.max(10, vertical ? y : x);

    for (int i = 0; i < layers.length; i++)
      layers[i] = new ArrayList();

    for (int i = 0; i < nodes.length; i++)
      layers[Math.max(0, nodeData(nodes[i]).layer)].add(nodes[i]);

    for (int l = max; l >= 0; l--)
     {
      int               thickness = 0;
      int               column = Math.max(10, vertical ? x : y);

      for (Object o: layers[l])
       {
        JGoNetworkLink[]        pred = ((JGoNetworkNode) o).getPredLinksArray();
        double                  sum = 0;

        for (int i = 0; i < pred.length; i++)
          sum += nodeData(pred[i].getFromNode()).column;

        nodeData((JGoNetworkNode) o).column = pred.length > 0 ? sum / pred.length : Double.MAX_VALUE;
       }

      // Orders each layer just once, by the average column of its predecessors; the JGo library's
      // layered layout also runs repeated crossing-reduction passes, which this stub leaves out.
      java.util.Collections.sort
       (
        layers[l],
        new java.util.Comparator()
         {
          public int compare(Object o1, Object o2)
           {
            return Double.compare(nodeData((JGoNetworkNode) o1).column, nodeData((JGoNetworkNode) o2).column);
           }
         }
       );

      for (Object o: layers[l])
       {
        Rectangle       r = ((JGoNetworkNode) o).getJGoObject().getBoundingRect();

        thickness = Math.max(thickness, vertical ? r.height : r.width);
       }

      for (int i = 0; i < layers[l].size(); i++)
       {
        JGoNetworkNode  node = (JGoNetworkNode) layers[l].get(i);
        Rectangle       r = node.getJGoObject().getBoundingRect();
        int             along = position + thickness / 2;

        nodeData(node).column = i;
        node.center.setLocation
         (
          vertical ? column + r.width / 2 : along,
          vertical ? along : column + r.height / 2
         );
        column += (vertical ? r.width : r.height) + columnSpacing;
       }

      position += thickness + layerSpacing;
     }

    for (int i = 0; i < nodes.length; i++)
      nodes[i].commitPosition();
   }

  public void setColumnSpacing(int columnSpacing)
   {
    this.columnSpacing = columnSpacing;
   }

  public void setDirectionOption(int direction)
   {
    this.direction = direction;
   }

  public void setLayerSpacing(int layerSpacing)
   {
    this.layerSpacing = layerSpacing;
   }
 }
