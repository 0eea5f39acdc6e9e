// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.awt.Rectangle;

/**
 * A node drawn as a circle with a label beside it. Its port covers the circle, so a user draws a
 * link by dragging from the circle.
 */
public class JGoBasicNode extends JGoNode
 {
  private JGoRectangle  drawable = new JGoRectangle();
  private JGoText       label;
  private int           labelSpot = 4;
  private JGoPort       port = new JGoPort();

  public JGoBasicNode(String text)
   {
    initializing = true;
    drawable.oval = true;
    addObjectAtTail(drawable);
    addObjectAtTail(port);
    label = new JGoText(text);
    addObjectAtTail(label);
    initializing = false;
    relayout(null);
   }

  public JGoObject getDrawable()
   {
    return drawable;
   }

  public JGoText getLabel()
   {
    return label;
   }

  public JGoPort getPort()
   {
    return port;
   }

  /**
   * The label goes at its spot next to the circle: 4 is to the right, 6 below; the port covers the
   * circle.
   */
  public void layoutChildren(JGoObject childChanged)
   {
    Rectangle   r = drawable.getBoundingRect();

    if (label != null)
      if (labelSpot == 6)
        label.setTopLeft(r.x + r.width / 2 - label.getBoundingRect().width / 2, r.y + r.height + 2);
      else
        label.setTopLeft(r.x + r.width + 2, r.y + r.height / 2 - label.getHeight() / 2);

    port.setBoundingRect(r);
   }

  public void setBrush(JGoBrush brush)
   {
    drawable.setBrush(brush);
   }

  public void setLabel(JGoText label)
   {
    if (this.label != null)
      children.remove(this.label);

    this.label = label;
    addObjectAtTail(label);
   }

  public void setLabelSpot(int labelSpot)
   {
    this.labelSpot = labelSpot;
    relayout(null);
   }
 }
