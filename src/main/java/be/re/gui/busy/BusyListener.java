package be.re.gui.busy;

import java.util.EventListener;

/**
 * This is the interface that should implemented by listeners of
 * {@link BusyEvent}s.
 *
 */

public
interface BusyListener
extends EventListener {

  /**
   * This method is called when something of the listened object has become
   * busy.
   *
   * @param e  Busy event.
   */

  void busy(BusyEvent e);

  /**
   * This method is called when something of the listened object has finished
   * its job and is no longer busy.
   *
   * @param e  Done event.
   */

  void done(BusyEvent e);
}
