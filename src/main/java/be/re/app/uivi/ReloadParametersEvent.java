/*
 * Event that calls reload on a ReloadParametersListener when dispatched to it.
 */
package be.re.app.uivi;

import be.re.util.DispatchableEvent;

import java.util.EventListener;

class ReloadParametersEvent extends DispatchableEvent
{

  ReloadParametersEvent(Object source)
  {
    super(source);
  }
  
  public void dispatch(EventListener listener)
  {
    ((ReloadParametersListener)listener).reload(this);
  }

}
