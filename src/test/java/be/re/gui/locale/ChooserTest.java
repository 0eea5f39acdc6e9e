/*
 * Checks the locale Chooser: picking an item sets the JVM default locale and notifies
 * LocaleChangeListener components in the Dispatcher's container, and an item list with a malformed
 * entry is refused as a whole.
 */
package be.re.gui.locale;

import java.text.ParseException;
import java.util.Locale;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import org.junit.Assert;
import org.junit.Test;

public class ChooserTest
 {
  /**
   * Records the default locale at the moment of notification, which shows that the default is
   * already set before listeners run.
   */
  public static class Label extends JLabel implements LocaleChangeListener
   {
    Locale     seen;

    public void localeChange(LocaleChangeEvent e)
     {
      seen = Locale.getDefault();
     }
   }


  @Test
  public void selectionSetsTheLocaleAndReachesTheTree() throws Exception
   {
    Locale         saved = Locale.getDefault();
    JPanel         root = new JPanel();
    JPanel         inner = new JPanel();
    Label          label = new Label();
    Dispatcher     dispatcher = new Dispatcher();
    Chooser        chooser = new Chooser();

    try
     {
      root.add(inner);
      inner.add(label);
      dispatcher.setContainer(root);
      chooser.setDispatcher(dispatcher);
      chooser.setItems(new String[] {"en_GB", "nl_BE"});
      ((JComboBox) chooser.getComponent(0)).setSelectedItem("nl_BE");
      Assert.assertEquals(new Locale("nl", "BE"), Locale.getDefault());
      Assert.assertEquals(new Locale("nl", "BE"), label.seen);
     }
    finally
     {
      // The default locale is JVM-wide, so it is restored even when an assertion fails.
      Locale.setDefault(saved);
     }
   }

  @Test
  public void badItemIsRefusedAndTheListKept()
   {
    Chooser        chooser = new Chooser();
    String[]       items = chooser.getItems();

    try
     {
      chooser.setItems(new String[] {"fr_BE", "nl"});
      Assert.fail();
     }
    catch(ParseException e)
     {
      // The message is expected to end with the rejected entry.
      Assert.assertTrue(e.getMessage().endsWith(":nl"));
     }
    // Comparing with the list read before the call shows that a failed setItems keeps the previous
    // items.
    Assert.assertArrayEquals(items, chooser.getItems());
   }
 }
