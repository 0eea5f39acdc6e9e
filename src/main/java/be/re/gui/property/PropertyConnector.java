/*
 * Binds one property of a bean to a peer connector or, in subclasses, to a widget, passing values
 * both ways through JavaBeans introspection. setBean registers the connector as the bean's
 * property change listener by reflection, and setOtherConnector registers it on the peer;
 * propertyChange passes matching events to update, which by default writes the value into the own
 * bean with setPropertyValue. The tookInitiative flag is held during each write and each update,
 * so a change echoed back by the bean or the peer is dropped instead of looping. Write failures on
 * non-empty values are sent to report listeners as a ReportEvent carrying the configured error
 * message.
 */
package be.re.gui.property;

import be.re.gui.reporter.ReportEnabled;
import be.re.gui.reporter.ReportEvent;
import be.re.gui.reporter.ReportListener;
import be.re.gui.util.InvisibleComponent;
import be.re.util.BasicTypeToClass;
import be.re.util.EventMulticaster;
import be.re.util.Introspection;

import java.beans.EventSetDescriptor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;

public class PropertyConnector
  extends InvisibleComponent
  implements PropertyChangeListener, ReportEnabled
{
  //----------------------------------------------------------------------------
  
  protected Object bean = null;
  /**
   * An empty name means no usable property: getPropertyValue returns null and setPropertyValue
   * does nothing.
   */
  protected String beanProperty = "";
  protected PropertyDescriptor descriptor = null;
  
  private String errorMessage = "";
  private PropertyConnector otherConnector = null;
  protected EventMulticaster reportListenerList = new EventMulticaster();
  /**
   * True while this connector is writing or updating; any change that comes back during that time
   * is ignored, which stops a loop between bean, peer and widget.
   */
  private boolean tookInitiative = false;
  
  //----------------------------------------------------------------------------
  
  public void addReportListener(ReportListener listener)
  {
    reportListenerList.add(listener);
  }
  
  //----------------------------------------------------------------------------
  
  public Object getBean()
  {
    return bean;
  }
  
  //----------------------------------------------------------------------------
  
  public String getBeanProperty()
  {
    return beanProperty;
  }
  
  //----------------------------------------------------------------------------
  
  public String getErrorMessage()
  {
    return errorMessage;
  }
    
  //----------------------------------------------------------------------------
  
  public PropertyConnector getOtherConnector()
  {
    return otherConnector;
  }
  
  //----------------------------------------------------------------------------
  
  public Object getPropertyValue()
  {
    try
    {
      if (bean == null || beanProperty.equals(""))
        return null;
      // Any failure, such as a property with no read method, ends in the empty catch and yields
      // null, just like an unset bean.
      return descriptor.getReadMethod().invoke(bean, (Object[])null);
    }
    catch (Exception e) {}
    
    return null;
  }
  
  //----------------------------------------------------------------------------
  
  public void propertyChange(PropertyChangeEvent e)
  {
    // Only two sources are accepted: the bound bean reporting the bound property by name, or the
    // peer connector under any property name.
    if (!tookInitiative)
      if ((e.getSource().equals(getBean()) &&
           beanProperty.equals(e.getPropertyName()))
          ||
          e.getSource().equals(getOtherConnector()))
      {
        tookInitiative = true;
        try
        {
          update(e.getNewValue());
        }
        finally
        {
          tookInitiative = false;
        }
      }
  }

  //----------------------------------------------------------------------------
    
  public void removeReportListener(ReportListener listener)
  {
    reportListenerList.remove(listener);
  }
  
  //----------------------------------------------------------------------------
  
  public void setBean(Object bean)
  {
    // The listener is detached from the old bean through its propertyChange event set found by
    // introspection; a bean without one, or a failing call, is passed over silently.
    if (this.bean != null)
    {
      try
      {
        EventSetDescriptor descr
          = Introspection.getEvent(this.bean, "propertyChange");
        if (descr != null)
          descr.getRemoveListenerMethod().invoke(this.bean, this);
      }
      catch (Throwable e) {}
    }
    this.bean = bean;
    // Resolves the kept property name against the new bean, clearing it to empty when the new bean
    // has no such property.
    setBeanProperty(beanProperty);
    if (this.bean != null)
    {
      try
      {
        EventSetDescriptor descr
          = Introspection.getEvent(this.bean, "propertyChange");
        if (descr != null)
          descr.getAddListenerMethod().invoke(this.bean, this);
      }
      catch (Throwable e) {}
    }
  }
  
  //----------------------------------------------------------------------------
  
  public void setBeanProperty(String beanProperty)
  {
    this.beanProperty = beanProperty;
    // Without a bean the name is only stored; setBean resolves it once a bean arrives.
    if (bean == null)
      return;
    this.descriptor = Introspection.getProperty(bean, beanProperty);
    if (descriptor == null)
      this.beanProperty = "";
  }
  
  //----------------------------------------------------------------------------
  
  public void setErrorMessage(String errorMessage)
  {
    this.errorMessage = errorMessage;
  }
  
  //----------------------------------------------------------------------------
  
  public void setOtherConnector(PropertyConnector value)
  {
    // Setting the same peer again is a no-op, so the connector is never registered twice on it.
    if (otherConnector == value)
      return;
    if (otherConnector != null)
      otherConnector.removePropertyChangeListener(this);
    otherConnector = value;
    if (otherConnector != null)
      otherConnector.addPropertyChangeListener(this);
  }

  //----------------------------------------------------------------------------
  
  public void setPropertyValue(Object value)
  {
    if (bean == null || beanProperty.equals(""))
      return;
    if (tookInitiative)
      return;
    tookInitiative = true;
    try
    {
      Object currentValue = getPropertyValue();
      // Writes only on a real change, judged by equals: for example text "5" against a current
      // Integer 5 is unequal and is written, while two nulls or equal values skip the write.
      if ((value == null && currentValue != null) ||
          (value != null && !value.equals(currentValue)))
      {
        // The stored value is built from value.toString() with the String constructor of the class
        // BasicTypeToClass returns for the property type; null is stored as it is. A type without
        // such a constructor ends in the catch below.
        descriptor.getWriteMethod().invoke(
          bean,
          new Object[]
          {
            value == null ? null : BasicTypeToClass.basicTypeToClass(descriptor.getPropertyType())
            .
            getDeclaredConstructor(new Class[] { String.class }).
            newInstance(new Object[] { value.toString() })
          });
      }
    }
    catch (Exception e)
    {
      // A failure on null or empty text is not reported, so a cleared input raises no error
      // message.
      if (value != null && !value.toString().equals(""))
        reportListenerList.dispatch(new ReportEvent(this, getErrorMessage()));
    }
    finally
    {
      // Released in finally so a failed write leaves the connector able to write again.
      tookInitiative = false;
    }
  }
  
  //----------------------------------------------------------------------------
  
  protected void update(Object newValue)
  {
    // By default an incoming value is written to this connector's own bean. Subclasses override
    // this to push it into a widget instead. The guard propertyChange holds is released first, so
    // the write is not taken for an echo; setPropertyValue holds it again while it writes.
    tookInitiative = false;
    setPropertyValue(newValue);
  }
  
  //----------------------------------------------------------------------------
}
