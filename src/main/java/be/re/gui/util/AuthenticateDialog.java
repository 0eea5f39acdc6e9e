/*
 * Asks for a user name and a password in a modal dialog titled with the resource and protocol,
 * optionally with a remember box. The caller constructs it and calls open, which blocks until the
 * dialog closes, then reads getUsername, getPassword and getRemember when open returned true.
 */
package be.re.gui.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A modal prompt for a user name and a password, optionally with a box to
 * remember them.
 */
public class AuthenticateDialog extends JDialog
 {
  private static JFrame defaultOwner;
  private boolean       ok;
  private JPasswordField password = new JPasswordField(20);
  private JCheckBox     remember = new JCheckBox(Util.getResource("remember"));
  private JTextField    username = new JTextField(20);

  AuthenticateDialog(String resource, String protocol, String user, boolean offerRemember)
   {
    // defaultOwner is read here, so setDefaultOwner must be called before construction to take
    // effect.
    super(defaultOwner, resource + " (" + protocol + ")", true);

    JPanel      buttons = new JPanel();
    JButton     cancelButton = new JButton(Util.getResource("cancel"));
    JButton     okButton = new JButton(Util.getResource("ok"));

    getContentPane().setLayout(new GridBagLayout());
    // These calls resolve to the private add below, which is more specific than
    // Container.add(Component, int) for JComponent arguments.
    add(new JLabel(Util.getResource("username")), 0);
    add(username, 0);
    add(new JLabel(Util.getResource("password")), 1);
    add(password, 1);

    if (offerRemember)
     {
      // Column 1, under the password field and left aligned.
      getContentPane().add(remember, new GridBagConstraints(1, 2, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
     }

    buttons.add(okButton);
    buttons.add(cancelButton);
    // Row 3 spans both columns so the buttons are centred under the labels and fields.
    getContentPane().add(buttons, new GridBagConstraints(0, 3, 2, 1, 0, 0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    okButton.addActionListener
     (
      new ActionListener()
       {
        public void actionPerformed(ActionEvent e)
         {
          // Only OK sets ok; Cancel and the window's close button leave it false.
          ok = true;
          dispose();
         }
       }
     );
    cancelButton.addActionListener
     (
      new ActionListener()
       {
        public void actionPerformed(ActionEvent e)
         {
          dispose();
         }
       }
     );
    getRootPane().setDefaultButton(okButton);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    if (user != null)
     {
      username.setText(user);
      // A given user name is shown but cannot be changed.
      username.setEditable(false);
     }

    pack();
    setLocationRelativeTo(defaultOwner);
   }

  private void add(javax.swing.JComponent c, int row)
   {
    // Labels go in column 0 with no extra width; other components go in column 1, take all extra
    // width and stretch horizontally.
    getContentPane().add(c, new GridBagConstraints(c instanceof JLabel ? 0 : 1, row, 1, 1,
      c instanceof JLabel ? 0 : 1, 0, GridBagConstraints.WEST,
      c instanceof JLabel ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL,
      new Insets(5, 5, 0, 5), 0, 0));
   }

  String getPassword()
   {
    return new String(password.getPassword());
   }

  String getUsername()
   {
    return username.getText();
   }

  boolean getRemember()
   {
    return remember.isSelected();
   }

  /**
   * Shows the dialog and blocks until it is closed.
   *
   * @return true when the user pressed OK.
   */
  boolean open()
   {
    // The dialog is modal, so setVisible returns only after dispose.
    setVisible(true);

    return ok;
   }

  public static void setDefaultOwner(JFrame owner)
   {
    defaultOwner = owner;
   }
 }
