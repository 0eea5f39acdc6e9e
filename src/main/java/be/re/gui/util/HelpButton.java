/*
 * HelpButton is a button labelled with the "help" resource text. Each click shows the given help
 * page through Util.showHtml with the given menu bar, parented on the frame that contains the
 * button.
 */
package be.re.gui.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JMenuBar;

/**
 * Shows a help page in its own window.
 */
public class HelpButton extends JButton
 {
  public HelpButton(final URL helpPage, final JMenuBar helpMenuBar)
   {
    super(Util.getResource("help"));
    addActionListener
     (
      new ActionListener()
       {
        public void actionPerformed(ActionEvent e)
         {
          Util.showHtml(helpPage, helpMenuBar, Util.getFrame(HelpButton.this));
         }
       }
     );
   }
 }
