// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * The top-level objects of a diagram, painted from head to tail. Listeners hear of inserted (202),
 * removed (203) and changed (201) objects.
 */
public class JGoDocument
 {
  private List          listeners = new ArrayList();
  List                  objects = new ArrayList();

  public void addDocumentListener(JGoDocumentListener listener)
   {
    listeners.add(listener);
   }

  public void addObjectAtHead(JGoObject object)
   {
    add(0, object);
   }

  public void addObjectAtTail(JGoObject object)
   {
    add(objects.size(), object);
   }

  private void add(int index, JGoObject object)
   {
    object.document = this;
    objects.add(index, object);
    fire(JGoDocumentEvent.INSERTED, object);
   }

  public void bringObjectToFront(JGoObject object)
   {
    if (objects.remove(object))
      objects.add(object);

    fire(JGoDocumentEvent.CHANGED, object);
   }

  void fire(int hint, JGoObject object)
   {
    JGoDocumentEvent    event = new JGoDocumentEvent(this, hint, object);

    for (Object listener: new ArrayList(listeners))
      ((JGoDocumentListener) listener).documentChanged(event);
   }

  /**
   * The union of the bounds of the objects, null when there are none.
   */
  Rectangle getBounds()
   {
    Rectangle   result = null;

    for (Object o: objects)
      result = result == null ? ((JGoObject) o).getBoundingRect() : result.union(((JGoObject) o).getBoundingRect());

    return result;
   }

  public JGoListPosition getFirstObjectPos()
   {
    return JGoListPosition.first(objects);
   }

  public JGoListPosition getNextObjectPos(JGoListPosition position)
   {
    return position.next();
   }

  public JGoObject getObjectAtPos(JGoListPosition position)
   {
    return position.get();
   }

  void removeDocumentListener(JGoDocumentListener listener)
   {
    listeners.remove(listener);
   }

  /**
   * Removes a top-level object or one inside an area.
   */
  public void removeObject(JGoObject object)
   {
    if (object.parent != null)
      object.parent.remove(object);
    else
      objects.remove(object);

    object.document = null;
    fire(JGoDocumentEvent.REMOVED, object);
   }
 }
