/*
 * Panel that lists the WebDAV monitor's records and lets the user release selected ones. The list
 * is rebuilt from monitor.getRecords() whenever the monitor reports a change and whenever the list
 * gains focus. Each rebuild preselects records whose timestamp is more than fifteen minutes old
 * and tells Uivi whether there are any. A button, a popup item and Cmd-R or Ctrl-R share one
 * ActionSpace, which is enabled only while something is selected. The action runs on a new thread
 * and marks the selected records for removal between startBusy and endBusy.
 */
package be.re.app.uivi;

import be.re.app.uivi.WebDAVMonitor.ChangedEvent;
import be.re.app.uivi.WebDAVMonitor.ChangedListener;
import be.re.app.uivi.WebDAVMonitor.Record;
import be.re.gui.util.ActionSpace;
import be.re.gui.util.PopupUtil;
import be.re.util.Array;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Reservations extends JPanel
{

  private JList listBox = new JList(new DefaultListModel());

  public Reservations(final Uivi uivi, final WebDAVMonitor monitor)
  {
    final JButton button = new JButton();
    final JMenuItem item = new JMenuItem();
    final JPanel panel = new JPanel();
    final JPopupMenu popupMenu = new JPopupMenu();
    final ActionSpace releaseAction = new ActionSpace();
    final JScrollPane scrollPane = new JScrollPane(listBox);
    // Command on Mac, Control elsewhere; the tooltip below names the same key.
    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                                               (be.re.util.Util.isMac() ?
                                                KeyEvent.META_MASK :
                                                KeyEvent.CTRL_MASK)));
    button.setToolTipText((be.re.util.Util.isMac() ? "\u2318R" : "Ctrl-R"));
    popupMenu.add(item);
    PopupUtil.registerPopupMenu(listBox, popupMenu);
    releaseAction.add(button);
    releaseAction.add(item);
    releaseAction.setText(Util.getResource("label_release"));
    releaseAction.setEnabled(false);
    releaseAction.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        Thread thread = new Thread(new Runnable()
        {
          public void run()
          {
            // endBusy sits in finally, so the busy calls stay paired even if release throws.
            uivi.startBusy();
            try
            {
              release(monitor);
            }
            finally
            {
              uivi.endBusy();
            }
          }
        });
        thread.start();
      }
    });
    listBox.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent event)
      {
        // getSelectedValue is null when nothing is selected, so the action is usable only while
        // there is a selection.
        releaseAction.setEnabled(listBox.getSelectedValue() != null);
      }
    });
    // Bound in the window-wide map, so the key works whenever the window has focus, not only when
    // the list does.
    listBox.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(item.getAccelerator(),
                                                          "release");
    listBox.getActionMap().put("release", releaseAction);
    listBox.addFocusListener(new FocusAdapter()
    {
      public void focusGained(FocusEvent event)
      {
        // Captured before updateList, which clears the model and with it the selection.
        Record[] selection = getSelection();
        updateList(monitor.getRecords(), uivi);
        select(selection);
      }
    });
    monitor.addChangedListener(new ChangedListener()
    {
      public void changed(ChangedEvent event)
      {
        // Unlike on focus gain, the user's selection is not restored here, so only long
        // reservations end up selected.
        updateList(monitor.getRecords(), uivi);
      }
    });
    // Stacks the list, a 5-pixel gap, the button row and a 10-pixel gap vertically.
    listBox.setBorder(new EmptyBorder(5, 5, 5, 5));
    scrollPane.setBorder(null);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(scrollPane);
    add(Box.createRigidArea(new Dimension(0, 5)));
    add(panel);
    add(Box.createRigidArea(new Dimension(0, 10)));
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    panel.add(button);
  }
  
  private Record[] getSelection()
  {
    // Each selected value is cast to Record; the result is empty when nothing is selected.
    Object[] objects = listBox.getSelectedValues();
    Record[] result = new Record[objects.length];
    for (int i = 0; i < result.length; i++)
    {
      result[i] = (Record)objects[i];
    }
    return result;
  }
  
  private void release(WebDAVMonitor monitor)
  {
    Record[] records = getSelection();
    for (int i = 0; i < records.length; i++)
    {
      // Only marks each record through the monitor; the list itself is not changed here apart from
      // clearing the selection.
      monitor.setToRemove(records[i], true);
    }
    listBox.clearSelection();
  }

  private void select(Record[] records)
  {
    // The user's selection, when there is one, takes the place of the one updateList made.
    if (records.length > 0)
    {
      listBox.clearSelection();
    }
    // Selects each list entry that Array.inArray finds in records. When records is empty, the
    // long-reservation selection made by updateList stays.
    for (int i = 0; i < listBox.getModel().getSize(); i++)
    {
      if (Array.inArray(records, listBox.getModel().getElementAt(i)))
      {
        listBox.addSelectionInterval(i, i);
      }
    }
  }
  
  private void updateList(Record[] records, Uivi uivi)
  {
    int[] indices = new int[0];
    ((DefaultListModel)listBox.getModel()).clear();
    for (int i = 0; i < records.length; i++)
    {
      ((DefaultListModel)listBox.getModel()).addElement(records[i]);
      // 900000 ms is 15 minutes, so a record stamped 20 minutes ago is 1200000 ms old and gets
      // selected.
      if ((System.currentTimeMillis() - records[i].timestamp) > 900000)
      {
        indices = Array.append(indices, i);
      }
    }
    listBox.setSelectedIndices(indices);
    // True when at least one record passed the threshold.
    uivi.markLongReservations(indices.length > 0);
  }

}
