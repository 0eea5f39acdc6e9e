package be.re.gui.busy;

import be.re.gui.util.RecursiveEventListener;
import be.re.util.Equal;
import be.re.util.EventMulticaster;

import java.awt.Container;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * This class listens to {@link BusyEvent}s in the user interface, and forwards
 * the first busy and the last done event of each busy-done series to the
 * registered {@link BusyListener}s.
 * If the latter are LED's, the LED's will show the status of the user
 * interface. The class listens to all user interface components it can find in
 * the user interface. This means that all GUI components must implement the
 * {@link BusyEnabled} interface in order to trigger the associated events.
 * <p>
 * The busyness must be restricted to a container. By doing so, the
 * dispatcher can be used several times in one user interface, without
 * interfering with about any other. For example, a tree pane with an
 * associated table pane will have two dispatchers with their own {@link LED}s.
 * Each dispatcher is suppose to listen to its own component hierarchy.
 * <p>
 * <b>Properties:</b>
 * <table border="1" width="100%">
 *  <tr>
 *   <td valign="top"><b>Property</b></td>
 *   <td><b>Description</b></td>
 *  </tr>
 *  <tr>
 *   <td valign="top"><b>container</b></td>
 *   <td>
 *    The {@link java.awt.Container} to listen to. The default is no
 *    container, and no components will be listened to. The property is a
 *    convenient way of changing the listening tree of components from the GUI
 *    builder. The change will result in disconnecting from the old container
 *    and connecting to the new one.
 *   </td>
 *  </tr>
 * </table>
 *
 */

public
class Dispatcher
implements BusyListener {

  /**
   * Number of busy events minus number of done events.
   */

  private
  int busyCount = 0;

  /**
   * Busy listener list.
   */

  private
  EventMulticaster busyListenerList = new EventMulticaster();

  /**
   * The container to listen to.
   */

  private
  Container container = null;

  /**
   * Class responsible for property change notifications.
   */

  private
  PropertyChangeSupport propertyChange = new PropertyChangeSupport(this);

  /**
   * Object responsible for listening to {@link BusyEvent}s of the components
   * in the user interface. This object is recursive.
   */

  private
  RecursiveEventListener recursiveListener = new RecursiveEventListener(
    this, "busy", new Equal() {
      // Only objects that implement BusyEnabled pass this filter.
      public
      boolean equal(Object object, Object refData) {
        return object instanceof BusyEnabled;
      }
    }, null);

  /**
   * Adds a busy listener. If the listener is already registered, a
   * second registration is ignored.
   *
   * @param listener  Busy listener to add.
   */

  public
  void addBusyListener(BusyListener listener) {
    // Listeners get only the first busy and the last done of each series, not every event.
    busyListenerList.add(listener);
  }

  /**
   * Adds a property change listener. If the listener is already registered, a
   * second registration is ignored.
   *
   * @param listener  Property change listener to add.
   */

  public
  void addPropertyChangeListener(PropertyChangeListener listener) {
    // Listeners added here are notified of container changes made through setContainer.
    propertyChange.addPropertyChangeListener(listener);
  }

  /**
   * Adds a property change listener for a named property. If the listener is
   * already registered, a second registration is ignored. If the property is
   * <code>null</code>, the method does nothing.
   *
   * @param name      Property name.
   * @param listener  Property change listener to add.
   */

  public
  void addPropertyChangeListener(
    String name, PropertyChangeListener listener) {
    propertyChange.addPropertyChangeListener(name, listener);
  }

  /**
   * Implementation of the inherited method. This method dispatches the event
   * to all {@link BusyListener}s when the number of busy events minus the
   * number of done events is one (i.e. the first busy event).
   */

  public synchronized
  void busy(BusyEvent e) {
    // Only the step from 0 to 1 is forwarded. For example, busy, busy, done, done gives counts 1,
    // 2, 1, 0, so one busy is sent at the first event and one done at the last. Synchronization
    // keeps the count and the dispatch consistent when events arrive from several threads.
    if (++busyCount == 1) {
      busyListenerList.dispatch(e);
    }
  }

  /**
   * Implementation of the inherited method. This method dispatches the event
   * to all {@link BusyListener}s when the number of busy events minus the
   * number of done events is zero (i.e. the last done event).
   */

  public synchronized
  void done(BusyEvent e) {
    // A done while the count is 0 is ignored, so the count never goes negative and an unmatched
    // done is never forwarded.
    if ((busyCount > 0) && (--busyCount == 0)) {
      busyListenerList.dispatch(e);
    }
  }

  /**
   * Returns the container to listen to.
   *
   * @return  Container.
   */

  public
  Container getContainer() {
    return container;
  }

  /**
   * Removes a busy listener. If the listener isn't registered in the first
   * place, the method does nothing.
   *
   * @param listener  Busy listener to remove.
   */

  public
  void removeBusyListener(BusyListener listener) {
    busyListenerList.remove(listener);
  }

  /**
   * Removes a property change listener. If the listener isn't registered in
   * the first place, the method does nothing.
   *
   * @param listener  Property change listener to remove.
   */

  public
  void removePropertyChangeListener(PropertyChangeListener listener) {
    propertyChange.removePropertyChangeListener(listener);
  }

  /**
   * Removes a property change listener. If the listener isn't registered in
   * the first place, the method does nothing.
   *
   * @param name      Property name.
   * @param listener  Property change listener to remove.
   */

  public
  void removePropertyChangeListener(
    String name, PropertyChangeListener listener) {
    propertyChange.removePropertyChangeListener(name, listener);
  }

  /**
   * Sets the container to listen to.
   *
   * @param value  Container.
   */

  public
  void setContainer(Container value) {
    // The comparison is by identity. Setting the same container again neither reconnects nor fires
    // an event.
    if (value != container) {
      if (container != null) {
        // Disconnect before the field is replaced, because the old container can only be reached
        // through it.
        recursiveListener.disconnect(container);
      }
      Container old = container;
      container = value;
      if (container != null) {
        recursiveListener.connect(container);
      }
      // The event is fired after the new container is connected, so listeners see the new state.
      propertyChange.firePropertyChange("container", old, container);
    }
  }
}
