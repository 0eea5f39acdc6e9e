/*
 * Shows the about text in a read-only HTML pane styled by a bundled style sheet. An activated link
 * goes to the Uivi instance as a default action on the link's URL. A mouse click anywhere in the
 * pane, or Escape, disposes of the frame. A failure to read either resource from the package's res
 * folder surfaces as a RuntimeException.
 */
package be.re.app.uivi;

import be.re.io.ReaderWriterConnector;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

class About extends JEditorPane
{
  About(final JFrame frame, final Uivi uivi)
  {
    super();

    // The HTML kit must be installed before setText, so the text is parsed as HTML rather than
    // shown as plain text.
    this.setEditorKit(About.createEditorKit());
    this.setText(About.getAbout());
    this.setEditable(false);
    this.addHyperlinkListener
      (
        new HyperlinkListener()
        {
          public void hyperlinkUpdate(HyperlinkEvent e)
          {
            // Only activation counts, not hover enter or exit, and a link that resolves to no URL
            // is ignored.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED &&
              e.getURL() != null)
            {
              uivi.fireDefaultAction(new String[] { e.getURL().toString() },
                true, true);
            }
          }
        }
      );
    this.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        frame.dispose();
      }
    });
    // Escape is bound in the pane's focused input map, so it closes the frame only while the pane
    // has focus.
    this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
      "close");
    this.getActionMap().put("close", new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        frame.dispose();
      }
    });
  }

  private static HTMLEditorKit createEditorKit()
  {
    HTMLEditorKit editorKit = new HTMLEditorKit();
    StyleSheet styleSheet = new StyleSheet();

    try (InputStreamReader reader = new InputStreamReader(About.class.getResourceAsStream(
      "res/about.css")))
    {
      styleSheet.loadRules(reader, null);
      // addStyleSheet links the kit's default rules beneath the loaded ones, so rules in about.css
      // win. setStyleSheet then replaces the style sheet that HTMLEditorKit instances share.
      styleSheet.addStyleSheet(editorKit.getStyleSheet());
      editorKit.setStyleSheet(styleSheet);
      return(editorKit);
    }
    catch (IOException e)
    {
      throw(new RuntimeException(e));
    }
  }

  static String getAbout()
  {
    try
    {
      StringWriter about = new StringWriter();

      ReaderWriterConnector.copy(
        new InputStreamReader(Util.class.getResourceAsStream(
          "res/about.html")), about);
      return(about.toString());
    }
    catch (IOException e)
    {
      throw(new RuntimeException(e));
    }
  }
}
