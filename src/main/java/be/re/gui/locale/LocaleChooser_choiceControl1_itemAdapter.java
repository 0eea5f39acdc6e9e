/*
 * Passes each item change of the chooser's combo box to the chooser, which may then switch the
 * default locale.
 */
package be.re.gui.locale;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class LocaleChooser_choiceControl1_itemAdapter implements ItemListener {
  Chooser adaptee;

  LocaleChooser_choiceControl1_itemAdapter(Chooser adaptee) {
    this.adaptee = adaptee;
  }

  public void itemStateChanged(ItemEvent e) {
    adaptee.choiceControl1_itemStateChanged(e);
  }
}
