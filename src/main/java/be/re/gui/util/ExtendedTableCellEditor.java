/*
 * Wraps a text field or combo box editor in a panel with a button that opens an ExtendedEditor.
 * Clicking the button first hands a combo box's items to the ExtendedEditor as choices. It then
 * asks for a value, starting from the cell's value. On a non-null result it puts that value in the
 * wrapped editor and stops editing.
 */
package be.re.gui.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

public class ExtendedTableCellEditor
extends TableCellEditor
{
    private ExtendedEditor extended;

    public ExtendedTableCellEditor(ExtendedEditor extended)
    {
        this(new JTextField(), extended);
    }

    public ExtendedTableCellEditor(JTextField field, ExtendedEditor extended)
    {
        super(field);
        this.extended = extended;
    }

    public ExtendedTableCellEditor(JComboBox box, ExtendedEditor extended)
    {
        super(box);
        this.extended = extended;
    }

    public Component getTableCellEditorComponent(JTable table, final Object value, boolean isSelected, final int row, final int column)
    {
        JButton button = new JButton(new ImageIcon(ExtendedTableCellEditor.class.getResource("res/dots.png")));
        // The superclass builds the inline editor, which sits between the button and a 3-pixel
        // spacer.
        final Component original = super.getTableCellEditorComponent(table, value, isSelected, row, column);
        JPanel result = new JPanel();

        result.setLayout(new BoxLayout(result, BoxLayout.X_AXIS));
        result.setBackground(table.getBackground());
        result.add(button);
        result.add(original);
        result.add(Box.createRigidArea(new Dimension(3, 0)));
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                if (original instanceof JComboBox)
                {
                    JComboBox combo = (JComboBox)original;
                    Object[] choices = new Object[combo.getItemCount()];

                    for (int i = 0; i < choices.length; i++)
                    {
                        choices[i] = combo.getItemAt(i);
                    }
                    extended.setChoices(choices);
                }

                // A null result leaves the inline editor untouched and editing still active.
                Object newValue = extended.getValue(value);

                if (newValue != null)
                {
                    // Anything other than a JTextField is cast to JComboBox; an item is matched by
                    // toString, and if none matches the selection stays as it was while editing
                    // still stops.
                    if (!(original instanceof JTextField))
                    {
                        JComboBox combo = (JComboBox)original;

                        for (int i = 0; i < combo.getItemCount(); i++)
                        {
                            if (newValue.toString().equals(combo.getItemAt(i).toString()))
                            {
                                combo.setSelectedIndex(i);

                                break;
                            }
                        }
                    }
                    else
                    {
                        ((JTextField)original).setText(newValue.toString());
                    }
                    stopCellEditing();
                }
            }
        });

        return result;
    }

    /**
     * The dialog side of the editor: getValue returns a new value or null, and setChoices is
     * called just before getValue, only when the inline editor is a combo box.
     */
    public interface ExtendedEditor
    {
        Object getValue(Object currentValue);
        void setChoices(Object[] choices);
    }
}
