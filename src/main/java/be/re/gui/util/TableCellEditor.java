/*
 * TableCellEditor is a DefaultCellEditor over a combo box or text field. setDefaultEditor installs
 * it for every column whose class resolves to Object and marks the table so an edit stops when
 * focus leaves. getCellRenderer wraps another renderer so that unfocused label cells get an empty
 * border sized to the editor component's insets. The text then stays in place when editing starts.
 * With editor insets of 2 on each side, for example, a rendered label is indented by 2 pixels,
 * exactly like the editor's text.
 */
package be.re.gui.util;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * A cell editor bound to its table. Editing stops when the table loses the
 * focus, and the renderer it gives keeps the text where the editor shows it.
 */
public class TableCellEditor extends DefaultCellEditor
 {
  public TableCellEditor(JComboBox box)
   {
    super(box);
   }

  public TableCellEditor(JTextField field)
   {
    super(field);
   }

  public TableCellRenderer getCellRenderer(final TableCellRenderer renderer)
   {
    return
      new TableCellRenderer()
       {
        public Component getTableCellRendererComponent(JTable table, Object value,
          boolean isSelected, boolean hasFocus, int row, int column)
         {
          Component     result =
                          renderer.getTableCellRendererComponent(table, value, isSelected,
                            hasFocus, row, column);

          // Focused cells keep the wrapped renderer's own border, so the focus indication stays
          // visible. Results that are not labels are left untouched.
          if (result instanceof JLabel && !hasFocus)
           {
            ((JLabel) result).setBorder(new EmptyBorder(((JComponent) getComponent()).getInsets()));
           }

          return result;
         }
       };
   }

  public void setDefaultEditor(JTable table)
   {
    table.setDefaultEditor(Object.class, this);
    setTable(table);
   }

  public void setTable(JTable table)
   {
    // A JTable client property. Without it, an open edit stays active when the user clicks outside
    // the table.
    table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
   }
 }
