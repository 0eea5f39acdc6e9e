package be.re.gui.locale;

import be.re.gui.util.RecursiveEventDispatcher;
import be.re.util.EventMulticaster;

import java.awt.Container;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * This class receives {@link LocaleChangeEvent}s and forwards them to the
 * registered {@link LocaleChangeListener}s and to the components in the
 * container that implement the {@link LocaleChangeListener} interface.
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
 *    The {@link java.awt.Container} to dispatch to. The default is no
 *    container, and no components will be reached. The property is a
 *    convenient way of changing the tree of components from the GUI
 *    builder. The change will result in disconnecting from the old container
 *    and connecting to the new one.
 *   </td>
 *  </tr>
 * </table>
 *
 */

public
class Dispatcher
implements LocaleChangeListener {

  /**
   * The container to listen to.
   */

  private
  Container container = null;

  /**
   * Locale change listener list.
   */

  private
  EventMulticaster localeChangeListenerList = new EventMulticaster();

  /**
   * Class responsible for property change notifications.
   */

  private
  PropertyChangeSupport propertyChange = new PropertyChangeSupport(this);

  /**
   * Object responsible for distributing {@link LocaleChangeEvent}s to the
   * components in the user interface. This object is recursive.
   */

  private
  RecursiveEventDispatcher recursiveDispatcher
    = new RecursiveEventDispatcher(LocaleChangeListener.class);

  /**
   * Adds a locale change listener. If the listener is already registered, a
   * second registration is ignored.
   *
   * @param listener  Locale change listener to add.
   */

  public
  void addLocaleChangeListener(LocaleChangeListener listener) {
    // These listeners are notified before the components in the container.
    localeChangeListenerList.add(listener);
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
   * Returns the container to listen to.
   *
   * @return  Container.
   */

  public
  Container getContainer() {
    // Chooser uses this container to lay out the interface again after a locale change.
    return container;
  }

  /**
   * Implementation of the inherited method. This method dispatches the event
   * to all {@link LocaleChangeListener}s.
   */

  public
  void localeChange(LocaleChangeEvent e) {
    // Registered listeners come first. Then the same event goes to the LocaleChangeListener
    // components reached through the container.
    localeChangeListenerList.dispatch(e);
    recursiveDispatcher.dispatch(e);
  }

  /**
   * Removes a locale change listener. If the listener isn't registered in the
   * first place, the method does nothing.
   *
   * @param listener  Locale change listener to remove.
   */

  public
  void removeLocaleChangeListener(LocaleChangeListener listener) {
    localeChangeListenerList.remove(listener);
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
        recursiveDispatcher.disconnect(container);
      }
      Container old = container;
      container = value;
      if (container != null) {
        recursiveDispatcher.connect(container);
      }
      // The event is fired after the new container is connected, so listeners see the new state.
      propertyChange.firePropertyChange("container", old, container);
    }
  }
}
