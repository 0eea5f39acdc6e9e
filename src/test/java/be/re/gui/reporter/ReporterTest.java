/*
 * Checks that reports from the Dispatcher's tree, including one relayed by an Antenna from a
 * sender outside the tree, reach both a LogReporter file and a ReporterBar. The log file is read
 * after the filename is changed, and the bar's combo box is read after the event queue has
 * drained. A long message is expected to be split across two marked combo entries.
 */
package be.re.gui.reporter;

import be.re.util.EventMulticaster;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import org.junit.Assert;
import org.junit.Test;

public class ReporterTest
 {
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

    void report(String message)
     {
      listeners.dispatch(new ReportEvent(this, message));
     }
   }


  @Test
  public void reportsOfTheTreeReachLogAndBar() throws Exception
   {
    JPanel         root = new JPanel();
    Sender         sender = new Sender();
    Sender         hidden = new Sender();
    Dispatcher     dispatcher = new Dispatcher();
    LogReporter    log = new LogReporter();
    ReporterBar    bar = new ReporterBar();
    Antenna        antenna = new Antenna();
    File           file = File.createTempFile("report", ".log");
    // Seventy characters, longer than the 60 that fit in one bar entry.
    String         message = "0123456789012345678901234567890123456789012345678901234567890123456789";
    // Reaches into the bar's layout: the combo box is the second child of its first child.
    JComboBox      comboBox = (JComboBox) ((Container) bar.getComponent(0)).getComponent(1);

    file.deleteOnExit();
    root.add(sender);
    root.add(antenna);
    antenna.setReportSender(hidden);
    dispatcher.setContainer(root);
    // A null filename is expected to be accepted before the real path is set.
    log.setFilename(null);
    log.setFilename(file.getPath());
    log.setDispatcher(dispatcher);
    bar.setDispatcher(dispatcher);
    sender.report("saved");
    hidden.report(message);
    // An empty task run with invokeAndWait returns only after the events queued before it have
    // run, so the bar has been updated.
    SwingUtilities.invokeAndWait(() -> { });
    // The filename is switched to empty before the file is read, and both messages are expected in
    // it.
    log.setFilename("");
    Assert.assertEquals("saved\n" + message + "\n", new String(Files.readAllBytes(file.toPath())));
    // Newest first: 60 characters with a >>> suffix, the remaining 10 with a >>> prefix, then
    // saved, which makes three entries.
    Assert.assertEquals(3, comboBox.getItemCount());
    Assert.assertEquals(message.substring(0, 60) + " >>>", comboBox.getItemAt(0));
    Assert.assertEquals(">>> " + message.substring(60), comboBox.getItemAt(1));
    Assert.assertEquals("saved", comboBox.getItemAt(2));
   }
 }
