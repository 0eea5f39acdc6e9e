/*
 * A panel listing the tasks its dispatcher reports, with a Stop button that asks the selected
 * tasks to stop. Dispatcher calls started and ended from task threads; both queue the list change
 * on the event dispatch thread, and because Task reports the start before its thread begins, the
 * addition is always queued before the removal.
 */
package be.re.gui.task;

import be.re.gui.util.Util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists the running tasks of a dispatcher and stops the selected ones.
 */
public class Manager extends JPanel
 {
  private Dispatcher        dispatcher;
  private DefaultListModel  tasks = new DefaultListModel();
  private JList             list = new JList(tasks);
  private JButton           stopButton = new JButton(Util.getResource("stop"));

  public Manager()
   {
    super(new BorderLayout());

    JPanel      buttons = new JPanel();

    buttons.add(stopButton);
    add(new JScrollPane(list), BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
    stopButton.setEnabled(false);
    list.addListSelectionListener
     (
      new ListSelectionListener()
       {
        public void valueChanged(ListSelectionEvent e)
         {
          // Stop is usable only while at least one task is selected.
          stopButton.setEnabled(!list.isSelectionEmpty());
         }
       }
     );
    stopButton.addActionListener
     (
      new ActionListener()
       {
        public void actionPerformed(ActionEvent e)
         {
          // A task asked to stop stays listed until its thread ends and ended removes it.
          List  selected = list.getSelectedValuesList();

          for (int i = 0; i < selected.size(); i++)
           {
            ((Task) selected.get(i)).requestStop();
           }
         }
       }
     );
   }

  void ended(final Task task)
   {
    SwingUtilities.invokeLater
     (
      new Runnable()
       {
        public void run()
         {
          // removeElement drops the first equal entry and does nothing if the task is not listed.
          tasks.removeElement(task);
         }
       }
     );
   }

  public void setDispatcher(Dispatcher dispatcher)
   {
    // The old dispatcher is left first so one manager is never registered with two.
    if (this.dispatcher != null)
     {
      this.dispatcher.removeManager(this);
     }

    this.dispatcher = dispatcher;

    if (dispatcher != null)
     {
      dispatcher.addManager(this);
     }
   }

  void started(final Task task)
   {
    SwingUtilities.invokeLater
     (
      new Runnable()
       {
        public void run()
         {
          tasks.addElement(task);
         }
       }
     );
   }
 }
