package be.re.app.uivi;

import static be.re.gui.util.Gui.button;
import static be.re.gui.util.Gui.edt;
import static be.re.gui.util.Gui.find;
import static be.re.gui.util.Gui.waitFor;

import be.re.gui.util.URLSelector;
import be.re.io.StreamConnector;
import be.re.io.URLInputStream;
import be.re.io.URLOutputStream;
import be.re.net.BasicAuthenticator;
import be.re.net.ProxyManager;
import be.re.net.URLAuthenticator;
import be.re.stub.webdav.Server;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.event.HyperlinkEvent;
import javax.swing.table.DefaultTableModel;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the window as a user does them: the program is started with Application.main on a
 * temporary home and driven through its menu items, buttons and key bindings.
 */
public class UiviTest
 {
  private File        dir;
  private Frame       frame;
  private String      home;

  @Before
  public void setUp() throws Exception
   {
    home = System.getProperty("user.home");
    dir = Files.createTempDirectory("uivi").toFile();
    System.setProperty("user.home", new File(dir, "home").getPath());
    new File(dir, "home").mkdir();
    new File(dir, "data/sub").mkdirs();
    Files.write(new File(dir, "data/a.txt").toPath(), "a".getBytes());

    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "data/arch.zip"))))
     {
      zip.putNextEntry(new ZipEntry("z.txt"));
     }
   }

  @After
  public void tearDown() throws Exception
   {
    close();
    System.setProperty("user.home", home);
   }

  private void close() throws Exception
   {
    if (frame != null)
     {
      Field       exit = be.re.gui.util.Frame.class.getDeclaredField("exit");

      exit.setAccessible(true);
      exit.set(frame, false); // Disposing would end the JVM otherwise.
      edt(() -> { frame.savePages(); frame.dispose(); return null; });
      frame = null;
     }
   }

  private Uivi open(String... pages) throws Exception
   {
    Application.main(pages);
    // Commands reach the window through Service once it has been activated.
    waitFor(() -> (frame = frame()) != null && uivi().getCurrentSelection() != null && Service.uivi == uivi());

    return uivi();
   }

  private static Frame frame()
   {
    for (java.awt.Frame f: java.awt.Frame.getFrames())
     {
      if (f instanceof Frame && f.isDisplayable())
       {
        return (Frame) f;
       }
     }

    return null;
   }

  private Uivi uivi()
   {
    return (Uivi) frame.getContentPane().getComponent(0);
   }

  private JTabbedPane tabs()
   {
    return (JTabbedPane) find(uivi(), JTabbedPane.class);
   }

  private static JMenuItem item(Container menu, String command)
   {
    for (Component child: menu instanceof JMenu ? ((JMenu) menu).getMenuComponents() : menu.getComponents())
     {
      JMenuItem found = child instanceof JMenu ? item((JMenu) child, command) : child instanceof JMenuItem && command.equals(((JMenuItem) child).getActionCommand()) ? (JMenuItem) child : null;

      if (found != null)
       {
        return found;
       }
     }

    return null;
   }

  private void click(String command) throws Exception
   {
    waitFor(() -> item(frame.getJMenuBar(), command).isEnabled());
    edt(() -> { item(frame.getJMenuBar(), command).doClick(0); return null; });
   }

  private void select(String path) throws Exception
   {
    waitFor(() -> { uivi().getCurrentSelection().select(new URL(url(path))); return selected(path); });
   }

  private boolean selected(String path)
   {
    String[]    selection = uivi().getCurrentSelection().get();

    return selection.length == 1 && selection[0].equals(url(path));
   }

  private String url(String path)
   {
    return be.re.net.Util.fileToUrl(new File(dir, path)).toString();
   }

  private String param(String element) throws Exception
   {
    String      s = new String(Files.readAllBytes(new File(dir, "home/.be/re/app/uivi/Parameters2").toPath()), "UTF-8");

    return s.substring(s.indexOf("<" + element), s.indexOf("</" + element + ">") + element.length() + 3);
   }

  private String title()
   {
    return tabs().getTitleAt(tabs().getSelectedIndex());
   }

  @Test
  public void localActionsOnFiles() throws Exception
   {
    Uivi        uivi = open(url("data"));

    select("data/a.txt");
    click("copy");
    select("data/sub/");
    click("paste");
    waitFor(() -> new File(dir, "data/sub/a.txt").exists() && new File(dir, "data/a.txt").exists());
    click("new_container");
    waitFor(() -> selected("data/sub/New folder/"));
    click("new_non_container");
    waitFor(() -> selected("data/sub/New folder/New file"));
    click("cut");
    select("data/sub/");
    click("paste");
    waitFor(() -> new File(dir, "data/sub/New file").isFile() && !new File(dir, "data/sub/New folder/New file").exists());
    select("data/sub/New folder/");
    click("merge");
    select("data/");
    click("paste");
    waitFor(() -> new File(dir, "data/New folder").isDirectory());
    select("data/sub/a.txt");
    Assert.assertFalse(edt(() -> item(frame.getJMenuBar(), "link").isEnabled())); // Links are for WebDAV only.
    click("delete");
    waitFor(() -> new File(dir, "home/.Trash/a.txt").isFile() && !new File(dir, "data/sub/a.txt").exists());
    Assert.assertTrue(param("bin").contains(".Trash"));
    select("data/sub/");
    click("add_urls");
    waitFor(() -> param("urls").contains(url("data/sub/")));
    click("select_all");
    waitFor(() -> uivi.getCurrentSelection().get().length == new File(dir, "data").list().length);
    Files.write(new File(dir, "data/b.txt").toPath(), "b".getBytes());
    click("refresh");
    select("data/b.txt");
    click("top");
    click("ftp_mode");
    Assert.assertTrue(edt(() -> item(frame.getJMenuBar(), "ftp_mode").getText().endsWith("I")));
    select("data/");
    click("find");
    waitFor(() -> title().equals(Util.getResource("label_search_in") + " " + url("data/")));
    Finder      finder = (Finder) edt(() -> tabs().getSelectedComponent());

    edt(() -> { finder.getConditionsTable().setValueAt("b.*", 0, 2); return null; });
    edt(() -> { button(finder, Util.getResource("execute_label")).doClick(0); return null; });
    waitFor(() -> finder.getResultsList().getModel().getSize() == 1 && finder.getResultsList().getModel().getElementAt(0).toString().contains("b.txt"));
    click("delete_page");
    select("data/arch.zip");
    click("make_root");
    waitFor(() -> title().equals("jar:" + url("data/arch.zip") + "!/"));
    click("go_home");
    waitFor(() -> title().equals(Util.getResource("label_home")));
   }

  @Test
  public void findWithAPrunedOrBranchAndFindInItsResults() throws Exception
   {
    open(url("data"));
    select("data/");
    click("find");
    Finder      finder = (Finder) edt(() -> tabs().getSelectedComponent());

    // The first branch prunes at the start folder; the second one still finds sub/.
    edt
     (
      () ->
       {
        JTable    table = finder.getConditionsTable();

        table.setValueAt("Path", 0, 0);
        table.setValueAt("nowhere", 0, 2);
        table.setValueAt(Util.getResource("or_label"), 0, 3);
        ((DefaultTableModel) table.getModel()).addRow(new Object[] {"Name", "=", "sub", ""});
        button(finder, Util.getResource("execute_label")).doClick(0);
        return null;
       }
     );
    waitFor(() -> finder.getResultsList().getModel().getSize() == 1);
    edt(() -> { finder.getResultsList().setSelectedIndex(0); return null; });
    click("find");
    waitFor(() -> title().equals(Util.getResource("label_search_in") + " " + url("data/sub/")));
   }

  @Test
  public void aDisabledActionNoLongerFollowsTheTree() throws Exception
   {
    Selection   selection = open(url("data")).getCurrentSelection();
    int[]       calls = new int[1];
    javax.swing.Action action = new javax.swing.AbstractAction()
     {
      public void actionPerformed(java.awt.event.ActionEvent e)
       {
       }
     };

    action.putValue("name", "top");
    edt(() -> { selection.enableConditionally(action, (a, source) -> calls[0]++); selection.disable(action); return null; });
    select("data/a.txt");
    Assert.assertEquals(0, calls[0]);
   }

  @Test
  public void reservationsKeepTheirSelectionWhenTheListRegainsFocus() throws Exception
   {
    Uivi        uivi = open(url("data"));
    JList       list = (JList) find((Container) find(uivi, Reservations.class), JList.class);

    edt
     (
      () ->
       {
        for (String name: new String[] {"x", "y", "z"})
         {
          uivi.addToWebDAVMonitor(new URL("http://localhost/" + name), new File(dir, "data/a.txt"), "text/plain", null, null);
         }

        list.setSelectedIndices(new int[] {0, 2});

        for (java.awt.event.FocusListener l: list.getFocusListeners())
         {
          l.focusGained(new java.awt.event.FocusEvent(list, java.awt.event.FocusEvent.FOCUS_GAINED));
         }

        return null;
       }
     );
    Assert.assertArrayEquals(new int[] {0, 2}, edt(() -> list.getSelectedIndices()));
   }

  @Test
  public void aShortcutCellKeepsItsShortcutWhenNoKeyIsPressed() throws Exception
   {
    JTable      actions = ((Parameters) find(open(url("data")), Parameters.class)).getActionTable();

    for (int i = 0; i < actions.getRowCount(); i++)
     {
      if ("copy".equals(actions.getValueAt(i, 0)))
       {
        final int row = i;

        edt(() -> actions.editCellAt(row, 3) && actions.getCellEditor().stopCellEditing());
        Assert.assertEquals(KeyEvent.VK_C, ((Shortcut) actions.getValueAt(i, 3)).keyCode);
       }
     }
   }

  @Test
  public void pagesAreOpenedDeletedAndRestored() throws Exception
   {
    open(url("data"));
    Assert.assertEquals(url("data/"), title());
    // Text that is not a URL is reported once, and a new page opens after it.
    edt(() -> { ((JComboBox) find((Container) tabs().getSelectedComponent(), JComboBox.class)).setSelectedItem("not a url"); return null; });
    Assert.assertEquals(1, (int) edt(() -> ((JTextPane) find(frameTitled(be.re.gui.util.Util.getResource("reports")), JTextPane.class)).getText().split(be.re.gui.util.Util.getResource("not_found")).length - 1));
    edt(() -> { frameTitled(be.re.gui.util.Util.getResource("reports")).dispose(); return null; });
    click("new_page");
    waitFor(() -> tabs().getTabCount() == 7 && title().equals(Util.getResource("label_home")));
    click("delete_page");
    waitFor(() -> tabs().getTabCount() == 6);
    close();
    Assert.assertTrue(param("pages").contains(url("data/")));
    open();
    Assert.assertEquals(url("data/"), title());
    Assert.assertEquals(Util.getResource("label_home"), tabs().getTitleAt(1));
   }

  @Test
  public void browseViewsAndUpDown() throws Exception
   {
    Uivi          uivi = open(url("data"));
    URLSelector   selector = (URLSelector) tabs().getSelectedComponent();
    Field         buttons = Uivi.class.getDeclaredField("viewButtons");

    buttons.setAccessible(true);
    Assert.assertTrue(selector.getShowFolders() && !selector.getShowProperties());
    Files.write(new File(dir, "data/sub/c.txt").toPath(), "c".getBytes());
    select("data/sub/");
    edt(() -> { selector.getTree().expandPath(selector.getTree().getSelectionPath()); return null; });
    select("data/sub/c.txt");
    edt(() -> { uivi.getActionMap().get("up").actionPerformed(null); return null; });
    waitFor(() -> selected("data/sub/"));
    edt(() -> { uivi.getActionMap().get("down").actionPerformed(null); return null; });
    waitFor(() -> selected("data/sub/c.txt"));
    Assert.assertFalse(edt(() -> item(frame.getJMenuBar(), "previews").isEnabled())); // Only for http(s).
    click("properties");
    Assert.assertTrue(selector.getShowFolders() && selector.getShowProperties());
    Assert.assertTrue(((JCheckBoxMenuItem) item(frame.getJMenuBar(), "properties")).getState());
    click("folders");
    Assert.assertTrue(!selector.getShowFolders() && selector.getShowProperties());

    for (int i = 0; i < 5; i++)
     {
      AbstractButton      button = ((AbstractButton[]) buttons.get(uivi))[i];

      edt(() -> { button.doClick(0); return null; });
      Assert.assertTrue(button.isSelected() || !button.isEnabled());
     }
   }

  @Test
  public void parametersAreSaved() throws Exception
   {
    Uivi          uivi = open(url("data"));
    Parameters    parameters = (Parameters) find(uivi, Parameters.class);
    JComboBox     view = (JComboBox) find(parameters, JComboBox.class);
    JTextField    bin = (JTextField) find(parameters, JTextField.class);
    JTable        actions = parameters.getActionTable();

    edt(() -> { view.setSelectedIndex(0); bin.setText(url("bin")); return null; });
    Assert.assertTrue(param("view").contains("folders<"));
    Assert.assertTrue(param("bin").contains(url("bin")));
    edt
     (
      () ->
       {
        ((DefaultTableModel) parameters.getDefaultActionTable().getModel()).addRow(new Object[] {"*.txt", "webdav.get-info"});
        ((DefaultTableModel) parameters.getFilterTable().getModel()).addRow(new Object[] {"*.txt"});
        ((DefaultTableModel) parameters.getUrlTable().getModel()).addRow(new Object[] {url("data/")});
        ((DefaultTableModel) parameters.getConditionTable().getModel()).addRow(new Object[] {"Hidden", "be.re.app.uivi.Conditions.isHidden"});
        ((DefaultTableModel) parameters.getProxyTable().getModel()).addRow(new Object[] {"localhost", "http", "none"});
        ((DefaultTableModel) parameters.getBasicAuthenticationTable().getModel()).addRow(new Object[] {"realm", "http", "user", "secret"});
        ((DefaultTableModel) parameters.getUrlAuthenticationTable().getModel()).addRow(new Object[] {"http://localhost/", "user", "secret"});
        for (int i = 0; i < actions.getRowCount(); i++)
         {
          if ("go_home".equals(actions.getValueAt(i, 0)))
           {
            actions.setValueAt(new Shortcut(KeyEvent.VK_G, InputEvent.CTRL_MASK), i, 3);
           }
         }
        return null;
       }
     );
    Assert.assertTrue(param("default.actions").contains("*.txt"));
    Assert.assertTrue(param("filters").contains("*.txt"));
    Assert.assertTrue(param("urls").contains(url("data/")));
    Assert.assertTrue(param("conditions").contains("Hidden"));
    Assert.assertTrue(param("actions").contains("<key.code>" + KeyEvent.VK_G + "</key.code>"));
    // The saved rows are read back from the stores.
    ProxyManager.setProxies(null);
    BasicAuthenticator.setAuthentications(null);
    URLAuthenticator.setGlobalAuthentications(null);
    Assert.assertEquals("localhost", ProxyManager.getProxies()[0].getHost());
    Assert.assertEquals("secret", BasicAuthenticator.getAuthentications()[0].getUser().getPassword());
    Assert.assertEquals("http://localhost/", URLAuthenticator.getGlobalAuthentications()[0].getUrl().toString());

    JTree         tree = ((URLSelector) tabs().getComponentAt(0)).getTree();

    edt(() -> { tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_G, KeyEvent.CHAR_UNDEFINED)); return null; });
    waitFor(() -> tabs().getTitleAt(0).equals(Util.getResource("label_home")));
    // A page that starts in the Properties view alone lists its folder.
    edt(() -> { view.setSelectedIndex(1); return null; });
    close();
    new File(dir, "data/sub/b.txt").createNewFile();
    new File(dir, "data/sub/c.txt").createNewFile();
    open(url("data/sub"));
    waitFor(() -> ((URLSelector) tabs().getSelectedComponent()).getTable().getRowCount() == 2);
   }

  private static JEditorPane dialogPane() throws Exception
   {
    JEditorPane[] pane = new JEditorPane[1];

    waitFor
     (
      () ->
       {
        for (Window w: Window.getWindows())
         {
          if (w instanceof JDialog && w.isVisible() && (pane[0] = (JEditorPane) find((JDialog) w, JEditorPane.class)).getPage() != null)
           {
            w.dispose();
            return true;
           }
         }
        return false;
       }
     );

    return pane[0];
   }

  @Test
  public void help() throws Exception
   {
    Uivi          uivi = open(url("data"));
    Help          help = (Help) find(uivi, Help.class);
    JTextField    search = (JTextField) find(help, JTextField.class);
    JEditorPane   results = (JEditorPane) find(help, JEditorPane.class);

    click(be.re.gui.util.Util.unescapeMnemonic(Util.getResource("help_label")));
    Assert.assertTrue(dialogPane().getPage().toString().endsWith(Util.getResource("help_navigation_page")));
    select("data/a.txt");
    edt(() -> { tabs().setSelectedComponent(help.getParent().getParent()); return null; });
    click("delete");
    Assert.assertTrue(dialogPane().getPage().toString().endsWith(Util.getResource("help_delete")));
    Assert.assertTrue(new File(dir, "data/a.txt").exists());
    edt(() -> { search.setText("trash"); search.getKeyListeners()[0].keyTyped(new KeyEvent(search, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'h')); return null; });
    waitFor(() -> results.getText().contains("help/delete.html"));

    String        text = results.getText();
    String        href = text.substring(text.indexOf("resource:"), text.indexOf('"', text.indexOf("resource:")));

    edt(() -> { results.fireHyperlinkUpdate(new HyperlinkEvent(results, HyperlinkEvent.EventType.ACTIVATED, null, href)); return null; });
    Assert.assertTrue(dialogPane().getText().contains("trash bin"));
    click(be.re.gui.util.Util.unescapeMnemonic(Util.getResource("about_label")));
    waitFor(() -> frameTitled(Util.getResource("about_title")) != null);
    About         about = (About) find(frameTitled(Util.getResource("about_title")), About.class);

    edt(() -> { about.getActionMap().get("close").actionPerformed(null); return null; });
    Assert.assertNull(frameTitled(Util.getResource("about_title")));
   }

  private static JFrame frameTitled(String title)
   {
    for (java.awt.Frame f: java.awt.Frame.getFrames())
     {
      if (title.equals(f.getTitle()) && f.isDisplayable())
       {
        return (JFrame) f;
       }
     }

    return null;
   }

  /**
   * A command for the tests: it records its argument.
   */
  public static class Record
   {
    public static void main(String[] args)
     {
      System.setProperty("uivi.test.record", args[0]);
     }
   }

  /**
   * A command for the tests: it edits the file of its URL argument.
   */
  public static class Edit
   {
    public static void main(String[] args) throws Exception
     {
      File        file = new File(new URL(args[0]).toURI());

      Files.write(file.toPath(), "+".getBytes(), java.nio.file.StandardOpenOption.APPEND);
      file.setLastModified(file.lastModified() + 2000);
      System.setProperty("uivi.test.edit", file.getPath());
     }
   }

  private void addAction(String name, String commandLine, String pattern) throws Exception
   {
    Parameters    parameters = (Parameters) find(uivi(), Parameters.class);

    edt
     (
      () ->
       {
        ((DefaultTableModel) parameters.getActionTable().getModel()).addRow(new Object[] {name, null, commandLine, null});
        ((DefaultTableModel) parameters.getDefaultActionTable().getModel()).insertRow(0, new Object[] {pattern, name});
        return null;
       }
     );
   }

  private void doubleClick() throws Exception
   {
    JTree         tree = ((URLSelector) tabs().getSelectedComponent()).getTree();

    edt(() -> { tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false)); return null; });
   }

  @Test
  public void defaultActionRunsItsCommand() throws Exception
   {
    open(url("data"));
    addAction("record", Record.class.getName() + " @", "*.txt");
    select("data/a.txt");
    doubleClick();
    waitFor(() -> url("data/a.txt").equals(System.getProperty("uivi.test.record")));
   }

  private static String read(String url) throws Exception
   {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    StreamConnector.copy(new URLInputStream(new URL(url)), out);

    return out.toString("UTF-8");
   }

  @Test
  public void remoteDocumentsAreEditedReservedAndTasksListed() throws Exception
   {
    Server        server = new Server(0, new String[] {"alice:secret", "bob:secret"});

    server.start();

    try
     {
      String      base = "http://alice:secret@localhost:" + server.getPort() + "/";
      Uivi        uivi;

      try (OutputStream out = new URLOutputStream(new URL(base + "doc.txt")))
       {
        out.write("remote".getBytes());
       }

      // Alice can't read these once bob owns them with an empty ACL; the folder still lists doc.txt.
      for (String name: new String[] {"secret.txt", ".hid.txt"})
       {
        try (OutputStream out = new URLOutputStream(new URL(base + name)))
         {
          out.write("bob's".getBytes());
         }

        new be.re.webdav.Client().acl(new URL(base + name), new be.re.webdav.Client.ACE[0]);
        be.re.webdav.Util.setOwner(new URL(base + name), new URL(base + "users/bob"));
       }

      uivi = open(base);
      addAction("edit", Edit.class.getName() + " @", "file:*");
      waitFor(() -> { uivi.getCurrentSelection().select(new URL(base + "doc.txt")); return uivi.getCurrentSelection().get().length == 1; });
      click("open_remote");
      waitFor(() -> read(base + "doc.txt").equals("remote+"));
      click("webdav.open");

      Reservations  reservations = (Reservations) find(uivi, Reservations.class);
      JList         list = (JList) find(reservations, JList.class);

      waitFor(() -> list.getModel().getSize() == 1 && list.getModel().getElementAt(0).toString().contains("doc.txt"));
      Assert.assertFalse(uivi.canClose());
      edt(() -> { list.setSelectedIndex(0); button(reservations, Util.getResource("label_release")).doClick(0); return null; });
      waitFor(() -> list.getModel().getSize() == 0 && read(base + "doc.txt").equals("remote++"));

      // With no room left the upload is refused, and the released copy is kept.
      new be.re.webdav.Client().setSimpleLiveProperty(new URL(base), new be.re.xml.ExpandedName("urn:be-re:dav", "quota-total-bytes"), "0");
      System.clearProperty("uivi.test.edit");
      click("webdav.open");
      waitFor(() -> list.getModel().getSize() == 1 && System.getProperty("uivi.test.edit") != null);
      edt(() -> { list.setSelectedIndex(0); button(reservations, Util.getResource("label_release")).doClick(0); return null; });
      waitFor(() -> list.getModel().getSize() == 0);
      Assert.assertEquals("remote++", read(base + "doc.txt"));
      Assert.assertEquals("remote+++", new String(Files.readAllBytes(new File(System.getProperty("uivi.test.edit")).toPath())));
      new File(System.getProperty("uivi.test.edit")).delete();
      waitFor(() -> { uivi.getCurrentSelection().select(new URL(base)); return uivi.getCurrentSelection().get().length == 1; });
      click("new_container");
      waitFor(() -> Arrays.asList(uivi.getCurrentSelection().get()).equals(Arrays.asList(base + "New%20folder/")));
     }
    finally
     {
      server.stop();
     }
   }

  @Test
  public void taskManagerListsRunningTasks() throws Exception
   {
    Uivi          uivi = open(url("data"));
    JList         tasks = (JList) find((Container) find(uivi, be.re.gui.task.Manager.class), JList.class);

    select("data/");
    click("find");
    Finder        finder = (Finder) edt(() -> tabs().getSelectedComponent());

    edt(() -> { finder.getConditionsTable().setValueAt("Command succeeds", 0, 0); finder.getConditionsTable().setValueAt("sleep 1", 0, 2); return null; });
    edt(() -> { button(finder, Util.getResource("execute_label")).doClick(0); return null; });
    waitFor(() -> tasks.getModel().getSize() == 1 && tasks.getModel().getElementAt(0).toString().startsWith(Util.getResource("task_find")));
    waitFor(() -> tasks.getModel().getSize() == 0);
    Assert.assertEquals(5, finder.getResultsList().getModel().getSize());
   }

  @Test
  public void ftpModeOnAnFtpPage() throws Exception
   {
    FtpServerFactory              factory = new FtpServerFactory();
    ListenerFactory               listener = new ListenerFactory();
    PropertiesUserManagerFactory  users = new PropertiesUserManagerFactory();
    UserManager                   userManager;
    BaseUser                      user = new BaseUser();
    FtpServer                     server;

    new File(dir, "ftp").mkdirs();
    listener.setServerAddress("localhost");
    listener.setPort(0);
    factory.addListener("default", listener.createListener());
    users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
    userManager = users.createUserManager();
    user.setName("user");
    user.setPassword("secret");
    user.setHomeDirectory(new File(dir, "ftp").getAbsolutePath());
    user.setAuthorities(Arrays.asList(new Authority[] {new WritePermission()}));
    userManager.save(user);
    factory.setUserManager(userManager);
    server = factory.createServer();
    server.start();

    try
     {
      String      page = "ftp://user:secret@localhost:" + ((DefaultFtpServer) server).getListener("default").getPort() + "/";
      Uivi        uivi = open(page, url("data"));

      select("data/a.txt");
      click("copy");
      edt(() -> { tabs().setSelectedIndex(1); return null; });
      waitFor(() -> { uivi.getCurrentSelection().select(new URL(page)); return uivi.getCurrentSelection().get().length == 1; });
      click("ftp_mode");
      Assert.assertTrue(item(frame.getJMenuBar(), "ftp_mode").getText().endsWith("I"));
      click("paste");
      // The root lists a.txt once the paste and its refresh are done with the server, which is stopped then.
      waitFor(() -> ((be.re.gui.util.URLTreeModel) ((URLSelector) tabs().getSelectedComponent()).getTree().getModel()).findUrl(new URL(page + "a.txt")) != null);
      Assert.assertEquals(1, new File(dir, "ftp/a.txt").length());
     }
    finally
     {
      server.stop();
     }
   }
 }
