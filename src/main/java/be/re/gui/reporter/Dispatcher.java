/*
 * Gathers report events from a container tree and hands them on. setContainer disconnects the
 * RecursiveEventListener from the old container and connects it to the new one, the listener
 * having been given this object, the event name "report" and a test that accepts ReportEnabled
 * objects; reports then arrive in report and go to the listeners added with addReportListener.
 * Changes of the container are announced to property change listeners.
 */
package be.re.gui.reporter;

import be.re.gui.util.RecursiveEventListener;
import be.re.util.Equal;
import be.re.util.EventMulticaster;

import java.awt.Container;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class Dispatcher implements ReportListener
{
  //----------------------------------------------------------------------------
  
  private Container container = null;
  private PropertyChangeSupport propertyChange = new PropertyChangeSupport(this);
  private EventMulticaster reportListenerList = new EventMulticaster();
  
  /**
   * The Equal test accepts any ReportEnabled object and ignores its reference data, which is null
   * here.
   */
  private RecursiveEventListener recursiveListener
    = new RecursiveEventListener(this,
                                 "report",
                                 new Equal()
                                 {
                                   public boolean equal(Object object,
                                                        Object refData)
                                   {
                                     return object instanceof ReportEnabled;
                                   }
                                 },
                                 null);
  
  //----------------------------------------------------------------------------
  
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    propertyChange.addPropertyChangeListener(listener);
  }
  
  //----------------------------------------------------------------------------
  
  public void addPropertyChangeListener(String name,
                                        PropertyChangeListener listener)
  {
    propertyChange.addPropertyChangeListener(name, listener);
  }
  
  //----------------------------------------------------------------------------

  public void addReportListener(ReportListener listener)
  {
    reportListenerList.add(listener);
  }
  
  //----------------------------------------------------------------------------
  
  public Container getContainer()
  {
    return container;
  }
  
  //----------------------------------------------------------------------------
  
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    propertyChange.removePropertyChangeListener(listener);
  }
  
  //----------------------------------------------------------------------------
  
  public void removePropertyChangeListener(String name,
                                           PropertyChangeListener listener)
  {
    propertyChange.removePropertyChangeListener(name, listener);
  }
  
  //----------------------------------------------------------------------------
    
  public void removeReportListener(ReportListener listener)
  {
    reportListenerList.remove(listener);
  }
  
  //----------------------------------------------------------------------------
  
  public void report(ReportEvent e)
  {
    // Forwards each report unchanged to the listeners added with addReportListener, such as a
    // LogReporter or ReporterBar.
    reportListenerList.dispatch(e);
  }

  //----------------------------------------------------------------------------
  
  public void setContainer(Container value)
  {
    // Moving to a new container first disconnects the old tree, so reports from it stop arriving.
    if (value == container)
      return;
    if (container != null)
      recursiveListener.disconnect(container);
    Container old = container;
    container = value;
    if (container != null)
      recursiveListener.connect(container);
    // Dispatcher is no Component, so it fires the container change through its own
    // PropertyChangeSupport.
    propertyChange.firePropertyChange("container", old, container);
  }
  
  //----------------------------------------------------------------------------
}
