/*
 * Shows report messages in a panel holding a combo box and a clear button. It subscribes to a
 * Dispatcher through setDispatcher; each report is split into chunks of at most MESSAGE_CHUNK
 * characters, marked with ">>>" where a message continues, and pushed onto the top of the combo
 * box so the newest message is shown. The clear button empties the box, and the button text is
 * read from the localized "clear" resource at construction and again on each locale change.
 */
package be.re.gui.reporter;

import be.re.gui.locale.LocaleChangeEvent;
import be.re.gui.locale.LocaleChangeListener;
import be.re.gui.util.Util;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ReporterBar extends JPanel
  implements LocaleChangeListener, ReportListener
{
  //----------------------------------------------------------------------------
  
  private static final int MESSAGE_CHUNK = 60;
  
  //----------------------------------------------------------------------------
  
  private Dispatcher dispatcher = null;
  
  //----------------------------------------------------------------------------
  
  private JButton button = new JButton();
  private JComboBox comboBox = new JComboBox<String>();
  
  //----------------------------------------------------------------------------
  
  public ReporterBar()
  {
    initGui();
    
    setEnabled(true);
    setOpaque(false);
    
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Removing from index 0 until the box is empty clears every shown line.
        while (comboBox.getItemCount() > 0)
          comboBox.removeItemAt(0);
      }
    });
    
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    
    setLayout(new BorderLayout());
    add(panel, BorderLayout.CENTER);
    
    // A monospaced font gives every chunk of MESSAGE_CHUNK characters the same width.
    comboBox.setFont(new Font(Font.MONOSPACED, Font.BOLD, 12));
    // The button sits at its natural size in column 1, while the box in column 0 takes all spare
    // width.
    panel.add(button,
              new GridBagConstraints(1,
                                     0,
                                     1, 1,
                                     0.0, 0.0,
                                     GridBagConstraints.CENTER,
                                     GridBagConstraints.NONE,
                                     new Insets(0, 0, 0, 0),
                                     0, 0));
    panel.add(comboBox,
              new GridBagConstraints(0,
                                     0,
                                     1, 1,
                                     1.0, 0.0,
                                     GridBagConstraints.CENTER,
                                     GridBagConstraints.HORIZONTAL,
                                     new Insets(0, 0, 0, 2),
                                     0, 0));
  }
  
  //----------------------------------------------------------------------------
  
  private String[] cutUpMessage(String s, int chunk)
  {
    // Example with chunk 60 and a 130-character message: the first entry is characters 0 to 59
    // plus " >>>", then ">>> " before 60 to 119 and ">>> " before 120 to 129. An empty message
    // yields one empty entry.
    List<String> result = new ArrayList<String>();
    result.add(s.substring(0, Math.min(chunk, s.length())) +
               (s.length() > chunk ? " >>>" : ""));
    for (int i = chunk; i < s.length(); i += chunk)
      result.add(">>> " + s.substring(i, Math.min(i + chunk, s.length())));
    return result.toArray(new String[result.size()]);
  }
  
  //----------------------------------------------------------------------------
  
  public Dispatcher getDispatcher()
  {
    return dispatcher;
  }
  
  //----------------------------------------------------------------------------
  
  public void initGui()
  {
    button.setText(Util.getResource("clear"));
  }
  
  //----------------------------------------------------------------------------
  
  public void localeChange(LocaleChangeEvent e)
  {
    initGui();
  }
  
  //----------------------------------------------------------------------------
  
  public void report(ReportEvent e)
  {
    // The message is split on the calling thread, while the box is changed on the event dispatch
    // thread through invokeLater.
    final String message[] = cutUpMessage(e.toString(), MESSAGE_CHUNK);
    SwingUtilities.invokeLater(
      new Runnable()
      {
        public void run()
        {
          // Inserting from last to first at index 0 leaves the pieces in reading order at the top,
          // above older messages, and selecting index 0 shows the first piece.
          for (int i = message.length - 1; i >= 0; i--)
            comboBox.insertItemAt(message[i], 0);
          comboBox.setSelectedIndex(0);
        }
      });
  }
  
  //----------------------------------------------------------------------------
  
  public void setDispatcher(Dispatcher value)
  {
    if (dispatcher == value)
      return;
    if (dispatcher != null)
      dispatcher.removeReportListener(this);
    Dispatcher old = dispatcher;
    dispatcher = value;
    if (dispatcher != null)
      dispatcher.addReportListener(this);
    // As a JPanel the bar fires the dispatcher change through the component's own property
    // support.
    firePropertyChange("dispatcher", old, dispatcher);
  }
  
  //----------------------------------------------------------------------------
}
