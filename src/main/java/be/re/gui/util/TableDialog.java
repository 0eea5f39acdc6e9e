package be.re.gui.util;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
* Dialog that shows an editable JTable and allows processing of the
* values contained in it in a separate thread.
*/
public class TableDialog
    extends JDialog
{
    /**
     * Contains the code that is executed upon clicking 'OK'.
     */
    public interface ProcessValues
    {
        /**
         * @param values  The values from the JTable the dialog was
         *                created with.
         * @return        `true` closes the dialog, `false` lets the
         *                user change the values.
         */
        public boolean process(Object[][]  values);
    }
    
    /**
     * Shared by all dialogs. When unset, the dialogs get Swing's shared hidden frame as owner.
     */
    private static JFrame               defaultOwner;
    private ProcessValues               processValues;
    /**
     * Set by the Cancel button, by Escape and by the window's close button, and read by
     * getValues after the dialog closes.
     */
    private boolean                     cancelled;
    private JTable                      table;
    private JButton                     okButton = new JButton();
    private Action                      cancelAction = new AbstractAction() {
        public void actionPerformed(ActionEvent actionEvent)
        {
            cancelled = true;
            dispose();
        }
    };
    private Action                      okAction = new AbstractAction() {
        public void actionPerformed(ActionEvent actionEvent)
        {
            // Without processValues, as in getValues, OK commits a pending edit and closes the
            // dialog, and the values are read afterwards.
            if (processValues != null) {
                process();
            }
            else {
                if (table.getCellEditor() != null) {
                    table.getCellEditor().stopCellEditing();
                }
                dispose();
            }
        }
    };
    
    public TableDialog(String title, JTable table)
    {
        this(title, table, null, null, false);
    }
    
    public TableDialog(String title, JTable table, boolean modal)
    {
        this(title, table, null, null, modal);
    }
    
    public TableDialog(String title, JTable table, URL helpPage)
    {
        this(title, table, helpPage, null, false);
    }
    
    public TableDialog(String title, JTable table, URL helpPage, boolean modal)
    {
        this(title, table, helpPage, null, modal);
    }
    
    public TableDialog(String title, JTable table, URL helpPage, JMenuBar helpMenuBar)
    {
        this(title, table, helpPage, helpMenuBar, false);
    }
    
    public TableDialog(String title, JTable table, URL helpPage, JMenuBar helpMenuBar, boolean modal)
    {
        this(defaultOwner,
             title,
             table,
             helpPage,
             helpMenuBar,
             modal);
    }
    
    public TableDialog(JFrame owner, String title, JTable table, URL helpPage)
    {
        this(owner, title, table, null, helpPage, null, false);
    }
    
    public TableDialog(JFrame owner, String title, JTable table, URL helpPage, boolean modal)
    {
        this(owner, title, table, null, helpPage, null, modal);
    }
    
    public TableDialog(JFrame owner, String title, JTable table, URL helpPage, JMenuBar helpMenuBar)
    {
        this(owner, title, table, null, helpPage, helpMenuBar, false);
    }
    
    public TableDialog(JFrame owner, String title, JTable table, URL helpPage, JMenuBar helpMenuBar, boolean modal)
    {
        this(owner, title, table, null, helpPage, helpMenuBar, modal);
    }
    
    /**
     * @param owner     The parent frame for modal dialogs.
     * @param title     The title of the dialog window
     * @param extra     Another control, as added to the bottom of the
     *                  dialog window.
     */
    public TableDialog(JFrame owner, String title, JTable table, JComponent extra, URL helpPage, JMenuBar helpMenuBar)
    {
        this(owner, title, table, extra, helpPage, helpMenuBar, false);
    }
    
    /**
     * @param owner     The parent frame for modal dialogs.
     *
     * @param title     The title of the dialog window
     * @param extra     Another control, as added to the bottom of the
     *                  dialog window.
     */
    public TableDialog(JFrame owner, String title, JTable table, JComponent extra, URL helpPage, JMenuBar helpMenuBar, boolean modal)
    {
        super(owner, title, modal);
        this.table = table;
        init(extra, helpPage, helpMenuBar);
        pack();
        // Centres the dialog on screen after pack has fixed its size. For example, a screen 1920
        // wide and a dialog 600 wide give x = 960 - 300 = 660.
        setLocation((int)(getToolkit().getScreenSize().getWidth() / 2.0) - (int)(getSize().getWidth() / 2.0),
                    (int)(getToolkit().getScreenSize().getHeight() / 2.0) - (int)(getSize().getHeight() / 2.0));
    }
    
    public void addNotify()
    {
        super.addNotify();
        // The icon is only set when a default icon exists.
        if (Frame.getDefaultIcon() != null) {
            Util.getFrame(this).setIconImage(Frame.getDefaultIcon().getImage());
        }
    }
    
    private static JComponent createHelpPanel(URL helpPage, JMenuBar helpMenuBar)
    {
        JPanel         panel = new JPanel();
        
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalGlue());
        panel.add(new HelpButton(helpPage, helpMenuBar));
        panel.setOpaque(false);
        panel.setBorder(new EmptyBorder(0, 0, 0, 10));
        return panel;
    }
    
    public static JFrame getDefaultOwner()
    {
        return defaultOwner;
    }
    
    /**
     * Open the dialog and block until it is closed.
     *
     * @return  The data, `null` in case of cancellation. Data are
     * 		    copies of the data in the JTable.
     * @see     open
     */
    public Object[][] getValues()
    {
        cancelled = false;
        // Cleared so that OK only closes the dialog instead of running an earlier processor.
        processValues = null;
        openDialog();
        // Read after the dialog has closed, into a new array filled from the model.
        return cancelled ? null : getValues(table.getModel());
    }
    
    private static Object[][] getValues(javax.swing.table.TableModel model)
    {
        // Rows by columns of the model. A model with no rows gives an empty array.
        Object[][]   result = new Object[model.getRowCount()][model.getColumnCount()];
        
        for(int ii = 0; ii < result.length; ii++) {
            for(int jj = 0; jj < result[ii].length; jj++) {
                result[ii][jj] = model.getValueAt(ii, jj);
            }
        }
        return result;
    }
    
    private void init(JComponent extra, URL helpPage, JMenuBar helpMenuBar)
    {
        JPanel         buttonPanel = new JPanel();
        JButton        cancelButton = new JButton();
        JPanel         controlPanel = new JPanel();
        
        cancelButton.setActionCommand("cancel");
        cancelButton.setText(Util.getResource("cancel"));
        cancelButton.addActionListener(cancelAction);
        okButton.setActionCommand("ok");
        okButton.setText(Util.getResource("ok"));
        okButton.addActionListener(okAction);
        okButton.setDefaultCapable(true);
        // Enter triggers OK through the default button.
        getRootPane().setDefaultButton(okButton);
        // Escape anywhere in the focused window runs the same action as the Cancel button.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getRootPane().getActionMap().put("cancel", cancelAction);
        // The window's close button cancels too, so the dialog is disposed and not only hidden.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent windowEvent)
            {
                cancelAction.actionPerformed(null);
            }
        });
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        getContentPane().add(new JScrollPane(table));
        getContentPane().add(Box.createRigidArea(new Dimension(0, 5)));
        getContentPane().add(Util.createTableControls(table, 5));
        if (extra != null) {
            getContentPane().add(Box.createRigidArea(new Dimension(0, 5)));
            getContentPane().add(extra);
        }
        getContentPane().add(Box.createRigidArea(new Dimension(0, 5)));
        getContentPane().add(controlPanel);
        getContentPane().add(Box.createRigidArea(new Dimension(0, 10)));
        // OverlayLayout stacks the help panel over the buttons, so the buttons stay centred while
        // the glue pushes the help button to the right.
        controlPanel.setLayout(new OverlayLayout(controlPanel));
        controlPanel.add(buttonPanel);
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(cancelButton);
        if (helpPage != null) {
            controlPanel.add(createHelpPanel(helpPage, helpMenuBar));
        }
    }
    
    /**
     * Open the dialog and block until it is closed.
     *
     * @param processValues  Will be called when the user hits 'OK'.
     * @note                 In this case the user does not get a clear
     *                       overview of what is processed but can still
     *                       hit 'Cancel' when the processing wasn't
     *                       initiated yet.
     * @see                  getValues
     */
    public void open(ProcessValues processValues)
    {
        this.processValues = processValues;
        openDialog();
    }
    
    private void openDialog()
    {
        // A non-modal setVisible does not block, so the calling thread waits on this dialog until
        // removeNotify. This must not run on the event dispatch thread, because the queued
        // setVisible would never run.
        if (!isModal()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    setVisible(true);
                }
            });
            // Released by removeNotify when the dialog is closed.
            synchronized(this) {
                try {
                    wait();
                }
                catch(InterruptedException e) {
                    // Interruption while waiting surfaces as an unchecked exception.
                    throw new RuntimeException(e);
                }
            }
        }
        else {
            setVisible(true);
        }
    }
    
    private void process()
    {
        // Disabled so that a second OK cannot start another run while one is in progress.
        okButton.setEnabled(false);
        if (table.getCellEditor() != null) {
            try {
                // Commits a pending edit so that it is included. If the editor refuses, the
                // model's current value is used.
                table.getCellEditor().stopCellEditing();
            }
            catch(Exception e) {
                ;
            }
        }
        // Processing runs on its own thread, so the dialog stays responsive and Cancel stays
        // usable.
        new Thread(new Runnable() {
            public void run()
                {
                    if (processValues.process(getValues(table.getModel()))) {
                        // Closing and re-enabling OK are handed back to the event dispatch thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run()
                                {
                                    dispose();
                                }
                        });
                    }
                    else {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run()
                                {
                                    okButton.setEnabled(true);
                                }
                        });
                    }
                }
        }).start();
    }
    
    public void removeNotify()
    {
        // Releases the thread waiting in openDialog once the dialog is disposed.
        super.removeNotify();
        synchronized(this) {
            notifyAll();
        }
    }
    
    public static void setDefaultOwner(JFrame defaultOwner)
    {
        TableDialog.defaultOwner = defaultOwner;
    }
}
