package be.re.util;

import java.util.EventListener;
import java.util.EventObject;

/**
 * An event that knows which method of a listener it goes to, so EventMulticaster can deliver it.
 */
public abstract class DispatchableEvent extends EventObject
 {
  public DispatchableEvent(Object source)
   {
    super(source);
   }

  public abstract void dispatch(EventListener listener);
 }
