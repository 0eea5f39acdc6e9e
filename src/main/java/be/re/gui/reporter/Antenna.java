/*
 * Relays report events: setReportSender subscribes this object to the report event of any object
 * that introspection shows to have one, and each report received is forwarded unchanged to this
 * antenna's own listeners. Reflection failures while subscribing or unsubscribing are rethrown as
 * RuntimeException, and a completed change fires a reportSender property change.
 */
package be.re.gui.reporter;

import be.re.gui.util.InvisibleComponent;
import be.re.util.EventMulticaster;
import be.re.util.Introspection;

public class Antenna
  extends InvisibleComponent
  implements ReportEnabled, ReportListener
{
  //----------------------------------------------------------------------------
  
  private EventMulticaster reportListeners = new EventMulticaster();
  private Object reportSender = null;
  
  //----------------------------------------------------------------------------
  
  public void addReportListener(ReportListener listener)
  {
    reportListeners.add(listener);
  }
  
  //----------------------------------------------------------------------------
  
  public Object getReportSender()
  {
    return reportSender;
  }
  
  //----------------------------------------------------------------------------
  
  public void removeReportListener(ReportListener listener)
  {
    reportListeners.remove(listener);
  }
  
  //----------------------------------------------------------------------------
  
  public void report(ReportEvent e)
  {
    // Received events are passed on through the multicaster without change.
    reportListeners.dispatch(e);
  }
  
  //----------------------------------------------------------------------------
  
  public void setReportSender(Object value)
  {
    if (reportSender == value)
      return;
    // An object with no report event set is refused silently: the old sender stays subscribed and
    // no property change fires.
    if (value != null)
      if (Introspection.getEvent(value, "report") == null)
        return;
    if (reportSender != null)
    {
      try
      {
        Introspection.getEvent(reportSender, "report").getRemoveListenerMethod().
          invoke(reportSender, this);
      }
      catch (Throwable e)
      {
        throw new RuntimeException(e);
      }
    }
    Object old = reportSender;
    reportSender = value;
    if (reportSender != null)
    {
      try
      {
        Introspection.getEvent(reportSender, "report").getAddListenerMethod().
          invoke(reportSender, this);
      }
      catch (Throwable e)
      {
        throw new RuntimeException(e);
      }
    }
    firePropertyChange("reportSender", old, reportSender);
  }

  //----------------------------------------------------------------------------
}
