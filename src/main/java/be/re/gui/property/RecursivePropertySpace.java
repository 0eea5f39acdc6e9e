/*
 * Keeps one named property in step across the components of a container tree. setPropertyName
 * builds a RecursiveEventListener with this object, the event name "propertyChange" and a test
 * that accepts components having that property, limited with oneLevel to the container and its
 * direct children; connecting it to the container lets changes reach propertyChange. A change of
 * the named property is then written through the write method of each other connected component,
 * with stopListening dropping the changes those writes raise. The setters disconnect and reconnect
 * so the connected set matches the current settings, and setPropertyName must run before anything
 * is connected.
 */
package be.re.gui.property;

import be.re.gui.util.RecursiveEventListener;
import be.re.util.Equal;
import be.re.util.Introspection;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;

public class RecursivePropertySpace implements PropertyChangeListener
{
  //----------------------------------------------------------------------------
  
  private Container container = null;
  private boolean oneLevel = false;
  private String propertyName = null;
  private RecursiveEventListener recursiveListener = null;
  /**
   * Set while values are being copied, so the change events those writes raise are ignored instead
   * of being copied again.
   */
  private boolean stopListening = false;

  //----------------------------------------------------------------------------
  
  public Container getContainer()
  {
    return container;
  }
  
  //----------------------------------------------------------------------------
  
  public boolean getOneLevel()
  {
    return oneLevel;
  }
  
  //----------------------------------------------------------------------------
  
  public String getPropertyName()
  {
    return propertyName;
  }
  
  //----------------------------------------------------------------------------
  
  public synchronized void propertyChange(PropertyChangeEvent e)
  {
    if (stopListening)
      return;
    // Until setPropertyName has built the listener, or while no container is set, changes are
    // ignored.
    if (container == null || recursiveListener == null)
      return;
    if (propertyName.equals(e.getPropertyName()))
    {
      stopListening = true;
      try
      {
        Component components[] = recursiveListener.getConnected();
        for (int i = 0; i < components.length; i++)
          updateComponent(components[i], e);
      }
      finally
      {
        stopListening = false;
      }
    }
  }

  //----------------------------------------------------------------------------
  
  public void setContainer(Container value)
  {
    if (value == container)
      return;
    // The container is only stored when no listener exists yet; setPropertyName connects it later.
    if (recursiveListener != null)
    {
      if (container != null)
        recursiveListener.disconnect(container);
      container = value;
      if (container != null)
        recursiveListener.connect(container);
    }
    else
      container = value;
  }

  //----------------------------------------------------------------------------
  
  public void setOneLevel(boolean value)
  {
    if (oneLevel == value)
      return;
    // The Equal test reads oneLevel when it runs, so the tree is disconnected and connected again
    // to apply the new value.
    if (container != null && recursiveListener != null)
    {
      recursiveListener.disconnect(container);
      oneLevel = value;
      recursiveListener.connect(container);
    }
    else
      oneLevel = value;
  }

  //----------------------------------------------------------------------------
  
  public void setPropertyName(String value)
  {
    if ((propertyName == null && value == null) ||
        (propertyName != null && propertyName.equals(value)))
      return;
    if (container != null && recursiveListener != null)
      recursiveListener.disconnect(container);
    propertyName = value;
    recursiveListener
      = new RecursiveEventListener(
          this,
          "propertyChange",
          new Equal()
          {
            public boolean equal(Object object, Object refData)
            {
              // With oneLevel, a component inside a sub-panel S of the container is rejected
              // because its parent is S, while S itself and the container pass; any component must
              // also have the named property.
              return
                ((!oneLevel
                   ||
                   ((Component)object).getParent() == container
                   ||
                   object == container)
                  &&
                  Introspection.getProperty(object, (String)refData) != null);
            }
          },
          propertyName);
    if (container != null)
      recursiveListener.connect(container);
  }

  //----------------------------------------------------------------------------
  
  private void updateComponent(Component component, PropertyChangeEvent e)
  {
    // The component that fired the change already holds the value and is not written.
    if (component == e.getSource())
      return;
    try
    {
      PropertyDescriptor property
        = Introspection.getProperty(component, propertyName);
      if (property != null)
        property.getWriteMethod().invoke(component, e.getNewValue());
    }
    catch (Throwable e0) {}
  }
  
  //----------------------------------------------------------------------------
}
