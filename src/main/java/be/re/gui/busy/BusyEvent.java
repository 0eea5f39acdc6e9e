package be.re.gui.busy;

import be.re.util.DispatchableEvent;

import java.util.EventListener;

/**
 * This is the event that indicates the busyness or done state of
 * {@link BusyEnabled} objects.
 *
 */

public
class BusyEvent
extends DispatchableEvent {

  /**
   * Class field describing a <code>busy</code> event.
   */

  public
  final static int BUSY = 1;

  /**
   * Class field describing a <code>done</code> event.
   */

  public
  final static int DONE = 2;

  /**
   * Event type (<code>busy</code> or <code>done</code>).
   */

  private
  int id;

  /**
   * id should be BUSY or DONE. Other values are accepted here, but dispatch then calls nothing.
   */
  public
  BusyEvent(Object source, int id) {
    super(source);
    this.id = id;
  }

  public
  void dispatch(EventListener listener) {
    // An id other than BUSY or DONE reaches no listener method. The listener must be a
    // BusyListener, or the cast throws.
    switch (id) {
      case BUSY:
        ((BusyListener)listener).busy(this);
        break;
      case DONE:
        ((BusyListener)listener).done(this);
        break;
    }
  }
}
