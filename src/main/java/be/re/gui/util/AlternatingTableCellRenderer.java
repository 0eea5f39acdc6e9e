/*
 * Shades odd view rows of a table slightly darker than its background, leaving selected cells in
 * the selection colour.
 */
package be.re.gui.util;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Paints the odd rows in a slightly darker shade of the table background.
 */
public class AlternatingTableCellRenderer extends DefaultTableCellRenderer
 {
  public Component getTableCellRendererComponent(JTable table, Object value,
    boolean isSelected, boolean hasFocus, int row, int column)
   {
    Component   result =
                  super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                    column);

    if (!isSelected)
     {
      Color     background = table.getBackground();

      // One renderer component serves every cell, so even rows must reset the background too;
      // white (255,255,255) becomes (239,243,249), and Math.max keeps a dark channel from going
      // below 0.
      result.setBackground(row % 2 == 0 ? background :
        new Color(Math.max(0, background.getRed() - 16),
          Math.max(0, background.getGreen() - 12), Math.max(0, background.getBlue() - 6)));
     }

    return result;
   }
 }
