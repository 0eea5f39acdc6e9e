package be.re.gui.busy;

import java.awt.Component;
import java.awt.Cursor;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class listens to {@link BusyEvent}s and shows a wait cursor over the
 * component that is busy.
 * <p>
 * <b>Properties:</b>
 * <table border="1" width="100%">
 *  <tr>
 *   <td valign="top"><b>Property</b></td>
 *   <td><b>Description</b></td>
 *  </tr>
 *  <tr>
 *   <td valign="top"><b>dispatcher</b></td>
 *   <td>
 *    The {@link Dispatcher} to listen to. The default is no dispatcher, and no
 *    containers with components will be listened to. The property is a
 *    convenient way of changing the listening dispatcher from the GUI
 *    builder.
 *   </td>
 *  </tr>
 * </table>
 *
 */

public
class WaitCursor
implements BusyListener {

  /**
   * Table of busy components with the cursors they had before.
   */

  private
  Hashtable components = new Hashtable();

  /**
   * The dispatcher to listen to.
   */

  private
  Dispatcher dispatcher = null;

  /**
   * Class responsible for property change notifications.
   */

  private
  PropertyChangeSupport propertyChange = new PropertyChangeSupport(this);

  /**
   * The cursor to put over {@link BusyEnabled} components.
   */

  private
  Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);

  /**
   * Adds a property change listener. If the listener is already registered, a
   * second registration is ignored.
   *
   * @param listener  Property change listener to add.
   */

  public
  void addPropertyChangeListener(PropertyChangeListener listener) {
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
   * Implementation of the inherited method. The component which fired the
   * {@link BusyEvent} gets the wait cursor. Its previous cursor is
   * remembered.
   */

  public synchronized
  void busy(BusyEvent e) {
    // Sources that are not Components are ignored.
    if (e.getSource() instanceof Component) {
      Component component = (Component)e.getSource();
      // The cursor the component had before is saved, so done can put it back.
      components.put(component, component.getCursor());
      // One shared wait cursor instance is used for every busy component.
      component.setCursor(waitCursor);
    }
  }

  /**
   * Implementation of the inherited method. The dispatcher forwards only the
   * last done, which may come from another component than the first busy, so
   * every remembered cursor is put back.
   */

  public synchronized
  void done(BusyEvent e) {
    for (Enumeration i = components.keys(); i.hasMoreElements();) {
      Component component = (Component)i.nextElement();
      component.setCursor((Cursor)components.get(component));
    }
    components.clear();
  }

  /**
   * Return the listened dispatcher.
   *
   * @return  Dispatcher.
   */

  public
  Dispatcher getDispatcher() {
    return dispatcher;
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
   * Sets the listened dispatcher.
   *
   * @param value  Dispatcher.
   */

  public
  void setDispatcher(Dispatcher value) {

    Dispatcher old;

    // There is no identity check here. Setting the same dispatcher removes and re-adds this
    // listener.
    if (dispatcher != null) {
      dispatcher.removeBusyListener(this);
    }
    old = dispatcher;
    dispatcher = value;
    if (dispatcher != null) {
      dispatcher.addBusyListener(this);
    }
    // PropertyChangeSupport suppresses the event when old and new are equal and non-null.
    propertyChange.firePropertyChange("dispatcher", old, dispatcher);
  }
}
