/*
 * Key code plus modifier mask for a keyboard shortcut, rendered for display by toString.
 */
package be.re.app.uivi;

import java.awt.event.KeyEvent;

class Shortcut
{
  int keyCode;
  int modifiers;

  Shortcut(int keyCode)
  {
    this(keyCode, 0);
  }

  Shortcut(int keyCode, int modifiers)
  {
    this.keyCode = keyCode;
    this.modifiers = modifiers;
  }

  public String toString()
  {
    // keyCode -1 gives an empty string. Otherwise the result is the modifiers text and a plus
    // before the key text, for example "Ctrl+R", or just "F5" without modifiers.
    return (
             (keyCode == -1) ?
                 "" :
                 ((modifiers != 0) ?
                    (KeyEvent.getKeyModifiersText(modifiers) + "+") :
                    "") +
                 KeyEvent.getKeyText(keyCode)
           );
  }
}
