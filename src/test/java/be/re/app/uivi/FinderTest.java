package be.re.app.uivi;

import be.re.gui.util.Gui;
import be.re.gui.util.URLSelector;
import be.re.gui.util.URLTreeModel;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Finder on an http: page and the search field of the browser, against the WebDAV stand-in.
 */
public class FinderTest extends be.re.webdav.cmd.StandIn
 {
  @BeforeClass
  public static void
  openBrowser() throws Exception
   {
    client.mkcol(new URL(base, "find/"));
    // The contents are chosen so that "apple" matches a.txt and b.txt, and "cherry" matches b.txt
    // and c.txt.
    put("find/a.txt", "apple banana");
    put("find/b.txt", "cherry apple pie");
    put("find/c.txt", "cherry");
    Browser.open(base.toString());
   }

  @AfterClass
  public static void
  closeBrowser() throws Exception
   {
    Browser.close();
   }

  private static AbstractButton
  item(MenuElement element, String command)
   {
    // Searches the menu tree depth first and returns the first item whose action command equals
    // command.
    for (MenuElement e: element.getSubElements())
     {
      if (e instanceof AbstractButton && command.equals(((AbstractButton) e).getActionCommand()))
       {
        return (AbstractButton) e;
       }

      if (item(e, command) != null)
       {
        return item(e, command);
       }
     }

    return null;
   }

  /**
   * Shows the page of the stand-in and selects the folder find/ in it, as the user does.
   */
  private static void
  selectFolder() throws Exception
   {
    final URL   folder = new URL(base, "find/");

    Gui.edt
     (
      new Callable<Object>()
       {
        public Object
        call() throws Exception
         {
          for (int i = 0; i < Browser.tabs().getTabCount(); ++i)
           {
            if (Browser.tabs().getComponentAt(i) instanceof URLSelector && base.toString().equals(model(i).getUrl()))
             {
              Browser.tabs().setSelectedIndex(i);
             }
           }

          ((URLTreeModel) ((URLSelector) Browser.tabs().getSelectedComponent()).getTree().getModel()).selectUrl(folder);

          return null;
         }
       }
     );
    // Calls selectUrl again on each poll until the tree selection holds the folder.
    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean
        call() throws Exception
         {
          URLTreeModel  model = (URLTreeModel) ((URLSelector) Browser.tabs().getSelectedComponent()).getTree().getModel();

          model.selectUrl(folder);

          return Arrays.asList(model.getSelection()).contains(folder.toString());
         }
       }
     );
   }

  private static URLTreeModel
  model(int tab)
   {
    return (URLTreeModel) ((URLSelector) Browser.tabs().getComponentAt(tab)).getTree().getModel();
   }

  /**
   * Waits for the Finder that is selected to have results and returns their paths.
   */
  private static List<String>
  results(final Finder finder) throws Exception
   {
    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean
        call()
         {
          // Waits until at least one result is shown.
          return finder.getResultsList().getModel().getSize() > 0;
         }
       }
     );
    // Gives later results time to arrive before they are read.
    Thread.sleep(500);

    return
      Gui.edt
       (
        new Callable<List<String>>()
         {
          public List<String>
          call()
           {
            JList       list = finder.getResultsList();

            // Selects every row so that getSelection returns every result.
            list.setSelectionInterval(0, list.getModel().getSize() - 1);

            return Arrays.asList(finder.getSelection());
           }
         }
       );
   }

  private static Finder
  finder() throws Exception
   {
    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean
        call()
         {
          // Waits until the selected tab is a Finder, which the search commands open.
          return Browser.tabs().getSelectedComponent() instanceof Finder;
         }
       }
     );

    return (Finder) Browser.tabs().getSelectedComponent();
   }

  @Test
  public void
  finderSearchesTheFolderWithTheDavConditions() throws Exception
   {
    final Finder  finder;

    selectFolder();
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object
        call()
         {
          item(((JFrame) Browser.uivi.getTopLevelAncestor()).getJMenuBar(), "find").doClick();
          return null;
         }
       }
     );
    finder = finder();
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object
        call()
         {
          JTable    table = finder.getConditionsTable();
          JComboBox conditions =
            (JComboBox) ((DefaultCellEditor) table.getColumnModel().getColumn(0).getCellEditor()).getComponent();

          // The condition editor in column 0 must offer at least 15 conditions, with dav_contains
          // first and dav_getcontentlength at index 14.
          Assert.assertTrue(conditions.getItemCount() >= 15);
          Assert.assertEquals(Util.getResource("dav_contains"), conditions.getItemAt(0).toString());
          Assert.assertEquals(Util.getResource("dav_getcontentlength"), conditions.getItemAt(14).toString());
          // An empty value in column 2 of the first row must give no results.
          table.setValueAt("", 0, 2);
          Gui.button(finder, Util.getResource("execute_label")).doClick();
          return null;
         }
       }
     );
    Thread.sleep(1000);
    Assert.assertEquals(0, finder.getResultsList().getModel().getSize());
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object
        call()
         {
          finder.getConditionsTable().setValueAt("apple", 0, 2);
          Gui.button(finder, Util.getResource("execute_label")).doClick();
          return null;
         }
       }
     );
    // Result order is not fixed, so the paths are sorted before they are compared.
    Assert.assertEquals
     (
      Arrays.asList(new URL(base, "find/a.txt").toString(), new URL(base, "find/b.txt").toString()),
      results(finder).stream().sorted().collect(java.util.stream.Collectors.toList())
     );
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object
        call() throws Exception
         {
          // A folder that does not exist must produce a report window naming it, and the two
          // earlier results must be gone.
          finder.setUrl(new URL(base, "missing/").toString());
          Gui.button(finder, Util.getResource("execute_label")).doClick();
          return null;
         }
       }
     );
    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean
        call()
         {
          for (java.awt.Frame f: java.awt.Frame.getFrames())
           {
            // Identifies the report window by its frame name and waits until its text mentions the
            // folder.
            if ("be.re.webdav.cmd.report".equals(f.getName()) && f.isShowing())
             {
              return Gui.find(f, javax.swing.JTextArea.class).getText().contains("/missing/");
             }
           }

          return false;
         }
       }
     );
    Assert.assertEquals(0, finder.getResultsList().getModel().getSize());
   }

  @Test
  public void
  searchFieldSearchesTheSelectedFolder() throws Exception
   {
    selectFolder();
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object
        call()
         {
          // The search field searches the folder selected in the tree, so "cherry" gives b.txt and
          // c.txt.
          Gui.find(Browser.uivi, JTextField.class).setText("cherry");
          Gui.button(Browser.uivi, Util.getResource("label_search")).doClick();
          return null;
         }
       }
     );
    Assert.assertEquals
     (
      Arrays.asList(new URL(base, "find/b.txt").toString(), new URL(base, "find/c.txt").toString()),
      results(finder()).stream().sorted().collect(java.util.stream.Collectors.toList())
     );
   }
 }
