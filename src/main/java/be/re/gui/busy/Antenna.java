package be.re.gui.busy;

import be.re.gui.util.InvisibleComponent;
import be.re.util.EventMulticaster;
import be.re.util.Introspection;

/**
 * This class attaches to a {@link BusyEnabled} object. It immediately attaches
 * to it at installation and dispatches any resulting {@link BusyEvent}s to
 * several {@link BusyListener}s.
 * <p>
 * <b>Properties:</b>
 * <table border="1" width="100%">
 *  <tr>
 *   <td valign="top"><b>Property</b></td>
 *   <td><b>Description</b></td>
 *  </tr>
 *  <tr>
 *   <td valign="top"><b>busySender</b></td>
 *   <td>
 *    The source of busy events to distribute. The source should be an instance
 *    of a class which has events called <code>busy</code> of type
 *    {@link BusyEvent} and <code>done</code> of type {@link BusyEvent}. It may
 *    have other events.
 *   </td>
 *  </tr>
 * </table>
 *
 */

public
class Antenna
extends InvisibleComponent
implements BusyEnabled,
           BusyListener {

  /**
   * List of {@link BusyListener}s.
   */

  private
  EventMulticaster busyListeners = new EventMulticaster();

  /**
   * The source of busy events.
   */

  private
  Object busySender = null;

  /**
   * Adds a busy listener. If the listener is already registered, a
   * second registration is ignored.
   *
   * @param listener  Busy listener to add.
   */

  public
  void addBusyListener(BusyListener listener) {
    // The listener is added to the same multicaster that busy and done dispatch to, so it receives
    // both kinds of event.
    busyListeners.add(listener);
  }

  /**
   * Send busy event to all registered {@link BusyListener}s.
   *
   * @param e  Busy event.
   */

  public
  void busy(BusyEvent e) {
    // Every event is forwarded unfiltered. Collapsing a series into its first busy and last done
    // is left to listeners such as Dispatcher.
    busyListeners.dispatch(e);
  }

  /**
   * Send done event to all registered {@link BusyListener}s.
   *
   * @param e  Done event.
   */

  public
  void done(BusyEvent e) {
    busyListeners.dispatch(e);
  }

  /**
   * Returns the source of busy events.
   *
   * @return  Busy event source.
   */

  public
  Object getBusySender() {
    return busySender;
  }

  /**
   * Removes a busy listener. If the listener isn't registered in the
   * first place, the method does nothing.
   *
   * @param listener  Busy listener to remove.
   */

  public
  void removeBusyListener(BusyListener listener) {
    busyListeners.remove(listener);
  }

  /**
   * Sets the source of busy events. When the new value is not an object with
   * a <code>busy</code> event, the method does nothing.
   *
   * @param value  Busy event source.
   */

  public
  void setBusySender(Object value) {

    Object old;

    // Nothing happens, and no property change fires, when value is the current sender or is a
    // non-null object without a busy event.
    if ((busySender != value) && (
        (value == null) ||
        (Introspection.getEvent(value, "busy") != null))) {
      // Detach from the old sender before switching, so that it stops delivering events here.
      if (busySender != null) {
        try {
          Introspection.getEvent(
            busySender, "busy").getRemoveListenerMethod().invoke(
            busySender, new Object [] {this});
        }
        catch (Throwable e) {
          // When removal fails, busySender keeps its old value.
          throw new RuntimeException(e);
        }
      }
      old = busySender;
      busySender = value;
      if (busySender != null) {
        // When registration fails, busySender already holds the new value and no property change
        // is fired.
        try {
          Introspection.getEvent(
            busySender, "busy").getAddListenerMethod().invoke(
            busySender, new Object [] {this});
        }
        catch (Throwable e) {
          throw new RuntimeException(e);
        }
      }
      // Reached only after both the detach and the attach succeeded.
      firePropertyChange("busySender", old, busySender);
    }
  }
}
