/*
 * Shows report events as lines of a text pane in a window that is built on the first report.
 * report may be called on any thread; it hands the write to the event dispatch thread, where the
 * pane is changed and the window raised.
 */
package be.re.gui.reporter;

import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Writes each report as a line in a window that comes to the front when a
 * report arrives. Errors are written in red.
 */
public class InteractiveWriterReporter implements ReportListener
 {
  private Dispatcher  dispatcher;
  private JTextPane   text = new JTextPane();
  private JFrame      window;

  public void report(final ReportEvent e)
   {
    SwingUtilities.invokeLater
     (
      new Runnable()
       {
        public void run()
         {
          write(e.toString(), e.isError());
         }
       }
     );
   }

  public void setDispatcher(Dispatcher value)
   {
    // Leaving the old dispatcher first means this reporter listens to at most one dispatcher at a
    // time.
    if (dispatcher != null)
     {
      dispatcher.removeReportListener(this);
     }

    dispatcher = value;

    if (dispatcher != null)
     {
      dispatcher.addReportListener(this);
     }
   }

  private void write(String message, boolean error)
   {
    SimpleAttributeSet  attributes = new SimpleAttributeSet();

    if (error)
     {
      StyleConstants.setForeground(attributes, Color.RED);
     }

    try
     {
      // Appends at the end; a non-error line gets an empty attribute set and so the pane's default
      // colour.
      text.getDocument().insertString(text.getDocument().getLength(), message + "\n", attributes);
     }
    catch (BadLocationException e)
     {
      throw new RuntimeException(e);
     }

    // The window is created once; HIDE_ON_CLOSE keeps it and its text, so the next report shows
    // the whole history again.
    if (window == null)
     {
      window = new JFrame(be.re.gui.util.Util.getResource("reports"));
      text.setEditable(false);
      window.getContentPane().add(new JScrollPane(text));
      window.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
      window.setSize(500, 300);
     }

    window.setVisible(true);
    window.toFront();
   }
 }
