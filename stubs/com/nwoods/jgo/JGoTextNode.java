// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.awt.Rectangle;

/**
 * Text on a background, with a port in the middle of each side.
 */
public class JGoTextNode extends JGoNode
 {
  private JGoObject     background = new JGoRectangle();
  private JGoText       label;
  private JGoPort[]     ports = {new JGoPort(), new JGoPort(), new JGoPort(), new JGoPort()};

  public JGoTextNode(String text)
   {
    initializing = true;
    addObjectAtTail(background);
    label = new JGoText(text);
    addObjectAtTail(label);

    for (int i = 0; i < ports.length; i++)
     {
      ports[i].setBoundingRect(new Rectangle(0, 0, 6, 6));
      addObjectAtTail(ports[i]);
     }

    initializing = false;
    relayout(null);
   }

  public JGoPort getBottomPort()
   {
    return ports[2];
   }

  public JGoText getLabel()
   {
    return label;
   }

  public JGoPort getLeftPort()
   {
    return ports[3];
   }

  public JGoPort getRightPort()
   {
    return ports[1];
   }

  public String getText()
   {
    return label.getText();
   }

  public JGoPort getTopPort()
   {
    return ports[0];
   }

  /**
   * The background surrounds the text by 4 pixels.
   */
  public void layoutChildren(JGoObject childChanged)
   {
    Rectangle   r = label.getBoundingRect();
    int[]       spots = {2, 4, 6, 8};

    background.setBoundingRect(new Rectangle(r.x - 4, r.y - 4, r.width + 8, r.height + 8));

    for (int i = 0; i < ports.length; i++)
      ports[i].setSpotLocation(0, background, spots[i]);
   }

  public void setBackground(JGoObject background)
   {
    Rectangle   r = this.background.getBoundingRect();

    children.remove(this.background);
    this.background = background;
    background.rect = r;
    background.parent = this;
    children.add(0, background);
    relayout(null);
   }

  public void setText(String text)
   {
    label.setText(text);
   }
 }
