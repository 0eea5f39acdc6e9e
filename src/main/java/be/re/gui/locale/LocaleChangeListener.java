package be.re.gui.locale;

import java.util.EventListener;

/**
 * This is the interface that should implemented by listeners of
 * {@link LocaleChangeEvent}s.
 *
 */

public
interface LocaleChangeListener
extends EventListener {

  /**
   * This method is called as a reaction to choosing another locale object.
   *
   * @param e  Locale change event.
   */

  void localeChange(LocaleChangeEvent e);
}
