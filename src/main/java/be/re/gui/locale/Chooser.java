package be.re.gui.locale;

import be.re.util.EventMulticaster;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.text.ParseException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * This visual list of locales offers a facility to change the locale by choice
 * from a list.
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
 *    The {@link Dispatcher} to call. The default is no dispatcher.
 *   </td>
 *  </tr>
 *  <tr>
 *   <td valign="top"><b>items</b></td>
 *   <td>
 *    Array of strings with item names. Item names must have the syntax
 *    <i>language_COUNTRY</i>.
 *   </td>
 *  </tr>
 * </table>
 *
 */

public
class Chooser
extends JPanel {

  /**
   * Border layout manager.
   */

  private
  BorderLayout borderLayout1 = new BorderLayout();

  /**
   * The list of locales.
   */

  private
  JComboBox choiceControl1 = new JComboBox(new String [] {
    "en_UK", "fr_BE", "fr_FR", "nl_BE", "nl_NL"});

  /**
   * The dispatcher to call.
   */

  private
  Dispatcher dispatcher = null;

  /**
   * Grid bag layout manager.
   */

  private
  GridBagLayout gridBagLayout1 = new GridBagLayout();

  /**
   * Event multicaster for locale change events.
   */

  private
  EventMulticaster localeChangeListenerList = new EventMulticaster();

  /**
   * Creates the chooser and builds its user interface.
   */

  public
  Chooser() {
    try {
      // A failure while building is only printed, which can leave the chooser partly built.
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the user interface.
   */

  public
  void jbInit() throws Exception {
    setEnabled(true);
    setSize(new Dimension(182, 50));
    // A non-editable combo box ignores a value that is not in its list, so an unlisted default
    // locale leaves the first item selected.
    choiceControl1.setSelectedItem(Locale.getDefault().getLanguage()+"_"+
      Locale.getDefault().getCountry());
    // The listener is added after the initial selection, so building the chooser does not change
    // the default locale.
    choiceControl1.addItemListener(new LocaleChooser_choiceControl1_itemAdapter(this));
    setLayout(gridBagLayout1);
    add(choiceControl1, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Adds a locale change listener. If the listener is already registered, a
   * second registration is ignored.
   *
   * @param listener  Locale change listener to add.
   */

  public
  void addLocaleChangeListener(LocaleChangeListener listener) {
    localeChangeListenerList.add(listener);
  }

  /**
   * Checks syntax of item list.
   */

  private
  void checkSyntax(String [] value) throws ParseException {
    // The whole array is checked before anything is removed, so a bad entry leaves the current
    // list untouched.
    for (int i = 0; i < value.length; i++) {
      // For example, "nl_BE" passes, while "nl" and "nl_BE_x" fail.
      if (extractTokens(value[i]) == null) {
        throw new ParseException(ResourceBundle.getBundle(
                "be.re.gui.locale.Res").getString("syntax_error") + ":"+
                value[i], 0);
      }
    }
  }

  /**
   * Change default locale when another item is selected.
   *
   * @param e  Item event.
   */

  void choiceControl1_itemStateChanged(ItemEvent e) {
    // The selection is empty while the items are being replaced.
    if ((getDispatcher() != null) && (getDispatcher().getContainer() != null) &&
        (choiceControl1.getSelectedItem() != null)) {
      // The tokens cannot be null here, because setItems only accepts names that pass checkSyntax.
      String [] tokens = extractTokens((String)choiceControl1.getSelectedItem());
      // The default locale is set before listeners are notified, so they read the new locale.
      Locale.setDefault(new Locale (tokens[0], tokens[1]));
      localeChangeListenerList.dispatch(new LocaleChangeEvent(this));
      // The container is invalidated and validated so it lays out again with the texts the
      // listeners changed.
      getDispatcher().getContainer().invalidate();
      getDispatcher().getContainer().validate();
    }
  }

  /**
   * Extract and check tokens from a locale name of the syntax
   * <i>language_COUNTRY</i>.
   */

  private
  String [] extractTokens(String value) {

    String [] result = new String [2];
    // StringTokenizer skips empty tokens, so "_nl_BE" and "nl__BE" still give the two tokens "nl"
    // and "BE".
    StringTokenizer tokenizer = new StringTokenizer(value, "_", false);
    int i;

    for (i = 0; (i < 2) && tokenizer.hasMoreTokens(); i++) {
      result[i] = tokenizer.nextToken();
    }
    // The result is non-null only for exactly two tokens.
    return ((i == 2) && !tokenizer.hasMoreTokens()) ? result : null;
  }

  /**
   * Returns the dispatcher to call.
   *
   * @return  Dispatcher.
   */

  public
  Dispatcher getDispatcher() {
    return dispatcher;
  }

  /**
   * Returns the array of strings with item names.
   *
   * @return  Item array.
   */

  public
  String [] getItems() {

    // This is a new array. Changing it does not affect the combo box.
    String [] items = new String [choiceControl1.getItemCount()];

    for (int i = 0; i < choiceControl1.getItemCount(); i++) {
      items[i] = (String)choiceControl1.getItemAt(i);
    }
    return items;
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
   * Sets the array of strings with item names.
   *
   * @param value  Item array obeying the syntax <i>language_COUNTRY</i>.
   */

  public
  void setItems(String [] value) throws ParseException {

    // The old items are captured before replacement for the property change event.
    String [] old = getItems();

    checkSyntax(value);
    // Removing the items clears the selection. The null check in choiceControl1_itemStateChanged
    // covers this.
    choiceControl1.removeAllItems();
    for (int i = 0; i < value.length; i++) {
      choiceControl1.addItem(value[i]);
    }
    firePropertyChange("items", old, value);
  }

  /**
   * Sets the dispatcher to call.
   *
   * @param value  Dispatcher.
   */

  public
  void setDispatcher(Dispatcher value) {

    Dispatcher old;

    // Setting the same dispatcher again does nothing and fires no event.
    if (dispatcher == value) {
      return;
    }
    if (dispatcher != null) {
      // The dispatcher is registered as a locale change listener, so the chooser's change events
      // reach it and fan out from there.
      removeLocaleChangeListener(dispatcher);
    }
    old = dispatcher;
    dispatcher = value;
    if (dispatcher != null) {
      addLocaleChangeListener(dispatcher);
    }
    firePropertyChange("dispatcher", old, dispatcher);
  }
}
