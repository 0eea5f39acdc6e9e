package be.re.gui.util;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JTable;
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
            URLSelector s;
            JFrame      f = new JFrame();

            // As be.re.app.uivi.Application does for Metal, where the row height is variable.
            javax.swing.UIManager.getLookAndFeelDefaults().put("Tree.rowHeight", 18);
            s = new URLSelector();

            f.getContentPane().add(s);
            f.setSize(600, 400);
            f.setVisible(true);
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
 }
