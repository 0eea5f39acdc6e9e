// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.awt.Graphics2D;

/**
 * A rectangle, or an ellipse in its bounds, filled with the brush and outlined with the pen.
 */
public class JGoRectangle extends JGoObject
 {
  boolean               oval;

  public JGoRectangle()
   {
    brush = JGoBrush.make(JGoBrush.SOLID, java.awt.Color.WHITE);
   }

  public void paint(Graphics2D g, JGoView view)
   {
    if (!oval)
     {
      super.paint(g, view);
      return;
     }

    if (brush != null)
     {
      g.setColor(brush.color);
      g.fillOval(rect.x, rect.y, rect.width, rect.height);
     }

    if (pen != null)
     {
      g.setColor(pen.color);
      g.drawOval(rect.x, rect.y, rect.width, rect.height);
     }
   }
 }
