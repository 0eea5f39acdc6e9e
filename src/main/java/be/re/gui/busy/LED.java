package be.re.gui.busy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * This class is a small visual indicator that listens to a {@link Dispatcher}.
 * It is painted in red while busy and in dark red when done.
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
 *    The {@link Dispatcher} to listen to. The default is no dispatcher.
 *   </td>
 *  </tr>
 * </table>
 *
 */

public
class LED
extends JComponent
implements BusyListener {

  /**
   * The dispatcher to listen to.
   */

  private
  Dispatcher dispatcher = null;

  /**
   * Implementation of the inherited method. A {@link BusyEvent} invokes a
   * paint to the LED in red.
   */

  public
  void busy(BusyEvent e) {
    // The colour is set at once. The repaint is queued to the event thread, because busy events
    // may arrive on other threads.
    setForeground(Color.RED);
    SwingUtilities.invokeLater(new Runnable() {
      public
      void run() {
        // paintImmediately paints at once instead of waiting for a coalesced repaint.
        paintImmediately(getVisibleRect());
      }
    });
  }

  /**
   * Implementation of the inherited method. A {@link BusyEvent} invokes a
   * paint to the LED in dark red.
   */

  public
  void done(BusyEvent e) {
    // This dark red marks the done state, against plain red for busy.
    setForeground(new Color(126, 0, 0));
    SwingUtilities.invokeLater(new Runnable() {
      public
      void run() {
        paintImmediately(getVisibleRect());
      }
    });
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
   * Implementation of the inherited method.
   */

  public
  Dimension getMaximumSize() {
    // Maximum, minimum and preferred sizes are all equal, so layouts keep the LED at 16 by 4.
    return getPreferredSize();
  }

  /**
   * Implementation of the inherited method.
   */

  public
  Dimension getMinimumSize() {
    return getPreferredSize();
  }

  /**
   * Implementation of the inherited method.
   */

  public
  Dimension getPreferredSize() {
    return new Dimension(16, 4);
  }

  /**
   * Implementation of the inherited method. This method fills the whole
   * component with the current color.
   */

  public
  void paint(Graphics graphics) {
    // The Graphics arrives set to the foreground colour, so this fills with the colour chosen by
    // busy or done.
    graphics.fillRect(0, 0, getWidth(), getHeight());
  }

  /**
   * Sets the listened dispatcher.
   *
   * @param value  Dispatcher.
   */

  public
  void setDispatcher(final Dispatcher value) {

    Dispatcher old;

    // Setting the same dispatcher again does nothing and fires no event.
    if (dispatcher == value) {
      return;
    }
    if (dispatcher != null) {
      // Leave the old dispatcher first, so that only one dispatcher drives this LED.
      dispatcher.removeBusyListener(this);
    }
    old = dispatcher;
    dispatcher = value;
    if (dispatcher != null) {
      dispatcher.addBusyListener(this);
    }
    firePropertyChange("dispatcher", old, dispatcher);
  }
}
