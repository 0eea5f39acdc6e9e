/*
 * Checks table cell editors and table dialogs from the util package. The list and text-area
 * extended editors open a SimpleFormDialog from the cell's ... button and write back what is
 * chosen. The date-time editor stores a timestamp string. TableDialog returns the edited rows on
 * OK, including an edit still in progress, and null when its window is closed. A SplitterArray
 * nests its components in split panes. Blocking dialog calls run on worker threads, while
 * component access goes through Gui.edt.
 */
package be.re.gui.util;

import be.re.gui.form.SimpleFormDialog;

import com.lavantech.gui.comp.DateTimePicker;

import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.Assert;
import org.junit.Test;

public class EditorsTest
 {
  /**
   * One-row, one-column table whose only column uses the given editor.
   */
  private static JTable table(Object value, final javax.swing.table.TableCellEditor editor)
   {
    JTable      table = new JTable(new DefaultTableModel(new Object[][]{{value}}, new Object[]{"c"}));

    table.getColumnModel().getColumn(0).setCellEditor(editor);

    return table;
   }

  /**
   * Starts editing the cell and presses the "..." button of the extended editor; the modal form
   * dialog it opens is returned.
   */
  private static SimpleFormDialog openExtended(final JTable table) throws Exception
   {
    // Editing starts on the event dispatch thread; the editor component is expected to be a JPanel
    // holding the ... button.
    final JPanel        panel =
      Gui.edt
       (
        new Callable<JPanel>()
         {
          public JPanel call()
           {
            table.editCellAt(0, 0);
            return (JPanel) table.getEditorComponent();
           }
         }
       );

    // Posted with invokeLater because the click opens a modal dialog, and waiting for it here
    // would hold this thread until the dialog closed.
    SwingUtilities.invokeLater
     (
      new Runnable()
       {
        public void run()
         {
          Gui.find(panel, JButton.class).doClick();
         }
       }
     );

    return Gui.window(SimpleFormDialog.class);
   }

  @Test
  public void listEditorPicksAChoice() throws Exception
   {
    JComboBox               box = new JComboBox(new Object[]{"red", "green", "blue"});
    final JTable            table =
      table("red", new ExtendedTableCellEditor(box, new ExtendedListEditor()));
    final SimpleFormDialog  dialog = openExtended(table);

    Gui.edt
     (
      new Callable<Object>()
       {
        public Object call()
         {
          // Index 2 is blue.
          Gui.find(dialog, JList.class).setSelectedIndex(2);
          return null;
         }
       }
     );
    Gui.click(dialog, "OK");
    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean call()
         {
          // Waiting for editing to end too shows that OK both writes the value and stops the cell
          // editor.
          return !table.isEditing() && "blue".equals(table.getValueAt(0, 0));
         }
       }
     );
   }

  @Test
  public void textAreaEditorReplacesTheText() throws Exception
   {
    final JTable            table =
      table("old text", new ExtendedTableCellEditor(new ExtendedTextAreaEditor()));
    final SimpleFormDialog  dialog = openExtended(table);

    Gui.edt
     (
      new Callable<Object>()
       {
        public Object call()
         {
          JTextArea area = Gui.find(dialog, JTextArea.class);

          // The text area is expected to start with the cell's current text.
          Assert.assertEquals("old text", area.getText());
          area.setText("new text");
          return null;
         }
       }
     );
    Gui.click(dialog, "OK");
    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean call()
         {
          return "new text".equals(table.getValueAt(0, 0));
         }
       }
     );
   }

  @Test
  public void dateTimeEditorWritesATimestamp() throws Exception
   {
    // Milliseconds since the epoch; the cell starts at a timestamp for 0.
    final long    time = 1234567890000L;
    final JTable  table =
      table(be.re.util.Util.createTimestamp(0), new DateTimeTableCellEditor());

    Gui.edt
     (
      new Callable<Object>()
       {
        public Object call()
         {
          table.editCellAt(0, 0);

          DateTimePicker  picker = (DateTimePicker) table.getEditorComponent();

          Assert.assertEquals(new Date(0), picker.getDate());
          picker.setDate(new Date(time));
          // Stopping the edit commits the picker's date to the model as a timestamp string, which
          // parseTimestamp is expected to turn back into the same milliseconds.
          table.getCellEditor().stopCellEditing();
          return null;
         }
       }
     );
    Assert.assertEquals(time, be.re.util.Util.parseTimestamp((String) table.getValueAt(0, 0)));
   }

  @Test
  public void tableDialogReturnsTheEditedRows() throws Exception
   {
    final JTable                  table =
      new JTable(new DefaultTableModel(new Object[][]{{"a", "1"}}, new Object[]{"k", "v"}));
    final TableDialog             dialog = new TableDialog("t", table);
    ExecutorService               executor = Executors.newSingleThreadExecutor();
    // getValues does not return until the dialog closes, so it runs on a worker thread.
    Future<Object[][]>            values =
      executor.submit
       (
        new Callable<Object[][]>()
         {
          public Object[][] call()
           {
            return dialog.getValues();
           }
         }
       );

    Gui.window(TableDialog.class);
    // The button label comes from the add_row resource; pressing it adds a second row.
    Gui.click(dialog, Util.getResource("add_row"));
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object call()
         {
          table.setValueAt("b", 1, 0);
          table.setValueAt("x", 0, 1);
          // The last cell is still being edited when OK is pressed.
          table.editCellAt(1, 1);
          ((javax.swing.JTextField) table.getEditorComponent()).setText("y");
          return null;
         }
       }
     );
    Gui.click(dialog, "OK");
    // The y typed into the open editor is expected to be committed by OK.
    Assert.assertArrayEquals(new Object[][]{{"a", "x"}, {"b", "y"}}, values.get());
   }

  @Test
  public void tableDialogClosedByItsWindowButtonGivesNull() throws Exception
   {
    final JTable                  table =
      new JTable(new DefaultTableModel(new Object[][]{{"a", "1"}}, new Object[]{"k", "v"}));
    final TableDialog             dialog = new TableDialog("t", table);
    Future<Object[][]>            values =
      Executors.newSingleThreadExecutor().submit
       (
        new Callable<Object[][]>()
         {
          public Object[][] call()
           {
            return dialog.getValues();
           }
         }
       );

    Gui.window(TableDialog.class);
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object call()
         {
          // Dispatching WINDOW_CLOSING has the same effect as the window's close button.
          dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
          return null;
         }
       }
     );
    // The ten-second limit makes a hang fail the test rather than block it.
    Assert.assertNull(values.get(10, TimeUnit.SECONDS));
   }

  @Test
  public void splitterArrayNestsEachAddedComponent() throws Exception
   {
    JPanel              a = new JPanel();
    JPanel              b = new JPanel();
    JPanel              c = new JPanel();
    SplitterArray       array =
      new SplitterArray(new java.awt.Component[]{a, b, c}, JSplitPane.VERTICAL_SPLIT);
    JSplitPane          outer = (JSplitPane) array.getComponent(0);
    JSplitPane          inner = (JSplitPane) outer.getLeftComponent();

    // The oldest content is innermost, and each splitter sits in the next one.
    Assert.assertEquals(1, array.getComponentCount());
    // The newest component, c, sits beside the nested splitter in the outer pane.
    Assert.assertSame(c, outer.getRightComponent());
    Assert.assertSame(outer, inner.getParent());
    Assert.assertSame(a, inner.getLeftComponent());
    Assert.assertSame(b, inner.getRightComponent());
   }
 }
