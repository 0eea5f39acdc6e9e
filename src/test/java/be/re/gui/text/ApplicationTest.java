/*
 * Checks keyboard paging in the text Application: PageDown moves a page with one line of overlap,
 * Ctrl+PageDown and Ctrl+PageUp jump to the end and the start, and a line too long for one page
 * still lets paging move on. Key presses are sent as synthetic events on the event dispatch
 * thread, and the visible text is read back there.
 */
package be.re.gui.text;

import be.re.gui.util.Frame;
import be.re.gui.util.Gui;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.StringReader;
import java.util.concurrent.Callable;

import javax.swing.JTextArea;

import org.junit.Assert;
import org.junit.Test;

public class ApplicationTest
 {
  /**
   * Reads the top visible line on the event dispatch thread; \R matches any line break.
   */
  private static String firstLine(final JTextArea text) throws Exception
   {
    return
      Gui.edt
       (
        new Callable<String>()
         {
          public String call()
           {
            return text.getText().split("\\R")[0];
           }
         }
       );
   }

  /**
   * Dispatches a synthetic KEY_PRESSED with no character on the event dispatch thread, so key
   * handlers run as for a typed key.
   */
  private static void press(final JTextArea text, final int key, final int modifiers)
    throws Exception
   {
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object call()
         {
          text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
            modifiers, key, KeyEvent.CHAR_UNDEFINED));
          return null;
         }
       }
     );
   }

  @Test
  public void pagesThroughTheFile() throws Exception
   {
    StringBuilder     file = new StringBuilder();
    final JTextArea   text;
    Frame             frame;
    String[]          page;

    for (int i = 0; i < 300; i++)
     {
      file.append("line ").append(i).append('\n');
     }

    new Application(new StringReader(file.toString()));
    frame = Gui.window(Frame.class);
    text = Gui.find(frame, JTextArea.class);
    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean call()
         {
          return text.getText().startsWith("line 0");
         }
       }
     );
    page = text.getText().split("\\R");
    press(text, KeyEvent.VK_PAGE_DOWN, 0);
    // One line of overlap: the last line of the first page is now on top.
    Assert.assertEquals(page[text.getRows() - 1], firstLine(text));
    // Ctrl+PageDown is expected to put the last line on top and fill the rest of the page with ~
    // lines.
    press(text, KeyEvent.VK_PAGE_DOWN, InputEvent.CTRL_MASK);
    Assert.assertEquals("line 299", firstLine(text));
    Assert.assertTrue(text.getText().contains("~"));
    press(text, KeyEvent.VK_PAGE_UP, InputEvent.CTRL_MASK);
    Assert.assertEquals("line 0", firstLine(text));
    frame.dispose();
   }

  @Test
  public void pageDownLeavesALineThatFillsTheScreen() throws Exception
   {
    final JTextArea   text;
    Frame             frame;

    new Application(new StringReader(new String(new char[20000]).replace('\0', 'x') + "\nline 1\n"));
    frame = Gui.window(Frame.class);
    text = Gui.find(frame, JTextArea.class);
    Gui.waitFor(() -> text.getText().startsWith("x"));
    press(text, KeyEvent.VK_PAGE_DOWN, 0);
    Assert.assertEquals("line 1", firstLine(text));
    frame.dispose();
   }
 }
