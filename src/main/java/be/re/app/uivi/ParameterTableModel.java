/*
 * Table model that ties change events to its owning ParameterTable. Each event is fired and then
 * saved unless a cut or paste is running. A thrown error sets updateFailed and is reported with
 * its message. While table is null, events are not fired at all.
 */
package be.re.app.uivi;

import be.re.gui.reporter.ReportEvent;

import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

class ParameterTableModel extends DefaultTableModel
{

  ParameterTable table;

  public void fireTableChanged(TableModelEvent event)
  {
    if (table != null)
    {
      try
      {
        table.updateFailed = false;
        super.fireTableChanged(event);
        if (!table.bulkUpdate)
        {
          table.tableChanged();
        }
      }
      catch (Throwable e)
      {
        table.updateFailed = true;
        table.reportListeners.dispatch(new ReportEvent(table, e.getMessage()));
      }
    }
  }

}
