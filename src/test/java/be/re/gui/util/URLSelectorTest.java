package be.re.gui.util;

import be.re.stub.webdav.Server;

import java.awt.Component;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.Assert;
import org.junit.Test;

public class URLSelectorTest
 {
  private static List<String> children(URLSelector selector)
   {
    TreeNode      root = (TreeNode) selector.getTree().getModel().getRoot();
    List<String>  result = new ArrayList<String>();

    for (int i = 0; i < root.getChildCount(); i++)
     {
      result.add(root.getChildAt(i).toString());
     }

    return result;
   }

  /**
   * A new selector, shown in a frame. Call it on the event thread.
   */
  private static URLSelector shown()
   {
    URLSelector s;
    JFrame      f = new JFrame();

    // As be.re.app.uivi.Application does for Metal, where the row height is variable.
    javax.swing.UIManager.getLookAndFeelDefaults().put("Tree.rowHeight", 18);
    s = new URLSelector();

    f.getContentPane().add(s);
    f.setSize(600, 400);
    f.setVisible(true);

    return s;
   }

  /**
   * The name field of the shown preview with the name, or null.
   */
  private static JTextField previewName(URLSelector selector, String name)
   {
    for (Component c : selector.getPreviews().getComponents())
     {
      JTextField  field = Gui.find((java.awt.Container) c, JTextField.class);

      if (field != null && name.equals(field.getText()))
       {
        return field;
       }
     }

    return null;
   }

  private static List<String> rows(JTable table)
   {
    List<String>  result = new ArrayList<String>();

    for (int i = 0; i < table.getRowCount(); i++)
     {
      result.add(((be.re.net.URLManager.Property) table.getValueAt(i, 0)).value.toString());
     }

    return result;
   }

  private static void waitFor(final URLSelector selector, final String tree, final String table)
    throws Exception
   {
    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean call()
         {
          return
            children(selector).toString().equals(tree) &&
              (table == null || rows(selector.getTable()).toString().equals(table));
         }
       }
     );
   }

  @Test
  public void browsesAFolder() throws Exception
   {
    final File          dir = Files.createTempDirectory("selector").toFile();
    final URLSelector   selector;
    final JFrame        frame;

    new File(dir, "sub").mkdir();
    new File(dir, "a.txt").createNewFile();
    new File(dir, "B.TXT").createNewFile();
    new File(dir, "b.xml").createNewFile();
    selector =
      Gui.edt
       (
        new Callable<URLSelector>()
         {
          public URLSelector call() throws Exception
           {
            URLSelector s = shown();

            s.setShowFolders(true);
            ((URLTreeModel) s.getTree().getModel()).setUrl(dir.toURI().toURL().toString());
            return s;
           }
         }
       );
    frame = (JFrame) Util.getFrame(selector);
    // Folders first, then the names in case-sensitive order.
    waitFor(selector, "[sub, B.TXT, a.txt, b.xml]", null);
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object call()
         {
          selector.setFilterPatterns(new String[]{"*.txt"});
          selector.refresh();
          return null;
         }
       }
     );
    waitFor(selector, "[sub, a.txt]", null);
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object call()
         {
          selector.setCaseSensitive(false);
          selector.setShowProperties(true);
          return null;
         }
       }
     );
    waitFor(selector, "[sub, a.txt, B.TXT]", "[sub/, a.txt, B.TXT]");
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object call()
         {
          // Editing the name cell renames the file.
          selector.getTable().setValueAt("c.txt", 1, 0);
          return null;
         }
       }
     );
    waitFor(selector, "[sub, B.TXT, c.txt]", "[sub/, B.TXT, c.txt]");
    Assert.assertFalse(new File(dir, "a.txt").exists());
    Assert.assertTrue(new File(dir, "c.txt").exists());
    new File(dir, "d.txt").createNewFile();
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object call() throws Exception
         {
          selector.refresh(dir.toURI().toURL());
          return null;
         }
       }
     );
    waitFor(selector, "[sub, B.TXT, c.txt, d.txt]", "[sub/, B.TXT, c.txt, d.txt]");
    frame.dispose();
   }

  @Test
  public void previewsLoadOnTheEventThreadAndKeepARenamedName() throws Exception
   {
    final Server        server = new Server(0, new String[]{"alice:secret"});
    final URL           base;
    final boolean[]     offEventThread = new boolean[1];
    final JTextField    other = new JTextField();
    final URLSelector   selector;

    server.start();
    base =
      new URL
       (
        "http://alice:secret@" + InetAddress.getLoopbackAddress().getHostName() + ":" +
          server.getPort() + "/"
       );
    new be.re.webdav.Client().put
     (
      new URL(base, "b.txt"), new ByteArrayInputStream("b".getBytes()), "text/plain", null
     ).close();
    selector =
      Gui.edt
       (
        new Callable<URLSelector>()
         {
          public URLSelector call() throws Exception
           {
            URLSelector s = shown();

            ((JFrame) Util.getFrame(s)).getContentPane().add(other, java.awt.BorderLayout.NORTH);
            Util.getFrame(s).validate();
            s.getPreviews().addContainerListener
             (
              new ContainerListener()
               {
                public void componentAdded(ContainerEvent e)
                 {
                  offEventThread[0] |= !SwingUtilities.isEventDispatchThread();
                 }

                public void componentRemoved(ContainerEvent e)
                 {
                  offEventThread[0] |= !SwingUtilities.isEventDispatchThread();
                 }
               }
             );
            ((URLTreeModel) s.getTree().getModel()).setUrl(base.toString());
            s.setShowPreviews(true);
            return s;
           }
         }
       );
    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean call()
         {
          return
            previewName(selector, "b.txt") != null &&
              previewName(selector, "b.txt").requestFocusInWindow();
         }
       }
     );
    Assert.assertFalse("previews changed off the event thread", offEventThread[0]);
    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean call()
         {
          return previewName(selector, "b.txt").isFocusOwner();
         }
       }
     );
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object call()
         {
          JTextField  name = previewName(selector, "b.txt");

          // A typed space starts the rename, and Enter commits it.
          name.dispatchEvent
           (
            new KeyEvent(name, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ' ')
           );
          name.setText("c.txt");
          name.postActionEvent();
          // Then the focus leaves the name field.
          other.requestFocusInWindow();
          return null;
         }
       }
     );
    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean call() throws Exception
         {
          return
            other.isFocusOwner() &&
              new be.re.net.URLManager().exists(new URL(base, "c.txt"));
         }
       }
     );
    Assert.assertNotNull("the renamed preview shows its old name", Gui.edt
     (
      new Callable<JTextField>()
       {
        public JTextField call()
         {
          return previewName(selector, "c.txt");
         }
       }
     ));
    Util.getFrame(selector).dispose();
    server.stop();
   }

  @Test
  public void previewUrlCarriesTheCredentialsOnlyToItsOwnServer() throws Exception
   {
    java.lang.reflect.Method  previewUrl =
      URLSelector.class.getDeclaredMethod("getPreviewUrl", URL.class, org.w3c.dom.Element.class);
    URL                       url = new URL("http://alice:secret@127.0.0.1:8080/docs/a.png");
    javax.xml.parsers.DocumentBuilderFactory  factory =
      javax.xml.parsers.DocumentBuilderFactory.newInstance();

    factory.setNamespaceAware(true);
    previewUrl.setAccessible(true);

    for (String[] c :
      new String[][]
       {
        {"/docs/a-64.png", "http://alice:secret@127.0.0.1:8080/docs/a-64.png"},
        {"http://127.0.0.1:8080/p/a.png", "http://alice:secret@127.0.0.1:8080/p/a.png"},
        {"http://images.example/a.png", "http://images.example/a.png"}
       })
     {
      Assert.assertEquals
       (
        c[1],
        previewUrl.invoke
         (
          null,
          url,
          factory.newDocumentBuilder().parse
           (
            new org.xml.sax.InputSource
             (
              new java.io.StringReader
               (
                "<D:preview-set xmlns:D=\"DAV:\"><D:preview><D:href>" + c[0] +
                  "</D:href><D:height>64</D:height></D:preview></D:preview-set>"
               )
             )
           ).getDocumentElement()
         )
       );
     }
   }
 }
