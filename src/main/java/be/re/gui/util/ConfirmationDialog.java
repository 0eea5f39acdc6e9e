/*
 * Asks the user to confirm with OK or Cancel in a modal dialog owned by a shared default owner.
 */
package be.re.gui.util;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * A modal OK or Cancel confirmation with the given window title.
 */
public class ConfirmationDialog
 {
  private static JFrame defaultOwner;
  private String        title;

  public ConfirmationDialog(String title)
   {
    this.title = title;
   }

  public boolean confirm()
   {
    // Cancel or closing the dialog gives false; only OK gives true.
    return
      JOptionPane.showConfirmDialog(defaultOwner, Util.getResource("confirm"), title,
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION;
   }

  public static void setDefaultOwner(JFrame owner)
   {
    defaultOwner = owner;
   }
 }
