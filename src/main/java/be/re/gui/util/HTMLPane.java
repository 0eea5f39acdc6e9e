/*
 * HTMLPane shows HTML in a non-editable JEditorPane inside this scroll pane. Every activated
 * hyperlink goes to follow(). There, "resource:" links are looked up on the class path, and
 * "#name" links that give no URL scroll within the document. Any other link either replaces the
 * current page or opens through Util.showHtml in a new window that carries the help menu bar set
 * on this pane. The scroll pane and viewport take the editor's background, so the area around
 * short content matches the page.
 */
package be.re.gui.util;

import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

/**
 * A scrollable read-only HTML view. Links are followed in place when the pane
 * shows a page; links in text set with setText open in a new window. A link of
 * the form resource:path names a class path resource.
 */
public class HTMLPane extends JScrollPane
 {
  private JEditorPane editor = new JEditorPane();
  private JMenuBar    helpMenuBar;

  public HTMLPane()
   {
    editor.setEditable(false);
    editor.setContentType("text/html");
    editor.addHyperlinkListener
     (
      new HyperlinkListener()
       {
        public void hyperlinkUpdate(HyperlinkEvent e)
         {
          // Only activation follows a link. Entered and exited events are ignored.
          if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
           {
            follow(e);
           }
         }
       }
     );
    setViewportView(editor);
    setBackground(editor.getBackground());
    getViewport().setBackground(editor.getBackground());
   }

  private void follow(HyperlinkEvent e)
   {
    URL         url = e.getURL();

    // The description is the raw href. A leading "/" is added when missing, so
    // "resource:img/a.png" looks up "/img/a.png" from the class path root rather than relative to
    // this class's package.
    if (e.getDescription() != null && e.getDescription().startsWith("resource:"))
     {
      String    path = e.getDescription().substring("resource:".length());

      url = HTMLPane.class.getResource(path.startsWith("/") ? path : ("/" + path));
     }

    // The URL is null when a class path resource is missing or the href formed no URL. Only
    // "#name" references are then handled, by scrolling to the anchor, and any other link does
    // nothing.
    if (url == null)
     {
      if (e.getDescription() != null && e.getDescription().startsWith("#"))
       {
        editor.scrollToReference(e.getDescription().substring(1));
       }

      return;
     }

    // A page loaded through setPage is followed in place. Otherwise the link opens in a new window
    // parented on the frame that holds this pane.
    if (editor.getPage() != null)
     {
      setPage(url);
     }
    else
     {
      Util.showHtml(url, helpMenuBar, Util.getFrame(this));
     }
   }

  public JMenuBar getHelpMenuBar()
   {
    return helpMenuBar;
   }

  /**
   * The title comes from the document's title property and is an empty string when the HTML has
   * none.
   */
  String getTitle()
   {
    Object      title = editor.getDocument().getProperty(Document.TitleProperty);

    return title != null ? title.toString() : "";
   }

  public void setHelpMenuBar(JMenuBar bar)
   {
    helpMenuBar = bar;
   }

  public void setPage(URL page)
   {
    try
     {
      editor.setPage(page);
     }
    catch (IOException e)
     {
      // The IOException is wrapped unchecked, so callers need no throws clause.
      throw new RuntimeException(e);
     }
   }

  public void setText(String xhtml)
   {
    editor.setText(xhtml);
    // The caret moves to the start so the view opens at the top of the new text.
    editor.setCaretPosition(0);
   }
 }
