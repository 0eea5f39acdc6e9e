// Stand-in for the commercial JGo diagram library (com.nwoods.jgo.layout), which no registry
// serves: only what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo.layout;

import com.nwoods.jgo.JGoObject;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * A diagram object as a node of a network, with the centre a layout gives it.
 */
public class JGoNetworkNode
 {
  Point                 center = new Point();
  JGoObject             object;
  List                  pred = new ArrayList();
  List                  succ = new ArrayList();

  /**
   * Moves the object so its centre is the node's centre.
   */
  public void commitPosition()
   {
    object.setSpotLocation(0, getCenter());
   }

  public Point getCenter()
   {
    return new Point(center);
   }

  public JGoObject getJGoObject()
   {
    return object;
   }

  public JGoNetworkLink[] getPredLinksArray()
   {
    return (JGoNetworkLink[]) pred.toArray(new JGoNetworkLink[0]);
   }

  public JGoNetworkLink[] getSuccLinksArray()
   {
    return (JGoNetworkLink[]) succ.toArray(new JGoNetworkLink[0]);
   }
 }
