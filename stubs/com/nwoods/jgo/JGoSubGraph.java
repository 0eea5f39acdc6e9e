// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A group of nodes whose members are selected on their own, with an optional background.
 */
public class JGoSubGraph extends JGoNode
 {
  private Color         background = new Color(230, 230, 230);
  private double        opacity = 1.0;

  boolean isGrabChildSelection()
   {
    return false;
   }

  public void paint(Graphics2D g, JGoView view)
   {
    if (background != null && opacity > 0)
     {
      Rectangle r = getBoundingRect();

      g.setColor
       (
        new Color(background.getRed(), background.getGreen(), background.getBlue(), (int) (255 * opacity))
       );
      g.fillRect(r.x - 5, r.y - 5, r.width + 10, r.height + 10);
     }

    super.paint(g, view);
   }

  public void setBackgroundColor(Color background)
   {
    this.background = background;
    changed();
   }

  public void setOpacity(double opacity)
   {
    this.opacity = opacity;
    changed();
   }
 }
