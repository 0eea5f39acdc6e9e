package be.re.util;

import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

/**
 * Looks up the bean event sets and properties of an object's class.
 */
public class Introspection
 {
  /**
   * The event set eventName of bean, or null when it has none.
   */
  public static EventSetDescriptor getEvent(Object bean, String eventName)
   {
    EventSetDescriptor[]     events;

    try
     {
      events = Introspector.getBeanInfo(bean.getClass()).getEventSetDescriptors();
     }
    catch(IntrospectionException e)
     {
      return null;
     }
    for(int i = 0; i < events.length; i++)
     if(events[i].getName().equals(eventName))
      return events[i];
    return null;
   }

  /**
   * The property propertyName of bean, or null when it has none.
   */
  public static PropertyDescriptor getProperty(Object bean, String propertyName)
   {
    PropertyDescriptor[]     properties;

    try
     {
      properties = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
     }
    catch(IntrospectionException e)
     {
      return null;
     }
    for(int i = 0; i < properties.length; i++)
     if(properties[i].getName().equals(propertyName))
      return properties[i];
    return null;
   }
 }
