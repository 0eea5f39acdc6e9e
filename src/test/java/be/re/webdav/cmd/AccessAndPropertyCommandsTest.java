/*
 * Launches the browser's WebDAV commands through their main methods, against a WebDAV server on
 * loopback, and drives their Swing dialogs on the event dispatch thread through the Gui helpers.
 * capture redirects standard error and output into UTF-8 buffers before each test. release
 * restores both streams, clears the HTTP authenticator and disposes every window, so no dialog or
 * sign-in carries over. Most tests create a resource with put or mkcol, launch a command on its
 * URL, fill and confirm the form, join the command, and then check the outcome with a fresh
 * request through client.
 */
package be.re.webdav.cmd;

import be.re.gui.form.SimpleForm;
import be.re.gui.form.SimpleFormDialog;
import be.re.gui.util.Gui;
import be.re.gui.util.TableDialog;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The access control, owner, user, quota, information and property commands
 * run as the browser launches them, against the stand-in on loopback.
 */
public class AccessAndPropertyCommandsTest extends StandIn
 {
  private static final ExpandedName  READ = new ExpandedName("DAV:", "read");
  /**
   * Namespace of the server's own properties and privileges, such as write-documents, email, home
   * and quota-total-bytes.
   */
  private static final String        R = "urn:be-re:dav";
  private static final ExpandedName  UNLOCK = new ExpandedName("DAV:", "unlock");
  private static final ExpandedName  WRITE = new ExpandedName("DAV:", "write");

  /**
   * Gets what the commands write to System.err; err() reads it, and refused counts resource
   * messages in it.
   */
  private ByteArrayOutputStream  err;
  private ByteArrayOutputStream  out;
  private PrintStream            savedErr;
  private PrintStream            savedOut;

  @Before
  public void
  capture() throws Exception
   {
    savedErr = System.err;
    savedOut = System.out;
    err = new ByteArrayOutputStream();
    out = new ByteArrayOutputStream();
    // UTF-8 on both sides, so messages with non-ASCII characters compare intact with the texts
    // from getResource.
    System.setErr(new PrintStream(err, true, "UTF-8"));
    System.setOut(new PrintStream(out, true, "UTF-8"));
   }

  @After
  public void
  release() throws Exception
   {
    System.setErr(savedErr);
    System.setOut(savedOut);
    be.re.net.HTTPClient.setAuthenticator(null);
    // Disposing runs on the event dispatch thread, as Swing requires of window operations.
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object
        call()
         {
          for (Window w : Window.getWindows())
           {
            w.dispose();
           }

          return null;
         }
       }
     );
   }

  /**
   * Alice signs in, as the browser's authenticator does for URLs without user
   * info.
   */
  private static void
  signIn()
   {
    // One user object answers both authenticator methods, so HTTPClient signs in as this user for
    // any URL without user info until release clears the authenticator.
    final be.re.net.User  alice =
      new be.re.net.User()
       {
        public String
        getPassword()
         {
          return "secret";
         }

        public String
        getUsername()
         {
          return "alice";
         }
       };

    be.re.net.HTTPClient.setAuthenticator
     (
      new be.re.net.Authenticate()
       {
        public String
        getPassword(String resource, String protocol, String username)
         {
          return alice.getPassword();
         }

        public be.re.net.User
        getUser(String resource, String protocol, String username)
         {
          return alice;
         }
       }
     );
   }

  private String
  err() throws Exception
   {
    return err.toString("UTF-8");
   }

  private static URL
  principal(String name) throws Exception
   {
    // Principal URLs are compared without user info, the form in which the tests expect them in
    // access control entries and in the owner property.
    return be.re.net.Util.stripUserInfo(new URL(base, "/users/" + name));
   }

  private static URL
  as(String user, URL url) throws Exception
   {
    // Every test user has the same password, so only the name changes.
    return be.re.net.Util.setUserInfo(url, user + ":secret");
   }

  private static URL
  mkcol(String path) throws Exception
   {
    URL  url = new URL(base, path);

    client.mkcol(url);

    return url;
   }

  /**
   * Waits until the form dialog has reported the refusal and its OK button can
   * be pressed again.
   */
  private void
  refused(final String key, final int times) throws Exception
   {
    // The dialog is looked up once; the condition below is then polled until it holds.
    final SimpleFormDialog  dialog = Gui.window(SimpleFormDialog.class);

    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean
        call() throws Exception
         {
          // Splitting with limit -1 keeps trailing empty parts, so n occurrences of the message
          // always give n + 1 parts: after the second quota refusal the text splits into 3.
          // Pattern.quote keeps characters in the message from acting as a regular expression. The
          // enabled OK button shows the dialog can take the next fill.
          return
            err().split(java.util.regex.Pattern.quote(Util.getResource(key)), -1).length ==
              times + 1 && Gui.button(dialog, "OK").isEnabled();
         }
       }
     );
   }

  /**
   * The HTML the command shows in its window, which is then closed.
   */
  private static String
  shown() throws Exception
   {
    final JDialog  dialog = Gui.window(JDialog.class);

    return
      Gui.edt
       (
        new Callable<String>()
         {
          public String
          call()
           {
            // The text is read and the dialog disposed in one call on the event dispatch thread,
            // so a second call, as in getInfo, finds the next window and not this one.
            String  result = Gui.find(dialog, JEditorPane.class).getText();

            dialog.dispose();

            return result;
           }
         }
       );
   }

  private static Object
  item(JTable table, String column, String text)
   {
    // The column's editor is a combo box of the values offered; items are objects, so they are
    // matched by their string form.
    JComboBox  box =
      (JComboBox)
        ((DefaultCellEditor) table.getColumn(Util.getResource(column)).getCellEditor()).
          getComponent();

    for (int i = 0; i < box.getItemCount(); ++i)
     {
      if (text.equals(String.valueOf(box.getItemAt(i))))
       {
        return box.getItemAt(i);
       }
     }

    // A value that isn't offered fails the test and names the text that was sought.
    throw new AssertionError(text + " not offered");
   }

  @Test(timeout = 60000)
  public void
  wrongSelection() throws Exception
   {
    // These commands need a selection and answer an empty argument list with err_no_selection; the
    // next group needs exactly one URL and answers with err_one_url.
    Main[]  noSelection =
      {
        ACLEditor::main, Sharing::main, SetOwner::main, AvailableSpace::main, UsedSpace::main,
        SetComment::main, SetAutoVersion::main
      };
    Main[]  oneUrl =
      {
        CurrentUserPrivilegeSet::main, User::main, SetQuota::main, GetInfo::main,
        PropertyEditor::main, AuditTrail::main
      };

    for (Main main : noSelection)
     {
      run(main, new String[0], "");
      assertEquals(Util.getResource("err_no_selection"), errors.trim());
     }

    for (Main main : oneUrl)
     {
      run(main, new String[0], "");
      assertEquals(Util.getResource("err_one_url"), errors.trim());
     }

    // Two URLs for a one-URL command, a document for a command that needs a folder, and a folder
    // other than the meta properties one are each refused with their own message.
    run(ExecRemote::main, new String[] {base + "a.txt", base + "b.txt"}, "");
    assertEquals(Util.getResource("err_one_url"), errors.trim());
    run(SharingOverview::main, new String[] {base + "a.txt"}, "");
    assertEquals(Util.getResource("err_one_folder"), errors.trim());
    run(MetaDataLabels::main, new String[] {base.toString()}, "");
    assertEquals(Util.getResource("err_meta_properties"), errors.trim());
   }

  /**
   * What the commands do when the server answers a request for a resource
   * that isn't there: the answer is reported and no dialog comes.
   */
  @Test(timeout = 60000)
  public void
  missingResource() throws Exception
   {
    String  missing = new URL(base, "missing.txt").toString();
    Main[]  mains =
      {
        CurrentUserPrivilegeSet::main, GetInfo::main, PropertyEditor::main, AvailableSpace::main,
        UsedSpace::main, SetOwner::main, Sharing::main
      };

    // The property editor asks for the values only when meta properties exist.
    client.setSimpleLiveProperty
     (
      put("missing-other.txt", "one"),
      new ExpandedName(PropertyEditor.META, "colour"),
      "red"
     );

    // Each command reports the failure on standard error with the resource's path followed by a
    // colon.
    for (Main main : mains)
     {
      run(main, new String[] {missing}, "");
      assertTrue(errors, errors.contains("/missing.txt: "));
     }

    // A PROPFIND answered without a multistatus is reported with its reason.
    run(SharingOverview::main, new String[] {missing + "/"}, "");
    assertTrue(errors, errors.contains(be.re.webdav.Util.getReasonPhrase("PROPFIND", 404)));

    // The access control editor falls back to asking the list alone, and stops
    // without a word when that fails too.
    run(ACLEditor::main, new String[] {missing}, "");

    // No dialog may be left showing after the failures.
    for (Window w : Window.getWindows())
     {
      assertFalse(w instanceof java.awt.Dialog && w.isShowing());
     }
   }

  @Test(timeout = 60000)
  public void
  aclEditor() throws Throwable
   {
    final URL          url = put("acl.txt", "one");
    Launched           launched;
    final TableDialog  dialog;
    final JTable       table;

    // The list holds a privilege the server doesn't offer, which is kept.
    client.acl(url, new Client.ACE[] {new Client.ACE(principal("bob"), false, UNLOCK, true, false)});
    launched = launch(ACLEditor::main, url.toString());
    dialog = Gui.window(TableDialog.class);
    table = Gui.find(dialog, JTable.class);
    // The owner's protected entry comes first; the user adds a row granting
    // bob read.
    assertEquals(Util.getResource("label_yes"), table.getValueAt(0, 4));
    Gui.click(dialog, "Add");
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object
        call()
         {
          // The row just added is the last one.
          int  row = table.getRowCount() - 1;

          // Combo items are set directly as cell values, bypassing the editor, on the event
          // dispatch thread.
          table.setValueAt(item(table, "label_principal", "bob"), row, 0);
          table.setValueAt(item(table, "label_privilege", "The read privilege"), row, 2);

          return null;
         }
       }
     );
    Gui.click(dialog, "OK");
    launched.join();
    // The new read entry is added alongside the unlock entry that was already there; neither
    // replaces the other.
    assertTrue
     (
      Arrays.asList(client.getAcl(url)).
        contains(new Client.ACE(principal("bob"), false, READ, true, false))
     );
    assertTrue
     (
      Arrays.asList(client.getAcl(url)).
        contains(new Client.ACE(principal("bob"), false, UNLOCK, true, false))
     );
    // With read granted, the other user can now GET the document with its own credentials.
    assertEquals(200, client.get(as("bob", url), null, null, null).getStatusCode());
   }

  /**
   * The edited list replaces the lists of the whole tree; a document gets
   * write-documents as DAV:write.
   */
  @Test(timeout = 60000)
  public void
  aclEditorReplaceTree() throws Throwable
   {
    URL                folder = mkcol("tree/");
    URL                document = put("tree/doc.txt", "one");
    Launched           launched = launch(ACLEditor::main, folder.toString());
    final TableDialog  dialog = Gui.window(TableDialog.class);
    final JTable       table = Gui.find(dialog, JTable.class);

    Gui.click(dialog, "Add");
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object
        call()
         {
          SimpleForm  form = Gui.find(dialog, SimpleForm.class);

          ((DefaultTableModel) table.getModel()).removeRow(2);
          table.setValueAt(item(table, "label_principal", "bob"), 2, 0);
          table.setValueAt(item(table, "label_privilege", "The write-documents privilege"), 2, 2);
          // Depth infinity with replace makes the folder's list overwrite the lists of the
          // resources below it.
          select((JComboBox) form.getControl("depth"), "infinity");
          select((JComboBox) form.getControl("update"), "replace");

          return null;
         }
       }
     );
    Gui.click(dialog, "OK");
    launched.join();
    assertTrue
     (
      Arrays.asList(client.getAcl(folder)).contains
       (
        new Client.ACE(principal("bob"), false, new ExpandedName(R, "write-documents"), true, false)
       )
     );
    // The document's first entry is left out of the comparison; the rest must be exactly the
    // authenticated read entry and the write-documents grant, which arrives as DAV:write.
    assertEquals
     (
      Arrays.asList
       (
        new Client.ACE(new ExpandedName("DAV:", "authenticated"), false, READ, true, false),
        new Client.ACE(principal("bob"), false, WRITE, true, false)
       ),
      Arrays.asList(client.getAcl(document)).subList(1, client.getAcl(document).length)
     );
   }

  private static void
  select(JComboBox box, String value)
   {
    for (int i = 0; i < box.getItemCount(); ++i)
     {
      // Options are matched by their value field, not by the text shown.
      if (value.equals(((be.re.gui.form.Option) box.getItemAt(i)).value))
       {
        box.setSelectedIndex(i);
       }
     }
   }

  @Test(timeout = 60000)
  public void
  sharing() throws Throwable
   {
    URL       url = put("share.txt", "one");
    Launched  launched = launch(Sharing::main, url.toString());

    // fill takes the button to press, then pairs of control name and value: here a principal for
    // read and one for write.
    fill("OK", "read", "bob", "write", "bob");
    launched.join();
    assertTrue
     (
      Arrays.asList(client.getAcl(url)).
        contains(new Client.ACE(principal("bob"), false, READ, true, false))
     );
    assertTrue
     (
      Arrays.asList(client.getAcl(url)).
        contains(new Client.ACE(principal("bob"), false, WRITE, true, false))
     );
   }

  @Test(timeout = 60000)
  public void
  sharingOverview() throws Throwable
   {
    URL     folder = mkcol("overview/");
    URL     document = put("overview/doc.txt", "one");
    String  html;

    client.acl
     (
      document,
      new Client.ACE[] {new Client.ACE(principal("bob"), false, READ, true, false)}
     );
    launch(SharingOverview::main, folder.toString()).join();
    html = shown();
    // The document's name cell must be followed directly by a cell naming the principal with read;
    // (?s) lets .* span line breaks in the HTML.
    assertTrue(html, html.matches("(?s).*doc\\.txt\\s*</td>\\s*<td[^>]*>\\s*bob\\s*</td>.*"));
   }

  @Test(timeout = 60000)
  public void
  setOwner() throws Throwable
   {
    URL       url = put("owner.txt", "one");
    Launched  launched = launch(SetOwner::main, url.toString());

    fill("OK", "owner", "bob");
    launched.join();
    // The owner property holds the principal URL without user info.
    assertEquals(principal("bob").toString(), client.getSimpleLiveProperty(url, "owner"));
   }

  /**
   * Bob isn't the owner, so he may read and write but not change the access
   * control list.
   */
  @Test(timeout = 60000)
  public void
  currentUserPrivilegeSet() throws Throwable
   {
    URL                     url = put("privileges.txt", "one");
    // User info in the URL makes the command ask as that user rather than as base's user, who owns
    // the document.
    Launched                launched =
      launch(CurrentUserPrivilegeSet::main, as("bob", url).toString());
    final SimpleFormDialog  dialog = Gui.window(SimpleFormDialog.class);
    String                  privileges =
      Gui.edt
       (
        new Callable<String>()
         {
          public String
          call()
           {
            return ((JTextComponent) dialog.getForm().getControl("privileges")).getText();
           }
         }
       );

    // Each privilege is shown on a line of its own.
    assertTrue(privileges, privileges.contains("Read\n"));
    assertTrue(privileges, privileges.contains("Write\n"));
    assertFalse(privileges, privileges.contains("Change the access control list"));
    Gui.click(dialog, "OK");
    launched.join();
   }

  @Test(timeout = 60000)
  public void
  newUser() throws Throwable
   {
    URL       carol = principal("carol");
    URL       home = new URL(base, "carol/");
    Launched  launched;

    signIn();
    launched = launch(User::main, "-n", new URL(base, "users/").toString());
    fill
     (
      "OK", "username", "carol", "password1", "pw", "password2", "pw", "displayname", "Carol",
      "email", "carol@example.org", "home", "carol/"
     );
    launched.join();
    assertEquals("", err());
    // principal() strips user info, so base's credentials are put back to read the new principal's
    // properties.
    carol = be.re.net.Util.setUserInfo(carol, base.getUserInfo());
    assertEquals("Carol", client.getSimpleLiveProperty(carol, "displayname"));
    assertEquals
     (
      "carol@example.org",
      client.getSimpleLiveProperty(carol, new ExpandedName(R, "email"))
     );
    assertEquals
     (
      be.re.net.Util.stripUserInfo(home).toString(),
      client.getSimpleLiveProperty(carol, new ExpandedName(R, "home"))
     );
    // The new home is owned by the new principal, the form's relative home path having been
    // resolved against base.
    assertEquals(principal("carol").toString(), client.getSimpleLiveProperty(home, "owner"));
    // A document in the new home can be read with the name and password entered in the form, so
    // the account works and has access there.
    assertEquals
     (
      200,
      client.get(be.re.net.Util.setUserInfo(put("carol/x.txt", "x"), "carol:pw"), null, null, null).
        getStatusCode()
     );
   }

  @Test(timeout = 60000)
  public void
  editUser() throws Throwable
   {
    URL               bob = new URL(base, "users/bob");
    Launched          launched = launch(User::main, bob.toString());
    // fill returns the dialog, so its controls can still be read after the command ends; the
    // display name was loaded from the server before the edit.
    SimpleFormDialog  dialog = fill("OK", "email", "bob@example.org");

    launched.join();
    assertEquals
     (
      "bob",
      ((JTextComponent) dialog.getForm().getControl("displayname")).getText()
     );
    assertEquals("bob@example.org", client.getSimpleLiveProperty(bob, new ExpandedName(R, "email")));
    // A URL that isn't a principal is refused with err_not_a_user.
    run(User::main, new String[] {base + "acl.txt"}, "");
    assertEquals(Util.getResource("err_not_a_user"), errors.trim());
   }

  /**
   * The form shows the home path unescaped; saving it unchanged keeps the home.
   */
  @Test(timeout = 60000)
  public void
  editUserWithEscapedHome() throws Throwable
   {
    URL       bob = new URL(base, "users/bob");
    // The name holds %20 and %25, which the form shows as a space and a percent sign. Saving must
    // escape them again, or the stored home would point elsewhere.
    URL       home = mkcol("bob%20100%25/");
    Launched  launched;

    be.re.webdav.Util.setOwner(home, principal("bob"));
    be.re.webdav.Util.setHome(bob, home);
    launched = launch(User::main, bob.toString());
    fill("OK");
    launched.join();
    assertEquals("", err());
    assertEquals
     (
      be.re.net.Util.stripUserInfo(home).toString(),
      client.getSimpleLiveProperty(bob, new ExpandedName(R, "home"))
     );
   }

  @Test(timeout = 60000)
  public void
  userFormChecks() throws Throwable
   {
    Launched  launched;

    signIn();
    launched = launch(User::main, "-n", new URL(base, "users/").toString());
    // Each fill changes only the named fields and the rest keep what was typed before. The four
    // refusals in turn are a missing user name, passwords that differ, a malformed email and a
    // user that already exists. Cancel then ends the command without creating the user.
    fill("OK", "password1", "pw", "password2", "pw");
    refused("err_no_username", 1);
    fill("OK", "username", "dave", "password2", "other");
    refused("err_password_twice", 1);
    fill("OK", "password2", "pw", "email", "dave-at-example");
    refused("err_invalid_email", 1);
    fill("OK", "username", "bob", "email", "");
    refused("err_user_exists", 1);
    fill("Cancel");
    launched.join();
    assertFalse(be.re.webdav.Util.isPrincipal(new URL(base, "users/dave")));
   }

  @Test(timeout = 60000)
  public void
  usedSpace() throws Throwable
   {
    // Five bytes of content, so five bytes used.
    URL  url = put("used.txt", "12345");

    assertEquals
     (
      be.re.net.Util.stripUserInfo(url) + ": 5 " + Util.getResource("label_bytes"),
      run(UsedSpace::main, new String[] {url.toString()}, "").trim()
     );
   }

  @Test(timeout = 60000)
  public void
  availableSpace() throws Throwable
   {
    URL  folder = mkcol("available/");

    put("available/a.txt", "12345");
    client.setSimpleLiveProperty(folder, new ExpandedName(R, "quota-total-bytes"), "100");
    // A quota of 100 bytes minus the 5 bytes stored in the folder leaves 95.
    assertEquals
     (
      be.re.net.Util.stripUserInfo(folder) + ": 95 " + Util.getResource("label_bytes"),
      run(AvailableSpace::main, new String[] {folder.toString()}, "").trim()
     );
   }

  /**
   * A value below -1 or not a number is refused and the dialog stays, until a
   * number is given.
   */
  @Test(timeout = 60000)
  public void
  setQuota() throws Throwable
   {
    URL       folder = mkcol("quota/");
    Launched  launched = launch(SetQuota::main, folder.toString());

    // -1 is the lowest value accepted, so -2 is refused. Every refusal adds one more message to
    // standard error, hence a count of 2 after the second.
    fill("OK", "quota", "-2");
    refused("err_not_a_quota", 1);
    fill("OK", "quota", "lots");
    refused("err_not_a_quota", 2);
    fill("OK", "quota", "5000");
    launched.join();
    assertEquals
     (
      "5000",
      client.getSimpleLiveProperty(folder, new ExpandedName(R, "quota-total-bytes"))
     );
   }

  @Test(timeout = 60000)
  public void
  getInfo() throws Throwable
   {
    URL     url = put("info.txt", "hello");
    File    file = File.createTempFile("info", "");
    String  html;

    client.setSimpleLiveProperty(url, "comment", "about info");
    // With a lock in place, the info window names the lock holder next to the owner.
    client.lock(url, -1);
    launch(GetInfo::main, url.toString()).join();
    html = shown();
    assertTrue(html, html.contains("info.txt"));
    assertTrue(html, html.contains("5 " + Util.getResource("label_bytes")));
    assertTrue(html, html.contains("about info"));
    assertTrue(html, html.matches("(?s).*" + Util.getResource("label_owner") + "\\s*</th>\\s*<td>\\s*alice.*"));
    assertTrue(html, html.matches("(?s).*" + Util.getResource("label_locked") + "\\s*</th>\\s*<td>\\s*alice.*"));
    Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
    file.deleteOnExit();
    // A file: URL gets the same info window, built from the local file: 3 bytes.
    launch(GetInfo::main, file.toURI().toURL().toString()).join();
    html = shown();
    assertTrue(html, html.contains(file.getName()));
    assertTrue(html, html.contains("3 " + Util.getResource("label_bytes")));
   }

  @Test(timeout = 60000)
  public void
  setComment() throws Throwable
   {
    URL       url = put("comment.txt", "one");
    Launched  launched = launch(SetComment::main, url.toString());

    fill("OK", "comment", "first draft");
    launched.join();
    assertEquals("first draft", client.getSimpleLiveProperty(url, "comment"));
   }

  @Test(timeout = 60000)
  public void
  setAutoVersion() throws Throwable
   {
    URL               folder = mkcol("auto/");
    URL               document = put("auto/a.txt", "one");
    Launched          launched = launch(SetAutoVersion::main, folder.toString());
    SimpleFormDialog  dialog = Gui.window(SimpleFormDialog.class);

    // Before any change the form shows the folder's current setting, checkout-checkin.
    assertEquals
     (
      "checkout-checkin",
      ((be.re.gui.form.Option)
        ((JComboBox) dialog.getForm().getControl("auto_version")).getSelectedItem()).value
     );
    // Depth infinity makes the new setting reach the document inside the folder as well.
    fill("OK", "auto_version", "checkout", "depth", "infinity");
    launched.join();
    assertEquals("checkout", client.getSimpleLiveProperty(folder, "auto-version"));
    assertEquals("checkout", client.getSimpleLiveProperty(document, "auto-version"));
   }

  @Test(timeout = 60000)
  public void
  propertyEditor() throws Throwable
   {
    final URL          url = put("props.txt", "one");
    Launched           launched;
    final TableDialog  dialog;
    final JTable       table;
    final int          row;

    // Setting subject on another document makes it a known meta property whose existing values the
    // editor offers in a combo box, with birds first.
    client.setSimpleLiveProperty
     (
      put("other.txt", "one"),
      new ExpandedName(PropertyEditor.META, "subject"),
      "birds"
     );
    client.setSimpleLiveProperty(url, new ExpandedName(PropertyEditor.META, "shade"), "dark");
    launched = launch(PropertyEditor::main, url.toString());
    dialog = Gui.window(TableDialog.class);
    table = Gui.find(dialog, JTable.class);
    row =
      Gui.edt
       (
        new Callable<Integer>()
         {
          public Integer
          call()
           {
            for (int i = 0; i < table.getRowCount(); ++i)
             {
              if ("subject".equals(table.getValueAt(i, 0)))
               {
                return i;
               }
             }

            return -1;
           }
         }
       );
    assertTrue(row >= 0);
    assertEquals
     (
      "birds",
      ((JComboBox) ((DefaultCellEditor) table.getCellEditor(row, 1)).getComponent()).getItemAt(0)
     );
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object
        call()
         {
          DefaultTableModel  model = (DefaultTableModel) table.getModel();

          // Rows go by name: the shade row is deleted and a named row is added.
          table.setValueAt("cats", row, 1);
          // Rows are scanned from the end, so removing one doesn't shift the rows still to be
          // checked.
          for (int i = model.getRowCount() - 1; i >= 0; --i)
           {
            if ("shade".equals(model.getValueAt(i, 0)))
             {
              model.removeRow(i);
             }
           }

          model.addRow(new Object[] {"mood", "calm"});
          assertTrue(table.isCellEditable(model.getRowCount() - 1, 0));

          return null;
         }
       }
     );
    Gui.click(dialog, "OK");
    launched.join();
    assertEquals
     (
      "cats",
      client.getSimpleLiveProperty(url, new ExpandedName(PropertyEditor.META, "subject"))
     );
    // Removing the row deleted the property on the server.
    assertNull(client.getSimpleLiveProperty(url, new ExpandedName(PropertyEditor.META, "shade")));
    assertEquals
     (
      "calm",
      client.getSimpleLiveProperty(url, new ExpandedName(PropertyEditor.META, "mood"))
     );
   }

  @Test(timeout = 60000)
  public void
  metaDataLabels() throws Throwable
   {
    URL                     meta = new URL(base, "meta/properties/");
    Launched                launched;
    final SimpleFormDialog  dialog;

    client.setSimpleLiveProperty
     (
      put("river.txt", "one"),
      new ExpandedName(PropertyEditor.META, "topic"),
      "rivers"
     );
    // topic has a label only on its value, while region gets one on the property itself and one on
    // its value. The launch below wraps run, so the final check reads the errors of this very run.
    client.addLabel(new URL(meta, "topic/rivers"), "geo", null, "0").close();
    client.setSimpleLiveProperty(put("lake.txt", "one"), new ExpandedName(PropertyEditor.META, "region"), "delta");
    client.addLabel(new URL(meta, "region/"), "geo", null, "0").close();
    client.addLabel(new URL(meta, "region/delta"), "geo", null, "0").close();
    // The collections read are not their own members: no property "properties", no value "region".
    launched = launch(a -> run(MetaDataLabels::main, a, ""), meta.toString());
    dialog = Gui.window(SimpleFormDialog.class);

    final JList  list = (JList) dialog.getForm().getControl("labels");

    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean
        call()
         {
          // geo is the only label that exists, so the list must hold exactly that one entry.
          return list.getModel().getSize() == 1 && "geo".equals(list.getModel().getElementAt(0).toString());
         }
       }
     );
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object
        call()
         {
          list.setSelectedIndex(0);

          return null;
         }
       }
     );
    // Properties come in name order, each value indented by eight spaces; topic has no geo label
    // on itself, so the message follows its name.
    assertEquals
     (
      "region\n        delta\ntopic " + Util.getResource("msg_property_without_label") + "\n        rivers\n",
      ((JTextComponent) dialog.getForm().getControl("output")).getText()
     );
    Gui.click(dialog, "OK");
    launched.join();
    assertEquals("", errors);
   }

  @Test(timeout = 60000)
  public void
  auditTrail() throws Throwable
   {
    URL       url = put("audit.txt", "one");
    Launched  launched;
    JFrame    frame;
    JTable    table;

    // Storing the same document twice gives the trail the two rows checked below.
    put("audit.txt", "two");
    launched = launch(AuditTrail::main, url.toString());
    fill("OK", "operations", "update", "user", "alice");
    frame = Gui.window(be.re.gui.util.Frame.class);
    table = Gui.find(frame, JTable.class);

    final JButton  stop = (JButton) Gui.button(frame, Util.getResource("label_stop"));

    // The stop button turns disabled when the query has ended, so the table is complete once the
    // wait returns.
    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean
        call()
         {
          return !stop.isEnabled();
         }
       }
     );
    // The first row names the document's path, and the second is the update made by the user who
    // stored it.
    assertEquals(2, table.getRowCount());
    assertEquals("/audit.txt", table.getValueAt(0, 0));
    assertEquals(Util.getResource("label_event_update"), table.getValueAt(1, 1));
    assertEquals("alice", table.getValueAt(1, 3).toString());
    // The form stays for another query until the user closes it.
    fill("Cancel");
    launched.join();
   }

  /**
   * The newest temporary file the browser's commands made for the name.
   */
  private static File
  download(String name)
   {
    File  result = null;

    for (File f : new File(System.getProperty("java.io.tmpdir")).listFiles())
     {
      // Names start with uivi. and end with a dot and the resource name. With several matches the
      // one modified last wins, and a tie goes to the one listed later.
      if
       (
        f.getName().startsWith("uivi.") && f.getName().endsWith("." + name) &&
          (result == null || f.lastModified() >= result.lastModified())
       )
       {
        result = f;
       }
     }

    return result;
   }

  @Test(timeout = 60000)
  public void
  execRemote() throws Throwable
   {
    URL      url = put("exec.txt", "some text");
    URL      version;
    URL      readOnly = put("exec-read.txt", "one");

    run(ExecRemote::main, new String[] {url.toString()}, "");
    // Opening a writable document downloads it and locks it for the signed-in user.
    assertEquals("some text", new String(Files.readAllBytes(download("exec.txt").toPath()), "UTF-8"));
    assertEquals(1, client.getLocks(url).length);
    assertEquals("alice", client.getLocks(url)[0].owner);

    // A version and a resource without the write privilege open read-only,
    // without a lock.
    version =
      be.re.net.Util.setUserInfo
       (
        new URL(client.getSimpleLiveProperty(url, "checked-in")),
        base.getUserInfo()
       );
    // The version URL comes from the checked-in property without credentials, so base's user info
    // was added back before opening it.
    run(ExecRemote::main, new String[] {version.toString()}, "");
    assertEquals(0, client.getLocks(version).length);
    client.acl
     (
      readOnly,
      new Client.ACE[] {new Client.ACE(principal("bob"), false, READ, true, false)}
     );
    run(ExecRemote::main, new String[] {as("bob", readOnly).toString()}, "");
    assertEquals(0, client.getLocks(readOnly).length);
   }

  /**
   * Open as: the chosen type is asked from the server and the copy is
   * read-only, so nothing is locked.
   */
  @Test(timeout = 60000)
  public void
  execRemoteOpenAs() throws Throwable
   {
    URL       url = put("open-as.txt", "<p>some text</p>");
    Launched  launched = launch(ExecRemote::main, "-t", url.toString());

    // The extension of the chosen type is appended to the temporary file's name, as the file
    // looked up below shows.
    fill("OK", "mime_type", "text/html");
    launched.join();
    assertEquals
     (
      "<p>some text</p>",
      new String(Files.readAllBytes(download("open-as.txt.html").toPath()), "UTF-8")
     );
    assertEquals(0, client.getLocks(url).length);
   }
 }
