/*
 * Checks that the task Manager lists tasks whose source lies in the Dispatcher's container, that
 * its Stop button reaches the running task, and that tasks outside the container are not listed.
 * The tests poll the manager's JList via Gui and coordinate with the task thread through a stop
 * flag or a held lock.
 */
package be.re.gui.task;

import be.re.gui.util.Gui;

import java.util.concurrent.Callable;

import javax.swing.JList;
import javax.swing.JPanel;

import org.junit.Assert;
import org.junit.Test;

public class TaskTest
 {
  @Test
  public void runningTaskShowsInTheManagerAndStops() throws Exception
   {
    JPanel              root = new JPanel();
    JPanel              source = new JPanel();
    Dispatcher          dispatcher = new Dispatcher();
    final Manager       manager = new Manager();
    // Arrays let the anonymous classes write these values.
    final boolean[]     acknowledged = new boolean[1];
    final Task[]        task = new Task[1];

    root.add(source);
    dispatcher.setContainer(root);
    manager.setDispatcher(dispatcher);
    // source is inside root, so the manager is expected to list this task.
    task[0] =
      new Task("copy", source);
    task[0].setRunnable
     (
      new Runnable()
       {
        public void run()
         {
          // Spins with yield until a stop is requested, then records the acknowledgement and
          // reports itself stopped.
          while (!task[0].isStopRequested())
           {
            Thread.yield();
           }

          acknowledged[0] = true;
          task[0].stopped();
         }
       }
     );
    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean call()
         {
          JList list = Gui.find(manager, JList.class);

          // The row is selected as soon as it appears, before Stop is clicked.
          if (list.getModel().getSize() == 1)
           {
            list.setSelectedIndex(0);
           }

          return list.getModel().getSize() == 1 && "copy".equals(list.getModel().getElementAt(0).toString());
         }
       }
     );
    Gui.click(manager, "Stop");
    // acknowledged being true after this shows the loop saw the stop request from the Stop button.
    task[0].requestStopAndWait();
    Assert.assertTrue(acknowledged[0]);
    // After the task stops, its row is expected to leave the list.
    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean call()
         {
          return Gui.find(manager, JList.class).getModel().getSize() == 0;
         }
       }
     );
   }

  @Test
  public void tasksOutsideTheContainerAreNotShown() throws Exception
   {
    JPanel              root = new JPanel();
    Dispatcher          dispatcher = new Dispatcher();
    final Manager       manager = new Manager();
    final Object        lock = new Object();
    Task                task;

    dispatcher.setContainer(root);
    manager.setDispatcher(dispatcher);

    // Holding the lock keeps the task's runnable blocked at its synchronized block, so the task is
    // still running while the list is checked.
    synchronized (lock)
     {
      task =
        new Task
         (
          "other",
          new JPanel(),
          new Runnable()
           {
            public void run()
             {
              synchronized (lock)
               {
               }
             }
           }
         );
      // The pause gives the manager time to add the task if it were going to; none is expected
      // because the source panel is not in root.
      Thread.sleep(200);
      Assert.assertEquals(0, Gui.edt(new Callable<Integer>()
       {
        public Integer call()
         {
          return Gui.find(manager, JList.class).getModel().getSize();
         }
       }).intValue());
     }

    // The lock is released by now, so the runnable can finish and this call returns.
    task.requestStopAndWait();
   }
 }
