// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.util.ArrayList;
import java.util.List;

/**
 * The selected objects of a view. The view hears of each object gained (20) or lost (21).
 */
public class JGoSelection
 {
  private List          objects = new ArrayList();
  private JGoView       view;

  JGoSelection(JGoView view)
   {
    this.view = view;
   }

  public void clearSelection()
   {
    for (Object o: new ArrayList(objects))
      clearSelection((JGoObject) o);
   }

  public void clearSelection(JGoObject object)
   {
    if (objects.remove(object))
      view.fireViewEvent(JGoViewEvent.SELECTION_LOST);
   }

  public void extendSelection(JGoObject object)
   {
    if (!objects.contains(object))
     {
      objects.add(object);
      view.fireViewEvent(JGoViewEvent.SELECTION_GAINED);
     }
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

  public boolean isSelected(JGoObject object)
   {
    return objects.contains(object);
   }

  List objects()
   {
    return objects;
   }

  public void selectObject(JGoObject object)
   {
    for (Object o: new ArrayList(objects))
      if (o != object)
        clearSelection((JGoObject) o);

    extendSelection(object);
   }
 }
