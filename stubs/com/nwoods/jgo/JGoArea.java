// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * An object made of child objects, painted from head to tail. Its bounds are those of its
 * children; moving it moves them. A change of a child lets the area lay out its children.
 */
public class JGoArea extends JGoObject
 {
  List                  children = new ArrayList();
  private boolean       layingOut;

  public void addObjectAtHead(JGoObject object)
   {
    add(0, object);
   }

  public void addObjectAtTail(JGoObject object)
   {
    add(children.size(), object);
   }

  private void add(int index, JGoObject object)
   {
    if (object.parent != null)
      object.parent.children.remove(object);

    object.parent = this;
    children.add(index, object);
    childChanged(object);
   }

  public void bringObjectToFront(JGoObject object)
   {
    if (children.remove(object))
      children.add(object);

    changed();
   }

  void childChanged(JGoObject child)
   {
    if (!initializing)
      relayout(child);

    changed();
   }

  /**
   * Lays out the children, unless that is already going on.
   */
  void relayout(JGoObject child)
   {
    if (!layingOut)
     {
      layingOut = true;

      try
       {
        layoutChildren(child);
       }
      finally
       {
        layingOut = false;
       }
     }
   }

  public Rectangle getBoundingRect()
   {
    Rectangle   result = null;

    for (Object child: children)
      if (!(child instanceof JGoLink))
        result =
          result == null ?
            ((JGoObject) child).getBoundingRect() : result.union(((JGoObject) child).getBoundingRect());

    return result != null ? result : new Rectangle(rect);
   }

  public JGoListPosition getFirstObjectPos()
   {
    return JGoListPosition.first(children);
   }

  public JGoListPosition getNextObjectPos(JGoListPosition position)
   {
    return position.next();
   }

  public JGoObject getObjectAtPos(JGoListPosition position)
   {
    return position.get();
   }

  /**
   * Whether a click on a child selects this area instead.
   */
  boolean isGrabChildSelection()
   {
    return true;
   }

  public void layoutChildren(JGoObject childChanged)
   {
   }

  public void paint(Graphics2D g, JGoView view)
   {
    for (Object child: new ArrayList(children))
      ((JGoObject) child).paint(g, view);
   }

  void remove(JGoObject object)
   {
    children.remove(object);
    object.parent = null;
    changed();
   }

  public void setTopLeft(int x, int y)
   {
    Rectangle   r = getBoundingRect();
    boolean     wasLayingOut = layingOut;

    layingOut = true;

    try
     {
      for (Object child: children)
        if (!(child instanceof JGoLink))
         {
          Rectangle c = ((JGoObject) child).getBoundingRect();

          ((JGoObject) child).setTopLeft(c.x + x - r.x, c.y + y - r.y);
         }
     }
    finally
     {
      layingOut = wasLayingOut;
     }

    changed();
   }
 }
