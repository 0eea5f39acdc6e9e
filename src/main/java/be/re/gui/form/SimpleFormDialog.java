package be.re.gui.form;

import be.re.gui.util.HelpButton;
import be.re.gui.util.Util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

/**
 * A dialog with a SimpleForm, OK and Cancel and an optional help button. A
 * display-only dialog has a single button that closes it.
 */
public class SimpleFormDialog extends JDialog
 {
  private static JFrame defaultOwner;
  private SimpleForm    form;
  private boolean       ok;
  private JButton       okButton = new JButton(Util.getResource("ok"));
  private ProcessFields processFields;

  private Action        cancelAction =
    new AbstractAction()
     {
      public void actionPerformed(ActionEvent e)
       {
        dispose();
       }
     };

  private Action        okAction =
    new AbstractAction()
     {
      public void actionPerformed(ActionEvent e)
       {
        if (processFields != null)
         {
          process();
         }
        else
         {
          ok = true;
          dispose();
         }
       }
     };

  public SimpleFormDialog(JFrame owner, Document form, boolean displayOnly, ResourceBundle bundle)
   {
    this(owner, null, form, displayOnly, bundle, null, null, null);
   }

  public SimpleFormDialog(JFrame owner, String title, Document form, boolean displayOnly,
    ResourceBundle bundle)
   {
    this(owner, title, form, displayOnly, bundle, null, null, null);
   }

  public SimpleFormDialog(JFrame owner, String title, Document form, boolean displayOnly,
    ResourceBundle bundle, URL helpPage, JMenuBar helpMenuBar)
   {
    this(owner, title, form, displayOnly, bundle, helpPage, helpMenuBar, null);
   }

  /**
   * @param displayOnly the dialog only shows the form and has one button.
   * @param extra       another control, shown under the form.
   */
  public SimpleFormDialog(JFrame owner, String title, Document form, boolean displayOnly,
    ResourceBundle bundle, URL helpPage, JMenuBar helpMenuBar, JComponent extra)
   {
    super(owner != null ? owner : defaultOwner, title);

    JPanel      buttons = new JPanel(new BorderLayout());
    JPanel      center = new JPanel();
    JButton     cancelButton = new JButton(Util.getResource("cancel"));

    this.form = new SimpleForm(form, bundle);
    this.form.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    okButton.addActionListener(okAction);
    cancelButton.addActionListener(cancelAction);
    center.add(okButton);

    if (!displayOnly)
     {
      center.add(cancelButton);
     }

    buttons.add(center, BorderLayout.CENTER);

    if (helpPage != null)
     {
      buttons.add(new HelpButton(helpPage, helpMenuBar), BorderLayout.EAST);
     }

    if (extra != null)
     {
      buttons.add(extra, BorderLayout.WEST);
     }

    getContentPane().add(this.form, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(okButton);
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
      put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
    getRootPane().getActionMap().put("cancel", cancelAction);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    pack();
    setLocationRelativeTo(getOwner());
   }

  /**
   * Shows the dialog and blocks until it is closed.
   *
   * @return the fields, or null when the dialog was cancelled.
   */
  public Map<String, Object[]> getFields()
   {
    processFields = null;
    openDialog();

    return ok ? form.getFields() : null;
   }

  public SimpleForm getForm()
   {
    return form;
   }

  public void open()
   {
    processFields = null;
    openDialog();
   }

  /**
   * Shows the dialog and blocks until it is closed. OK hands the fields to
   * processor in another thread, and the dialog closes when it returns true.
   */
  public void open(ProcessFields processor)
   {
    processFields = processor;
    openDialog();
   }

  private void openDialog()
   {
    ok = false;

    if (isModal())
     {
      setVisible(true);
      return;
     }

    SwingUtilities.invokeLater
     (
      new Runnable()
       {
        public void run()
         {
          setVisible(true);
         }
       }
     );

    synchronized (this)
     {
      try
       {
        // Released by removeNotify when the dialog is disposed.
        wait();
       }
      catch (InterruptedException e)
       {
        throw new RuntimeException(e);
       }
     }
   }

  private void process()
   {
    final Map<String, Object[]> fields = form.getFields();

    okButton.setEnabled(false);
    new Thread
     (
      new Runnable()
       {
        public void run()
         {
          final boolean done = processFields.process(fields);

          SwingUtilities.invokeLater
           (
            new Runnable()
             {
              public void run()
               {
                if (done)
                 {
                  ok = true;
                  dispose();
                 }
                else
                 {
                  okButton.setEnabled(true);
                 }
               }
             }
           );
         }
       }
     ).start();
   }

  public void removeNotify()
   {
    super.removeNotify();

    synchronized (this)
     {
      notifyAll();
     }
   }

  public static void setDefaultOwner(JFrame owner)
   {
    defaultOwner = owner;
   }

  public interface ProcessFields
   {
    /**
     * @return true when the fields are accepted and the dialog may close.
     */
    public boolean process(Map fields);
   }
 }
