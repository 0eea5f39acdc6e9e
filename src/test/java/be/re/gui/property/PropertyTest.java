/*
 * Checks the property connectors: a combo box and a bean property follow each other in both
 * directions, a plain connector writes what its linked connector sends, and a recursive property
 * space copies a property between components at one level or through nesting.
 */
package be.re.gui.property;

import be.re.gui.reporter.ReportEvent;
import be.re.gui.reporter.ReportListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import org.junit.Assert;
import org.junit.Test;

public class PropertyTest
 {
  /**
   * Bean with one bound int property; setWidth fires a width change, which is how connectors learn
   * of changes made on the bean side.
   */
  public static class Box
   {
    private PropertyChangeSupport  support = new PropertyChangeSupport(this);
    private int                    width;

    public void addPropertyChangeListener(PropertyChangeListener listener)
     {
      support.addPropertyChangeListener(listener);
     }

    public int getWidth()
     {
      return width;
     }

    public void removePropertyChangeListener(PropertyChangeListener listener)
     {
      support.removePropertyChangeListener(listener);
     }

    public void setWidth(int value)
     {
      int      old = width;

      width = value;
      // PropertyChangeSupport fires nothing when the old and new values are equal, so setting the
      // current width again notifies no one.
      support.firePropertyChange("width", old, value);
     }
   }


  @Test
  public void comboBoxAndBeanPropertyFollowEachOther()
   {
    Box                        box = new Box();
    JComboBox                  comboBox = new JComboBox(new String[] {"1", "2", "wide"});
    ComboBoxPropertyConnector  connector = new ComboBoxPropertyConnector();
    List<String>               reports = new ArrayList<String>();

    connector.setComboBox(comboBox);
    connector.setBean(box);
    connector.setBeanProperty("width");
    connector.setErrorMessage("bad width");
    connector.addReportListener(new ReportListener()
     {
      public void report(ReportEvent e)
       {
        reports.add(e.toString());
       }
     });
    // The selected string 2 is expected to be converted to the int 2 and written to the bean.
    comboBox.setSelectedItem("2");
    Assert.assertEquals(2, box.getWidth());
    // Going the other way, a change on the bean is expected to move the combo selection to 1.
    box.setWidth(1);
    Assert.assertEquals("1", comboBox.getSelectedItem());
    // wide cannot become an int, so the width stays 1 and the listener is expected to get a report
    // whose text is the configured error message.
    comboBox.setSelectedItem("wide");
    Assert.assertEquals(1, box.getWidth());
    Assert.assertTrue(reports.size() > 0 && reports.get(0).equals("bad width"));
   }

  @Test
  public void plainConnectorWritesWhatItsLinkedConnectorSends()
   {
    Box                box = new Box();
    PropertyConnector  connector = new PropertyConnector();
    PropertyConnector  other = new PropertyConnector();

    connector.setBean(box);
    connector.setBeanProperty("width");
    connector.setOtherConnector(other);
    // The string 3 put on other is expected to reach connector and be written to the bean as the
    // int 3.
    other.putClientProperty("width", "3");
    Assert.assertEquals(3, box.getWidth());
   }

  @Test
  public void spaceCopiesThePropertyToItsLevel()
   {
    JPanel                     root = new JPanel();
    JPanel                     inner = new JPanel();
    JLabel                     first = new JLabel("a");
    JLabel                     second = new JLabel("a");
    JLabel                     deep = new JLabel("a");
    RecursivePropertySpace     space = new RecursivePropertySpace();

    root.add(first);
    root.add(second);
    root.add(inner);
    inner.add(deep);
    space.setContainer(root);
    space.setPropertyName("text");
    // In one-level mode only the root's direct children share the text, so deep inside inner keeps
    // a.
    space.setOneLevel(true);
    first.setText("b");
    Assert.assertEquals("b", second.getText());
    Assert.assertEquals("a", deep.getText());
    space.setOneLevel(false);
    // With one-level off the change spreads through nested containers and back to first as well.
    second.setText("c");
    Assert.assertEquals("c", deep.getText());
    Assert.assertEquals("c", first.getText());
   }
 }
