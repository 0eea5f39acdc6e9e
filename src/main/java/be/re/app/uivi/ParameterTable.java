/*
 * Editable table of parameters that writes its rows back whenever they change. ParameterTableModel
 * calls tableChanged after each model event. tableChanged saves the whole table as an Object[][]
 * to the ParameterManager under this table's name, then notifies save listeners, and any error
 * goes to report listeners. No save happens while loading is set. Cut and paste raise bulkUpdate
 * so that their many row events end in a single save.
 */
package be.re.app.uivi;

import be.re.gui.reporter.ReportEnabled;
import be.re.gui.reporter.ReportEvent;
import be.re.gui.reporter.ReportListener;
import be.re.gui.util.ActionSpace;
import be.re.gui.util.EditableTable;
import be.re.util.EventMulticaster;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class ParameterTable extends EditableTable
                            implements ReportEnabled
{

  /**
   * Read by ParameterTableModel; while it is true, single model events do not trigger a save.
   */
  boolean bulkUpdate = false;
  private boolean loading = false;
  private ParameterManager manager = null;
  private String name;
  EventMulticaster reportListeners = new EventMulticaster();
  private EventMulticaster saveTableListeners = new EventMulticaster();
  /**
   * Set by the model when an event threw; each event resets it, so it reflects only the most
   * recent event.
   */
  boolean updateFailed = false;

  public ParameterTable()
  {
    this(null, new ActionSpace[0], new int[0]);
  }

  public ParameterTable(String name, ActionSpace[] actions, int[] keyCodes)
  {
    super(new ParameterTableModel(), actions, keyCodes);
    ((ParameterTableModel)getModel()).table = this;
    this.name = name;
  }

  public void addReportListener(ReportListener listener)
  {
    reportListeners.add(listener);
  }
  
  public void addSaveTableListener(SaveTableListener listener)
  {
    saveTableListeners.add(listener);
  }
  
  public boolean getLoading()
  {
    return loading;
  }
  
  public ParameterManager getParameterManager()
  {
    return manager;
  }
  
  public void removeReportListener(ReportListener listener)
  {
    reportListeners.remove(listener);
  }
  
  public void removeSaveTableListener(SaveTableListener listener)
  {
    saveTableListeners.remove(listener);
  }
  
  private void save()
  {
    if (!getLoading())
    {
      try
      {
        if (getParameterManager() != null)
        {
          // Without a manager the rows are not stored, but save listeners still receive the event.
          getParameterManager().setParameters(name, toArray(((DefaultTableModel)getModel()).getDataVector()));
        }
        saveTableListeners.dispatch(new SaveTableEvent(this));
      }
      catch (Throwable e)
      {
        // If setParameters throws, save listeners are not notified, and only the generic
        // save_error text is reported, not the exception's message.
        reportListeners.dispatch(new ReportEvent(this, Util.getResource("save_error")));
      }
    }
  }
  
  protected void setCutActionHandler(ActionSpace action)
  {
    action.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        bulkUpdate = true;
        try
        {
          cutAction();
          // Saves once at the end, and only when the last model event of the cut did not fail.
          if (!updateFailed)
          {
            tableChanged();
          }
        }
        finally
        {
          bulkUpdate = false;
        }
      }
    });
  }
  
  public void setLoading(boolean loading)
  {
    this.loading = loading;
  }

  public void setParameterManager(ParameterManager manager)
  {
    this.manager = manager;
  }

  protected void setPasteActionHandler(ActionSpace action)
  {
    action.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        bulkUpdate = true;
        try
        {
          pasteAction();
          // Same single-save rule as the cut handler.
          if (!updateFailed)
          {
            tableChanged();
          }
        }
        finally
        {
          bulkUpdate = false;
        }
      }
    });
  }
  
  void tableChanged()
  {
    save();
  }

  /**
   * Turns the model's Vector of row Vectors into one array per row. For example, 2 rows of 3 cells
   * give a 2x3 array, and an empty table gives a zero-length array.
   */
  private static Object[][] toArray(Vector vector)
  {
    Object[][] result = new Object[vector.size()][];
    for (int i = 0; i < result.length; i++)
    {
      result[i] =
          ((Vector)vector.get(i)).toArray(new Object[((Vector)vector.get(i)).size()]);
    }
    return result;
  }

}
