/*
 * Checks that InteractiveWriterReporter shows reports from components in the Dispatcher's tree in
 * a window, with error reports in red and plain ones not. Events go straight into the sender's
 * multicaster, and the test polls the window's text pane until the text and colors match.
 */
package be.re.gui.reporter;

import be.re.gui.util.Gui;
import be.re.util.EventMulticaster;

import java.awt.Color;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;

import org.junit.Assert;
import org.junit.Test;

public class InteractiveWriterReporterTest
 {
  /**
   * ReportEnabled panel with no send method of its own; the test dispatches through its listeners
   * field directly.
   */
  public static class Sender extends JPanel implements ReportEnabled
   {
    private EventMulticaster   listeners = new EventMulticaster();

    public void addReportListener(ReportListener listener)
     {
      listeners.add(listener);
     }

    public void removeReportListener(ReportListener listener)
     {
      listeners.remove(listener);
     }
   }

  @Test
  public void reportedErrorIsShownAsError() throws Exception
   {
    JPanel                      root = new JPanel();
    Sender                      sender = new Sender();
    Dispatcher                  dispatcher = new Dispatcher();
    InteractiveWriterReporter   reporter = new InteractiveWriterReporter();
    final JFrame                window;

    root.add(sender);
    dispatcher.setContainer(root);
    reporter.setDispatcher(dispatcher);
    sender.listeners.dispatch(new ReportEvent(sender, "plain"));
    // The extra true argument marks this report as an error.
    sender.listeners.dispatch(new ReportEvent(sender, "broken", true));
    // The reporter is expected to open a JFrame that holds the text.
    window = Gui.window(JFrame.class);
    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean call() throws Exception
         {
          JTextPane text = Gui.find(window, JTextPane.class);

          // plain plus its newline is six characters, so offset 6 is the first character of broken
          // and is expected to be red, while offset 0 lies in plain and is not.
          return
            "plain\nbroken\n".equals(text.getText()) &&
              StyleConstants.getForeground(text.getStyledDocument().getCharacterElement(6).
                getAttributes()).equals(Color.RED) &&
              !StyleConstants.getForeground(text.getStyledDocument().getCharacterElement(0).
                getAttributes()).equals(Color.RED);
         }
       }
     );
    // Disposed so the frame does not outlive the test.
    window.dispose();
   }
 }
