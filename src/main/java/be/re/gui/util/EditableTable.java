/*
 * A table with a popup menu of cut, copy and paste, bound to the menu shortcut key plus X, C or V
 * while the table has focus, followed by any extra actions below a separator. Rows move through a
 * static clipboard shared by all instances, and the model must be a DefaultTableModel because the
 * row handlers cast it.
 */
package be.re.gui.util;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;

/**
 * A table whose rows can be cut, copied and pasted through its popup menu or
 * the usual keys. Extra actions are added to the popup menu.
 */
public class EditableTable extends JTable
 {
  /**
   * Holds copies of rows, not the model's own row vectors, so later edits to the table leave it
   * unchanged.
   */
  private static List clipboard = new ArrayList();
  private JPopupMenu  popupMenu = new JPopupMenu();

  public EditableTable()
   {
    this(new DefaultTableModel(), new ActionSpace[0], new int[0]);
   }

  /**
   * @param keyCodes the accelerator key of each action, used with the menu
   * shortcut modifier.
   */
  public EditableTable(javax.swing.table.TableModel model, ActionSpace[] actions,
    int[] keyCodes)
   {
    super(model);

    ActionSpace cut = createAction("cut", KeyEvent.VK_X);
    ActionSpace copy = createAction("copy", KeyEvent.VK_C);
    ActionSpace paste = createAction("paste", KeyEvent.VK_V);

    copy.addActionListener
     (
      new ActionListener()
       {
        public void actionPerformed(ActionEvent e)
         {
          copyAction();
         }
       }
     );
    // Cut and paste go through protected setters that a subclass may override; copy does not.
    setCutActionHandler(cut);
    setPasteActionHandler(paste);

    if (actions.length > 0)
     {
      popupMenu.addSeparator();
     }

    for (int i = 0; i < actions.length; i++)
     {
      // Actions beyond the end of keyCodes get -1, meaning no accelerator; three actions with one
      // key code give only the first a shortcut.
      addMenuItem(actions[i], i < keyCodes.length ? keyCodes[i] : -1);
     }
   }

  private void addMenuItem(ActionSpace action, int keyCode)
   {
    JMenuItem   item = new JMenuItem();

    if (keyCode != -1)
     {
      KeyStroke key =
        KeyStroke.getKeyStroke(keyCode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

      item.setAccelerator(key);
      // The keystroke maps to the item and the item to the action, so pressing it with the table
      // focused fires the action even while the popup is closed.
      getInputMap(WHEN_FOCUSED).put(key, item);
      getActionMap().put(item, action);
     }

    action.add(item);
    popupMenu.add(item);
   }

  private ActionSpace createAction(String name, int keyCode)
   {
    ActionSpace action = new ActionSpace(name);

    addMenuItem(action, keyCode);
    action.setText(Util.getResource(name));

    return action;
   }

  private void copyAction()
   {
    int[]       rows = getSelectedRows();
    Vector      data = ((DefaultTableModel) getModel()).getDataVector();

    clipboard.clear();

    for (int i = 0; i < rows.length; i++)
     {
      // convertRowIndexToModel maps each selected view row to its model row, so a sorted or
      // filtered view copies the rows the user sees selected.
      clipboard.add(new Vector((Vector) data.get(convertRowIndexToModel(rows[i]))));
     }
   }

  /**
   * Copies the selected rows and removes them.
   */
  protected void cutAction()
   {
    int[]       rows = getSelectedRows();

    if (getCellEditor() != null)
     {
      // Editing is cancelled first so no pending edit is written into a shifted or removed row.
      getCellEditor().cancelCellEditing();
     }

    copyAction();

    // Rows are removed from the last selected to the first, so in an unsorted view each removal
    // leaves the remaining indices unchanged.
    for (int i = rows.length - 1; i >= 0; i--)
     {
      ((DefaultTableModel) getModel()).removeRow(convertRowIndexToModel(rows[i]));
     }
   }

  public JPopupMenu getPopupMenu()
   {
    return popupMenu;
   }

  /**
   * Inserts the copied rows before the selected row, or at the end when no row
   * is selected.
   */
  protected void pasteAction()
   {
    int         row = getSelectedRow() == -1 ? getRowCount() : getSelectedRow();

    if (getCellEditor() != null)
     {
      getCellEditor().cancelCellEditing();
     }

    // Each paste inserts fresh copies, so pasting twice gives independent rows; three copied rows
    // pasted with row 2 selected fill rows 2, 3 and 4.
    for (int i = 0; i < clipboard.size(); i++)
     {
      ((DefaultTableModel) getModel()).insertRow(row + i, new Vector((Vector) clipboard.get(i)));
     }
   }

  protected void setCutActionHandler(ActionSpace action)
   {
    action.addActionListener
     (
      new ActionListener()
       {
        public void actionPerformed(ActionEvent e)
         {
          cutAction();
         }
       }
     );
   }

  protected void setPasteActionHandler(ActionSpace action)
   {
    action.addActionListener
     (
      new ActionListener()
       {
        public void actionPerformed(ActionEvent e)
         {
          pasteAction();
         }
       }
     );
   }
 }
