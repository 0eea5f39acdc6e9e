/*
 * Event ParameterTable sends after saving; dispatch hands it to SaveTableListener.save.
 */
package be.re.app.uivi;

import be.re.util.DispatchableEvent;

import java.util.EventListener;

class SaveTableEvent extends DispatchableEvent
{

  SaveTableEvent(Object source)
  {
    super(source);
  }
  
  public void dispatch(EventListener listener)
  {
    ((SaveTableListener)listener).save(this);
  }

}
