/*
 * Event that carries the action arrays from before and after a change, handing back the same array
 * references it was built with.
 */
package be.re.app.uivi;

import be.re.util.DispatchableEvent;

import java.util.EventListener;

class ActionsChangedEvent
  extends DispatchableEvent
{
  ActionsChangedEvent(Object source, Action[] oldActions, Action[] newActions)
  {
    super(source);
    this.oldActions = oldActions;
    this.newActions = newActions;
  }

  /**
   * The listener is cast, so only an ActionsChangedListener may be dispatched to.
   */
  public void dispatch(EventListener listener)
  {
    ((ActionsChangedListener)listener).changed(this);
  }

  public Action[] getNewActions()
  {
    return(this.newActions);
  }

  public Action[] getOldActions()
  {
    return(this.oldActions);
  }

  private Action[] newActions;
  private Action[] oldActions;
}
