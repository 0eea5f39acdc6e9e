package be.re.util;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * A list of listeners to which events are dispatched synchronously, in the order of
 * registration.
 */
public class EventMulticaster
 {
  private List<EventListener>  listeners = new ArrayList<EventListener>();

  /**
   * A listener that is already registered is not added again.
   */
  public synchronized void add(EventListener listener)
   {
    if(!listeners.contains(listener))
     listeners.add(listener);
   }

  /**
   * Listeners may add or remove listeners while the event is dispatched: the event goes to those
   * registered when the dispatch started.
   */
  public void dispatch(DispatchableEvent event)
   {
    EventListener[]    snapshot;

    synchronized(this)
     {
      snapshot = listeners.toArray(new EventListener[0]);
     }
    for(int i = 0; i < snapshot.length; i++)
     event.dispatch(snapshot[i]);
   }

  public synchronized void remove(EventListener listener)
   {
    listeners.remove(listener);
   }
 }
