package be.re.gui.locale;

import be.re.util.DispatchableEvent;

import java.util.EventListener;

/**
 * This is the event used for indicating locale changes.
 *
 */

public
class LocaleChangeEvent
extends DispatchableEvent {

  public
  LocaleChangeEvent(Object source) {
    // The source is the object that changed the locale, such as a Chooser.
    super(source);
  }

  /**
   * The listener must be a LocaleChangeListener, or the cast throws.
   */
  public
  void dispatch(EventListener listener) {
    ((LocaleChangeListener)listener).localeChange(this);
  }
}
