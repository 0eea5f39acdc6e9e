// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * A straight line between two ports, ending at the edges of their objects, with optional
 * arrowheads.
 */
public class JGoLink extends JGoObject
 {
  private int           arrowLength = 10;
  private boolean       arrowAtFrom;
  private boolean       arrowAtTo = true;
  private int           arrowWidth = 8;
  private JGoPort       from;
  private JGoPort       to;

  public JGoLink(JGoPort from, JGoPort to)
   {
    this.from = from;
    this.to = to;
    brush = JGoBrush.make(JGoBrush.SOLID, java.awt.Color.BLACK);
   }

  private static void arrow(Graphics2D g, Point at, double dx, double dy, int length, int width)
   {
    Polygon     p = new Polygon();

    p.addPoint(at.x, at.y);
    p.addPoint((int) (at.x - dx * length - dy * width / 2), (int) (at.y - dy * length + dx * width / 2));
    p.addPoint((int) (at.x - dx * length + dy * width / 2), (int) (at.y - dy * length - dx * width / 2));
    g.fill(p);
   }

  /**
   * Where the line from the centre of r in direction (dx, dy) leaves r.
   */
  private static Point edge(Rectangle r, double dx, double dy)
   {
    double      t =
      Math.min
       (
        dx == 0 ? Double.MAX_VALUE : (r.width / 2.0) / Math.abs(dx),
        dy == 0 ? Double.MAX_VALUE : (r.height / 2.0) / Math.abs(dy)
       );

    return new Point((int) (r.getCenterX() + dx * t), (int) (r.getCenterY() + dy * t));
   }

  public Rectangle getBoundingRect()
   {
    return new Rectangle(from.getSpotLocation(0)).union(new Rectangle(to.getSpotLocation(0)));
   }

  public JGoPort getFromPort()
   {
    return from;
   }

  public JGoPort getToPort()
   {
    return to;
   }

  /**
   * This stub always draws one straight segment between the edges of the two port objects; the
   * library's link is a stroke whose points can bend or be routed.
   */
  public void paint(Graphics2D g, JGoView view)
   {
    Point       fromCenter = from.getSpotLocation(0);
    Point       toCenter = to.getSpotLocation(0);
    double      length = Math.max(1, fromCenter.distance(toCenter));
    double      dx = (toCenter.x - fromCenter.x) / length;
    double      dy = (toCenter.y - fromCenter.y) / length;
    Point       start = edge(from.getBoundingRect(), dx, dy);
    Point       end = edge(to.getBoundingRect(), -dx, -dy);

    g.setColor(pen != null ? pen.color : java.awt.Color.BLACK);
    g.setStroke(new java.awt.BasicStroke(pen != null ? pen.width : 1));
    g.drawLine(start.x, start.y, end.x, end.y);
    g.setColor(brush != null ? brush.color : g.getColor());

    if (arrowAtTo)
      arrow(g, end, dx, dy, arrowLength, arrowWidth);

    if (arrowAtFrom)
      arrow(g, start, -dx, -dy, arrowLength, arrowWidth);
   }

  public void setArrowHeads(boolean atFrom, boolean atTo)
   {
    arrowAtFrom = atFrom;
    arrowAtTo = atTo;
    changed();
   }

  public void setArrowLength(int arrowLength)
   {
    this.arrowLength = arrowLength;
   }

  public void setArrowWidth(int arrowWidth)
   {
    this.arrowWidth = arrowWidth;
   }
 }
