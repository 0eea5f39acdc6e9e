/*
 * Edits a table cell with a date-time picker: the cell's string is parsed into the picker's date,
 * and the chosen date is converted back with be.re.util.Util.createTimestamp.
 */
package be.re.gui.util;

import com.lavantech.gui.comp.DateTimePicker;

import java.awt.Component;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.JTextField;

public class DateTimeTableCellEditor
extends TableCellEditor
{
    private DateTimePicker picker = new DateTimePicker();

    public DateTimeTableCellEditor()
    {
        super(new JTextField());
    }

    public Object getCellEditorValue()
    {
        return be.re.util.Util.createTimestamp(picker.getDate().getTime());
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        // The cell value must be a String, or this cast fails.
        picker.setDate(new Date(be.re.util.Util.parseTimestamp((String)value)));

        return picker;
    }
}
