// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * A diagram object with a bounding rectangle. Spots: 0 is the centre, 1 to 8 run clockwise from
 * the top left corner (4 is the middle of the right side).
 */
public class JGoObject implements Serializable
 {
  JGoBrush              brush;
  JGoDocument           document;
  boolean               initializing;
  JGoArea               parent;
  JGoPen                pen = JGoPen.makeStockPen(java.awt.Color.BLACK);
  Rectangle             rect = new Rectangle(0, 0, 20, 20);
  String                toolTip;

  /**
   * Tells the parent area, which may lay out its children again, and the document.
   */
  void changed()
   {
    if (parent != null)
      parent.childChanged(this);
    else if (document != null)
      document.fire(JGoDocumentEvent.CHANGED, this);
   }

  public boolean doMouseDblClick(int modifiers, Point dc, Point vc, JGoView view)
   {
    return false;
   }

  public Rectangle getBoundingRect()
   {
    return new Rectangle(rect);
   }

  public JGoDocument getDocument()
   {
    return parent != null ? parent.getDocument() : document;
   }

  public int getHeight()
   {
    return getBoundingRect().height;
   }

  public JGoArea getParent()
   {
    return parent;
   }

  public Point getSpotLocation(int spot)
   {
    Rectangle   r = getBoundingRect();
    int[]       fx = {1, 0, 1, 2, 2, 2, 1, 0, 0};
    int[]       fy = {1, 0, 0, 0, 1, 2, 2, 2, 1};

    return new Point(r.x + fx[spot] * r.width / 2, r.y + fy[spot] * r.height / 2);
   }

  public String getToolTipText()
   {
    return toolTip;
   }

  public boolean isInitializing()
   {
    return initializing;
   }

  public void paint(Graphics2D g, JGoView view)
   {
    if (brush != null)
     {
      g.setColor(brush.color);
      g.fillRect(rect.x, rect.y, rect.width, rect.height);
     }

    if (pen != null)
     {
      g.setColor(pen.color);
      g.drawRect(rect.x, rect.y, rect.width, rect.height);
     }
   }

  public void setBoundingRect(Rectangle r)
   {
    rect = new Rectangle(r);
    changed();
   }

  public void setBrush(JGoBrush brush)
   {
    this.brush = brush;
    changed();
   }

  public void setPen(JGoPen pen)
   {
    this.pen = pen;
    changed();
   }

  public void setResizable(boolean resizable)
   {
   }

  public void setSpotLocation(int spot, JGoObject object, int otherSpot)
   {
    setSpotLocation(spot, object.getSpotLocation(otherSpot));
   }

  public void setSpotLocation(int spot, Point p)
   {
    Point       at = getSpotLocation(spot);
    Rectangle   r = getBoundingRect();

    setTopLeft(r.x + p.x - at.x, r.y + p.y - at.y);
   }

  public void setToolTipText(String toolTip)
   {
    this.toolTip = toolTip;
   }

  public void setTopLeft(int x, int y)
   {
    setBoundingRect(new Rectangle(x, y, rect.width, rect.height));
   }
 }
