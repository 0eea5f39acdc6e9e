/*
 * Passes task start and end notices to the managers of each dispatcher whose container holds the
 * task's source component. Every instance adds itself to a static list when constructed; Task
 * calls started and ended, and each Manager registers itself through addManager and removeManager.
 */
package be.re.gui.task;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Tells its managers about the tasks that start and end for components in its
 * container.
 */
public class Dispatcher
 {
  private static List dispatchers = new ArrayList();
  private Container   container;
  private List        managers = new ArrayList();

  public Dispatcher()
   {
    synchronized (dispatchers)
     {
      dispatchers.add(this);
     }
   }

  synchronized void addManager(Manager manager)
   {
    managers.add(manager);
   }

  private static void dispatch(Task task, boolean start)
   {
    Object[]    all;

    synchronized (dispatchers)
     {
      // A snapshot lets the loop run without the lock, and managers are called outside any lock.
      all = dispatchers.toArray();
     }

    for (int i = 0; i < all.length; i++)
     {
      Dispatcher  dispatcher = (Dispatcher) all[i];
      Container   container = dispatcher.getContainer();

      // isDescendingFrom also holds when the source is the container itself; a null container or
      // source reaches no manager.
      if (container != null && task.getSource() != null &&
        SwingUtilities.isDescendingFrom(task.getSource(), container))
       {
        Object[]  managers;

        synchronized (dispatcher)
         {
          // Copied under the dispatcher's lock, since addManager and removeManager change the list
          // from other threads.
          managers = dispatcher.managers.toArray();
         }

        for (int j = 0; j < managers.length; j++)
         {
          if (start)
           {
            ((Manager) managers[j]).started(task);
           }
          else
           {
            ((Manager) managers[j]).ended(task);
           }
         }
       }
     }
   }

  static void ended(Task task)
   {
    dispatch(task, false);
   }

  public synchronized Container getContainer()
   {
    return container;
   }

  synchronized void removeManager(Manager manager)
   {
    managers.remove(manager);
   }

  public synchronized void setContainer(Container container)
   {
    this.container = container;
   }

  static void started(Task task)
   {
    dispatch(task, true);
   }
 }
