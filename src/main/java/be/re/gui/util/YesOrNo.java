/*
 * Shows the question in a modal yes or no dialog and returns true only for Yes, so closing the
 * dialog counts as no. All instances share one static owner set by setDefaultOwner; while that is
 * null the dialog has no parent.
 */
package be.re.gui.util;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * A modal yes or no question.
 */
public class YesOrNo
 {
  private static JFrame defaultOwner;
  private String        question;

  public YesOrNo(String question)
   {
    this.question = question;
   }

  public boolean ask()
   {
    return
      JOptionPane.showConfirmDialog(defaultOwner, question, "", JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
   }

  public static void setDefaultOwner(JFrame owner)
   {
    defaultOwner = owner;
   }
 }
