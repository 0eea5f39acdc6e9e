/*
 * Swing helpers for tables, mnemonic labels, HTML windows and a reflected view of a component. The
 * table helpers share stopEditing and model, so every row action first commits the cell being
 * edited and then changes the table's DefaultTableModel. setMnemonic combines mnemonicIndex and
 * unescapeMnemonic to turn a marked label into button text, a key and a display index. showFields
 * reads a template with readText, fills it with substitute, and passes the result to showHtml,
 * which hands an HTMLPane to showPane. showPane builds the dialog later, on the event thread, and
 * gives it a copy of the pane's menu bar.
 */
package be.re.gui.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Helpers for the Swing code of the toolkit. Resource labels may carry a
 * mnemonic marker: an ampersand before the mnemonic character ("&amp;Help"); a
 * double ampersand stands for a literal one.
 */
public final class Util
 {
  /**
   * Wraps c in a panel whose empty border is the padding; c sits in the centre, so it takes all
   * the space the border leaves. Callers add the returned wrapper to their layout instead of c.
   */
  public static JComponent addPadding(JComponent c, int top, int left, int bottom, int right)
   {
    JPanel      result = new JPanel(new BorderLayout());

    // A transparent wrapper lets the parent's background show through the padding.
    result.setOpaque(false);
    result.setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
    result.add(c, BorderLayout.CENTER);

    return result;
   }

  /**
   * The preferred width of each column becomes the widest of its header and
   * cells, plus a small margin.
   */
  public static void adjustColumns(JTable table)
   {
    for (int i = 0; i < table.getColumnCount(); i++)
     {
      TableColumn       column = table.getColumnModel().getColumn(i);
      // Uses the column's own header renderer first and then the header's default one; a table
      // without a header gets a header width of 0.
      TableCellRenderer renderer = column.getHeaderRenderer() != null ?
                                     column.getHeaderRenderer() :
                                     table.getTableHeader() != null ?
                                       table.getTableHeader().getDefaultRenderer() : null;
      // Row -1 marks the header value, which is not a data row.
      int               width = renderer != null ?
                                  renderer.getTableCellRendererComponent(table,
                                    column.getHeaderValue(), false, false, -1, i).
                                    getPreferredSize().width : 0;

      for (int j = 0; j < table.getRowCount(); j++)
       {
        // prepareRenderer sets the renderer up with the real cell value, so the width follows the
        // content; this costs one renderer call per cell.
        width =
          Math.max(width, table.prepareRenderer(table.getCellRenderer(j, i), j, i).
            getPreferredSize().width);
       }

      // Example: widest cell 80 with intercell spacing 1 gives 80 + 2 + 10 = 92; after setStyle
      // the spacing is 0, which gives 90.
      column.setPreferredWidth(width + 2 * table.getIntercellSpacing().width + 10);
     }
   }

  /**
   * The label comes from the resource bundle, so an unknown key throws MissingResourceException
   * here.
   */
  private static JButton controlButton(String key, ActionListener listener)
   {
    JButton     button = new JButton(getResource(key));

    button.addActionListener(listener);

    return button;
   }

  /**
   * A copy of the menus of bar whose items click the original ones, because a
   * menu bar can be shown in only one window.
   */
  private static JMenuItem copyMenu(final JMenuItem item)
   {
    // Menus become JMenu so they can hold copies of their children. Text, mnemonic and enabled
    // state are read once, when the copy is made.
    JMenuItem   result = item instanceof JMenu ? new JMenu(item.getText()) :
                           new JMenuItem(item.getText());

    result.setMnemonic(item.getMnemonic());
    result.setEnabled(item.isEnabled());

    if (item instanceof JMenu)
     {
      for (int i = 0; i < ((JMenu) item).getItemCount(); i++)
       {
        // JMenu.getItem gives null for separators and for components that are not menu items, so
        // each of those positions becomes a separator in the copy.
        if (((JMenu) item).getItem(i) == null)
         {
          ((JMenu) result).addSeparator();
         }
        else
         {
          result.add(copyMenu(((JMenu) item).getItem(i)));
         }
       }
     }
    else
     {
      // The accelerator is copied so the shortcut also works in the window that shows the copy.
      result.setAccelerator(item.getAccelerator());
      result.addActionListener
       (
        new ActionListener()
         {
          public void actionPerformed(ActionEvent e)
           {
            // doClick(0) clicks the original without a press delay, so the original item's own
            // listeners do the work.
            item.doClick(0);
           }
         }
       );
     }

    return result;
   }

  /**
   * getMenu gives null for components that are not JMenu; those are left out.
   */
  private static JMenuBar copyMenuBar(JMenuBar bar)
   {
    JMenuBar    result = new JMenuBar();

    for (int i = 0; i < bar.getMenuCount(); i++)
     {
      if (bar.getMenu(i) != null)
       {
        result.add(copyMenu(bar.getMenu(i)));
       }
     }

    return result;
   }

  /**
   * With border, fill, focus ring and margin removed, only the icon shows; the button still fires
   * actions when clicked.
   */
  public static JButton createIconButton(Icon icon)
   {
    JButton     result = new JButton(icon);

    result.setBorderPainted(false);
    result.setContentAreaFilled(false);
    result.setFocusPainted(false);
    result.setMargin(new Insets(0, 0, 0, 0));
    result.setBorder(BorderFactory.createEmptyBorder());

    return result;
   }

  /**
   * A bar with buttons that add, insert, remove and move rows of the table's
   * DefaultTableModel.
   */
  public static JComponent createTableControls(final JTable table, int gap)
   {
    // The glue at both ends centres the buttons, and struts of gap pixels separate them.
    JPanel      result = new JPanel();

    result.setLayout(new BoxLayout(result, BoxLayout.X_AXIS));
    result.add(Box.createHorizontalGlue());
    result.add
     (
      controlButton
       (
        "add_row",
        new ActionListener()
         {
          public void actionPerformed(ActionEvent e)
           {
            // The value being edited is committed to the model before the rows change.
            stopEditing(table);
            // The new row holds one empty string for each column at the end of the table. model
            // casts, so the table must use a DefaultTableModel.
            model(table).
              addRow(java.util.Collections.nCopies(model(table).getColumnCount(), "").toArray());
           }
         }
       )
     );
    result.add(Box.createHorizontalStrut(gap));
    result.add
     (
      controlButton
       (
        "insert_row",
        new ActionListener()
         {
          public void actionPerformed(ActionEvent e)
           {
            stopEditing(table);
            // With no selection getSelectedRow gives -1, and max turns that into 0, so the row
            // goes at the top; otherwise it goes before the selected row.
            model(table).insertRow(Math.max(0, table.getSelectedRow()),
              java.util.Collections.nCopies(model(table).getColumnCount(), "").toArray());
           }
         }
       )
     );
    result.add(Box.createHorizontalStrut(gap));
    result.add
     (
      controlButton
       (
        "delete_row",
        new ActionListener()
         {
          public void actionPerformed(ActionEvent e)
           {
            int[]       rows = table.getSelectedRows();

            stopEditing(table);

            // getSelectedRows is ascending; removing from the last one keeps the lower indices
            // valid. Example: with rows {1, 3}, row 3 goes first, while removing row 1 first would
            // shift row 3 to 2.
            for (int i = rows.length - 1; i >= 0; i--)
             {
              model(table).removeRow(rows[i]);
             }
           }
         }
       )
     );
    result.add(Box.createHorizontalStrut(gap));
    // Direction -1 moves the selection up and 1 moves it down.
    result.add(controlButton("move_up", moveRows(table, -1)));
    result.add(Box.createHorizontalStrut(gap));
    result.add(controlButton("move_down", moveRows(table, 1)));
    result.add(Box.createHorizontalGlue());

    return result;
   }

  /**
   * & is replaced first so the ampersands of the entities added after it are not escaped again;
   * "a<b" becomes "a&lt;b".
   */
  private static String escape(String s)
   {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").
      replace("\"", "&quot;");
   }

  /**
   * Returns milliseconds from the desktop property, or 500 when the platform gives no Integer.
   */
  public static int getDoubleClickInterval()
   {
    Object      value =
                  Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");

    return value instanceof Integer ? ((Integer) value).intValue() : 500;
   }

  /**
   * Returns the component itself when it is a window, otherwise its nearest window ancestor, which
   * is null when c is in no window.
   */
  public static Window getFrame(Component c)
   {
    return c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
   }

  /**
   * Looks the key up in the be.re.gui.util.res.Res bundle for the default locale; an unknown key
   * throws MissingResourceException.
   */
  public static String getResource(String key)
   {
    return ResourceBundle.getBundle("be.re.gui.util.res.Res").getString(key);
   }

  /**
   * Returns the index of the first single ampersand; ++i skips the second half of each "&&" pair.
   * The loop stops before the last character, so a trailing "&" gives no mnemonic. Example: in
   * "Save && &Quit" the pair at 5 and 6 is skipped, and the result is 8.
   */
  private static int mnemonicIndex(String label)
   {
    for (int i = 0; i < label.length() - 1; i++)
     {
      if (label.charAt(i) == '&')
       {
        if (label.charAt(i + 1) != '&')
         {
          return i;
         }

        ++i;
       }
     }

    return -1;
   }

  /**
   * Shows c with a mirrored copy under it that takes fraction of c's height.
   */
  public static JComponent mirror(final JComponent c, final double fraction)
   {
    JPanel      result =
      new JPanel(null)
       {
        // The preferred height adds the reflection: a child 100 pixels high with fraction 0.5 asks
        // for 150.
        public Dimension getPreferredSize()
         {
          Dimension     size = c.getPreferredSize();

          return new Dimension(size.width, (int) (size.height * (1 + fraction)));
         }

        public void doLayout()
         {
          // Reverses the scaling of getPreferredSize: a height of 150 with fraction 0.5 gives c
          // 100, and the rest below it is left for the reflection.
          c.setBounds(0, 0, getWidth(), (int) (getHeight() / (1 + fraction)));
         }

        protected void paintChildren(Graphics g)
         {
          BufferedImage image;
          Graphics2D    gi;
          Graphics2D    g2;

          super.paintChildren(g);

          // BufferedImage rejects zero sizes, so nothing is reflected before c has been laid out.
          if (c.getWidth() <= 0 || c.getHeight() <= 0)
           {
            return;
           }

          // c is painted again into an ARGB image, and that image is what Bitmap.reflected
          // receives along with fraction and the panel's background.
          image =
            new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
          gi = image.createGraphics();
          c.paint(gi);
          gi.dispose();
          g2 = (Graphics2D) g.create();
          // Only the reflected part is drawn; c paints itself above it.
          g2.clipRect(0, c.getHeight(), getWidth(), getHeight() - c.getHeight());
          g2.drawRenderedImage(Bitmap.reflected(image, (float) fraction, getBackground()),
            new AffineTransform());
          g2.dispose();
         }
       };

    // The background passed to Bitmap.reflected is this colour unless a caller changes it later.
    result.setBackground(Color.BLACK);
    result.add(c);

    return result;
   }

  /**
   * Throws ClassCastException when the table's model is not a DefaultTableModel.
   */
  private static DefaultTableModel model(JTable table)
   {
    return (DefaultTableModel) table.getModel();
   }

  /**
   * Only the first and last selected indices are used, so the whole block between them moves,
   * unselected rows included. Example: rows 2 to 4 with direction -1 give moveRow(2, 4, 1) and
   * select 1 to 3. With 5 rows, moving the same block down fails the guard (4 + 1 is not < 5), and
   * nothing happens.
   */
  private static ActionListener moveRows(final JTable table, final int direction)
   {
    return
      new ActionListener()
       {
        public void actionPerformed(ActionEvent e)
         {
          int[] rows = table.getSelectedRows();

          stopEditing(table);

          if (rows.length > 0 && rows[0] + direction >= 0 &&
            rows[rows.length - 1] + direction < table.getRowCount())
           {
            model(table).moveRow(rows[0], rows[rows.length - 1], rows[0] + direction);
            table.setRowSelectionInterval(rows[0] + direction,
              rows[rows.length - 1] + direction);
           }
         }
       };
   }

  /**
   * Reads the whole resource as UTF-8 text; the finally closes the stream even when a read fails.
   */
  private static String readText(URL url) throws Exception
   {
    InputStream   in = url.openStream();
    Reader        reader = new InputStreamReader(in, "UTF-8");
    StringWriter  writer = new StringWriter();
    char[]        buffer = new char[4096];
    int           n;

    try
     {
      while ((n = reader.read(buffer)) != -1)
       {
        writer.write(buffer, 0, n);
       }
     }
    finally
     {
      in.close();
     }

    return writer.toString();
   }

  /**
   * Sets the background of c and of every component inside it.
   */
  public static void setBackground(Container c, Color color)
   {
    c.setBackground(color);

    // Walks every Container down to its leaves; since each Swing JComponent is a Container, the
    // else branch only reaches plain AWT components.
    for (int i = 0; i < c.getComponentCount(); i++)
     {
      if (c.getComponent(i) instanceof Container)
       {
        setBackground((Container) c.getComponent(i), color);
       }
      else
       {
        c.getComponent(i).setBackground(color);
       }
     }
   }

  /**
   * Example: "&&Save &as" has its marker at 7, gets the text "&Save as" and the key 'A', and shows
   * the mnemonic at index 6, the length of "&Save ".
   */
  public static void setMnemonic(AbstractButton b, String label)
   {
    int         index = mnemonicIndex(label);

    b.setText(unescapeMnemonic(label));

    if (index != -1)
     {
      // setMnemonic(int) takes a key code, and for letters that is the upper-case character.
      b.setMnemonic(Character.toUpperCase(label.charAt(index + 1)));
      // The index in the text without markers; escaped ampersands before it
      // count once.
      b.setDisplayedMnemonicIndex(unescapeMnemonic(label.substring(0, index)).length());
     }
   }

  /**
   * Removes grid lines and cell spacing and makes the alternating renderer the default for Object
   * columns; columns of other classes keep their own default renderers. Filling the viewport
   * height makes the table cover the whole viewport even when it has few rows.
   */
  public static void setStyle(JTable table)
   {
    table.setShowHorizontalLines(false);
    table.setShowVerticalLines(false);
    table.setIntercellSpacing(new Dimension(0, 0));
    table.setFillsViewportHeight(true);
    table.setDefaultRenderer(Object.class, new AlternatingTableCellRenderer());
   }

  public static void showFields(URL htmlTemplate, Properties values, ResourceBundle bundle,
    Window owner) throws Exception
   {
    // The exception comes from reading the template; the window itself appears later, takes its
    // preferred size and has no menu bar.
    showHtml(substitute(readText(htmlTemplate), values, bundle), null, null, owner);
   }

  /**
   * Shows html text in a window of the given size; with a null size the window
   * takes its preferred size.
   */
  public static void showHtml(String html, Dimension size, JMenuBar helpMenuBar, Window owner)
   {
    HTMLPane    pane = new HTMLPane();

    // The pane only holds the menu bar; showPane gives the dialog a copy of it.
    pane.setHelpMenuBar(helpMenuBar);
    pane.setText(html);
    showPane(pane, size, owner);
   }

  public static void showHtml(URL page, JMenuBar helpMenuBar, Window owner)
   {
    HTMLPane    pane = new HTMLPane();

    pane.setHelpMenuBar(helpMenuBar);
    pane.setPage(page);
    // A page shown from a URL always gets a window of 700 by 600.
    showPane(pane, new Dimension(700, 600), owner);
   }

  public static void showHtml(URL page, Window owner)
   {
    showHtml(page, null, owner);
   }

  public static void showMessage(String message)
   {
    // A null parent gives the dialog no owner window; the call blocks until the user closes it.
    JOptionPane.showMessageDialog(null, message);
   }

  /**
   * The dialog is built and shown on the event dispatch thread, so this can be called from any
   * thread and returns before the dialog appears; owner may be null.
   */
  private static void showPane(final HTMLPane pane, final Dimension size, final Window owner)
   {
    SwingUtilities.invokeLater
     (
      new Runnable()
       {
        public void run()
         {
          JDialog       dialog = new JDialog(owner);

          dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
          dialog.setTitle(pane.getTitle());

          if (pane.getHelpMenuBar() != null)
           {
            // A menu bar can be in only one window, so each dialog gets its own copy and the pane
            // keeps the original.
            dialog.setJMenuBar(copyMenuBar(pane.getHelpMenuBar()));
           }

          dialog.getContentPane().add(pane);

          if (size != null)
           {
            dialog.setSize(size);
           }
          else
           {
            dialog.pack();
           }

          // With a null owner the dialog is centred on the screen.
          dialog.setLocationRelativeTo(owner);
          dialog.setVisible(true);
         }
       }
     );
   }

  private static void stopEditing(JTable table)
   {
    // Ends the current edit so the edited value reaches the model before the rows change.
    if (table.getCellEditor() != null)
     {
      table.getCellEditor().stopCellEditing();
     }
   }

  /**
   * Replaces every ${key} by the escaped value of key in values or, when values
   * lacks it, in bundle; unknown keys become empty.
   */
  static String substitute(String template, Properties values, ResourceBundle bundle)
   {
    // A key is one or more characters other than "}", so "${}" doesn't match and is left as it
    // stands. Example: "Hi ${name}" with name = "A&B" gives "Hi A&amp;B".
    Matcher       matcher = Pattern.compile("\\$\\{([^}]+)\\}").matcher(template);
    StringBuffer  result = new StringBuffer();

    while (matcher.find())
     {
      String    value = values.getProperty(matcher.group(1));

      if (value == null && bundle != null)
       {
        try
         {
          value = bundle.getString(matcher.group(1));
         }
        catch (MissingResourceException e)
         {
         }
       }

      // quoteReplacement keeps "$" and "\" in values from being read as group references.
      matcher.appendReplacement(result,
        Matcher.quoteReplacement(value == null ? "" : escape(value)));
     }

    // Copies the text after the last placeholder.
    matcher.appendTail(result);

    return result.toString();
   }

  /**
   * Drops each single ampersand, turns each "&&" into one "&", and drops a trailing "&". Example:
   * "Save &&&Quit" gives "Save &Quit".
   */
  public static String unescapeMnemonic(String label)
   {
    StringBuilder result = new StringBuilder();

    for (int i = 0; i < label.length(); i++)
     {
      if (label.charAt(i) != '&')
       {
        result.append(label.charAt(i));
       }
      else if (i + 1 < label.length() && label.charAt(i + 1) == '&')
       {
        result.append('&');
        ++i;
       }
     }

    return result.toString();
   }
 }
