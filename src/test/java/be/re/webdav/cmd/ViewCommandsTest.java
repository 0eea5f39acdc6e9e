/*
 * Tests the view, activity, publication and collection commands by calling each command's main
 * against the server reached through the inherited base and client, with one browser open for the
 * whole class. The helpers file, view and ruleSet build fixtures and read them back over HTTP. A
 * command that shows a dialog is launched on its own thread through start, the test fills its form
 * and then joins it. A command that fails before any dialog is called through run, and the
 * collected errors text is checked for the expected resource message. Several tests read or change
 * view/default, so they share its rule set.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Browser;
import be.re.gui.util.Gui;
import be.re.gui.util.TableDialog;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import javax.swing.JTable;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The view, activity, publication and collection commands, run as the browser runs them, with the
 * browser open on the stand-in.
 */
public class ViewCommandsTest extends StandIn
 {
  /**
   * Server root as scheme, host and port with a trailing slash, used for the absolute URLs typed
   * into form fields.
   */
  private static String  host;

  @BeforeClass
  public static void
  openBrowser() throws Exception
   {
    host = "http://" + base.getHost() + ":" + base.getPort() + "/";
    // The browser is opened before any test because UseView, BackInTime and Collections are
    // checked by waiting for pages in it.
    Browser.open(base.toString());
   }

  @AfterClass
  public static void
  closeBrowser() throws Exception
   {
    Browser.close();
   }

  private static String
  get(String path) throws Exception
   {
    // Resolves path against base, so the text can be compared with what put stored.
    return read(client.get(new URL(base, path), null, null, null));
   }

  /**
   * Puts the file in a new folder.
   */
  private static URL
  file(String folder, String name, String content) throws Exception
   {
    // Only one level is made, so for outer/inner/ the parent outer/ must exist first; the returned
    // URL is the one put gives for folder + name.
    client.mkcol(new URL(base, folder));

    return put(folder + name, content);
   }

  private static String
  ruleSet(String view) throws Exception
   {
    // Asks at depth 0 for the rule-set property only, so the view alone answers, and returns the
    // raw response text that tests match with regular expressions.
    return
      read
       (
        client.propfindSpecific
         (
          new URL(base, view),
          new ExpandedName[] {new ExpandedName("urn:be-re:dav", "rule-set")},
          "0"
         )
       );
   }

  /**
   * Makes a view with one rule: url, activity, label, time.
   */
  private static URL
  view(String path, String url, String label, String time) throws Exception
   {
    URL                 view = new URL(base, path);
    Map<String, String> headers = new HashMap<String, String>();

    // The view must exist before the PROPPATCH that names it and sets its rules.
    client.mkview(view);
    headers.put("Content-Type", "text/xml; charset=UTF-8");
    // The display name is the last path segment, so view/other gives other, the name the views
    // field takes. The activity is fixed to /act/main and an empty time leaves R:time empty.
    // Values go in unescaped, so they must be plain XML text. The response is only closed.
    be.re.net.HTTPClient.request
     (
      "PROPPATCH",
      view,
      (
        "<D:propertyupdate xmlns:D='DAV:' xmlns:R='urn:be-re:dav'><D:set><D:prop>" +
          "<D:displayname>" + path.substring(path.lastIndexOf('/') + 1) + "</D:displayname>" +
          "<R:rule-set><R:rule><R:url>" + url + "</R:url><R:activity>/act/main</R:activity>" +
          "<R:label>" + label + "</R:label><R:time>" + time + "</R:time></R:rule></R:rule-set>" +
          "</D:prop></D:set></D:propertyupdate>"
      ).getBytes(StandardCharsets.UTF_8),
      headers
     ).close();

    return view;
   }

  /**
   * Runs the command on its own thread and captures what it reports, as run does.
   */
  private static Launched
  start(final Main main, final String... args)
   {
    // The wrapper passes the given arguments and an empty third argument to run, and launch puts
    // it on its own thread; callers fill the dialog and then join.
    return
      launch
       (
        new Main()
         {
          public void
          main(String[] a) throws Exception
           {
            run(main, args, "");
           }
         }
       );
   }

  /**
   * Waits until the form dialog, which refused its fields, takes input again.
   */
  private static void
  ready() throws Exception
   {
    // Checking OK before the next fill means the following fill doesn't meet a disabled button.
    final be.re.gui.form.SimpleFormDialog dialog = Gui.window(be.re.gui.form.SimpleFormDialog.class);

    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean
        call()
         {
          return Gui.button(dialog, "OK").isEnabled();
         }
       }
     );
   }

  @Test
  public void
  deriveViewBranchesANewViewAndActivity() throws Throwable
   {
    Launched  launched;

    file("derive/", "a.txt", "first");
    // The source view ends in a slash, while the form fields get absolute URLs built from host.
    launched = start(DeriveView::main, base + "view/default/");
    fill
     (
      "OK",
      "view", host + "view/branch",
      "label", "latest",
      "activity", host + "act/fix"
     );
    launched.join();
    Assert.assertTrue(client.getSimpleLiveProperty(new URL(base, "act/fix"), "resourcetype").contains("activity"));
    // The derived rule set has to mention the new activity, then checkedout, then initial, in that
    // order within the response text.
    Assert.assertTrue(ruleSet("view/branch"), ruleSet("view/branch").matches("(?s).*/act/fix.*checkedout.*initial.*"));
    // The document stored before the branch is still visible through it.
    Assert.assertEquals("first", get("view/branch/derive/a.txt"));
   }

  @Test
  public void
  deriveViewChecksItsInput() throws Throwable
   {
    Launched  launched;

    // No argument gives err_one_url, and a plain document gives err_not_a_view, both before any
    // dialog opens.
    run(DeriveView::main, new String[0], "");
    Assert.assertTrue(errors, errors.contains(Util.getResource("err_one_url")));
    run(DeriveView::main, new String[] {file("derive2/", "b.txt", "b").toString()}, "");
    Assert.assertTrue(errors, errors.contains(Util.getResource("err_not_a_view")));
    launched = start(DeriveView::main, base + "view/default");
    // Empty view and activity are refused and the dialog stays open, so each refused fill is
    // followed by ready. The second fill names the existing activity /act/main.
    fill("OK", "view", "", "activity", "");
    ready();
    fill("OK", "view", host + "view/same", "activity", "/act/main");
    ready();
    fill("Cancel");
    launched.join();
    Assert.assertTrue(errors, errors.contains(Util.getResource("err_no_view_name")));
    Assert.assertTrue(errors, errors.contains(Util.getResource("err_no_activity_name")));
    Assert.assertTrue(errors, errors.contains(Util.getResource("err_no_branch_point")));
    // After Cancel no view was made, so a depth-0 PROPFIND on view/same answers 404.
    try (Client.Response response = client.propfindSpecific(new URL(base, "view/same"), new ExpandedName[0], "0"))
     {
      Assert.assertEquals(404, response.getStatusCode());
     }
   }

  @Test
  public void
  useViewOpensTheResourceInAnotherView() throws Throwable
   {
    Launched  launched;

    // The view covers / with label latest and no time, and its display name other is what the
    // views field is filled with.
    view("view/other", "/", "latest", "");
    file("use/", "b.txt", "b");
    launched = start(UseView::main, base + "view/default/use/b.txt");
    fill("OK", "views", "other");
    launched.join();
    // Success is seen as the same document opened under view/other.
    Browser.waitForPage(base + "view/other/use/b.txt");
    run(UseView::main, new String[] {base.toString(), base.toString()}, "");
    Assert.assertTrue(errors, errors.contains(Util.getResource("err_one_url")));
   }

  @Test
  public void
  viewEditorSavesTheRules() throws Throwable
   {
    Launched            launched;
    final TableDialog   dialog;

    view("view/edit", "/docs", "latest", "");
    launched = start(ViewEditor::main, base + "view/edit/");
    dialog = Gui.window(TableDialog.class);
    // Table reads and edits run on the event thread through Gui.edt: column 0 holds the url,
    // column 1 an Activity whose url is checked, and column 2 the label, set to initial before OK.
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object
        call()
         {
          JTable  table = Gui.find(dialog, JTable.class);

          Assert.assertEquals("/docs", table.getValueAt(0, 0));
          Assert.assertEquals("/act/main", ((Activity) table.getValueAt(0, 1)).url);
          table.setValueAt("initial", 0, 2);
          Gui.button(dialog, "OK").doClick();

          return null;
         }
       }
     );
    launched.join();
    Assert.assertTrue(ruleSet("view/edit"), ruleSet("view/edit").matches("(?s).*/docs.*/act/main.*initial.*"));
    // A collection that is not a view gives err_not_a_view.
    run(ViewEditor::main, new String[] {base + "view/"}, "");
    Assert.assertTrue(errors, errors.contains(Util.getResource("err_not_a_view")));
    run(ViewEditor::main, new String[0], "");
    Assert.assertTrue(errors, errors.contains(Util.getResource("err_one_url")));
   }

  @Test
  public void
  backInTimeOpensATimeViewAtTheChosenMoment() throws Throwable
   {
    Launched  launched;
    String    moment;

    // With base as the argument the command reports err_no_time_views.
    run(BackInTime::main, new String[] {base.toString()}, "");
    Assert.assertTrue(errors, errors.contains(Util.getResource("err_no_time_views")));
    run(BackInTime::main, new String[0], "");
    Assert.assertTrue(errors, errors.contains(Util.getResource("err_one_url")));
    view("view/past_time", "/", "latest", "");
    file("time/", "c.txt", "old");
    // moment has one-second resolution, so a sleep of 1100 ms on each side puts it after old was
    // stored and before new was, for example old at 12:00:00.2, moment 12:00:01, new at
    // 12:00:02.4.
    Thread.sleep(1100);
    moment = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    Thread.sleep(1100);
    put("time/c.txt", "new");
    launched = start(BackInTime::main, base + "time/c.txt");
    // The document is first opened under view/past_time, and only then does the time form take the
    // moment.
    Browser.waitForPage(base + "view/past_time/time/c.txt");
    fill("OK", "time", moment);
    launched.join();
    Assert.assertEquals("old", get("view/past_time/time/c.txt"));
   }

  @Test
  public void
  selectPublicationMakesTheDefaultViewShowALabel() throws Throwable
   {
    Launched  launched;

    file("pub/", "x.txt", "v1");
    // Label r1 marks pub/ at depth infinity while x.txt holds v1, and the next put makes v2 the
    // latest.
    client.addLabel(new URL(base, "pub/"), "r1", null, "infinity").close();
    put("pub/x.txt", "v2");
    launched = start(SelectPublication::main, base + "pub/");
    fill("OK", "publications", "r1");
    launched.join();
    // The default view now shows the labelled v1 while the plain path still shows v2.
    Assert.assertEquals("v1", get("view/default/pub/x.txt"));
    Assert.assertEquals("v2", get("pub/x.txt"));
    // A folder URL without its trailing slash gives err_one_folder.
    run(SelectPublication::main, new String[] {base + "pub"}, "");
    Assert.assertTrue(errors, errors.contains(Util.getResource("err_one_folder")));
    client.mkcol(new URL(base, "unlabelled/"));
    // Here the text returned by run is checked instead of errors.
    Assert.assertTrue
     (
      run(SelectPublication::main, new String[] {base + "unlabelled/"}, "").
        contains(Util.getResource("err_no_publications"))
     );
   }

  /**
   * A folder's new rule comes after the rule of its subfolder, which still selects its label.
   */
  @Test
  public void
  selectPublicationKeepsTheSubfolderRuleFirst() throws Throwable
   {
    Launched  launched;

    client.mkcol(new URL(base, "outer/"));
    file("outer/inner/", "x.txt", "v1");
    // o1 marks inner/x.txt at v1, and i1, added after the put, marks it at v2.
    client.addLabel(new URL(base, "outer/"), "o1", null, "infinity").close();
    put("outer/inner/x.txt", "v2");
    client.addLabel(new URL(base, "outer/inner/"), "i1", null, "infinity").close();
    launched = start(SelectPublication::main, base + "outer/inner/");
    fill("OK", "publications", "i1");
    launched.join();
    launched = start(SelectPublication::main, base + "outer/");
    fill("OK", "publications", "o1");
    launched.join();
    // Reading v2 shows the i1 rule still comes before the o1 rule added later.
    Assert.assertEquals("v2", get("view/default/outer/inner/x.txt"));
   }

  @Test
  public void
  publishUploadsChecksInLabelsSharesAndSelects() throws Throwable
   {
    File      folder = Files.createTempDirectory("publish").toFile();
    Launched  launched;
    String    readers = "";

    Files.write(new File(folder, "f.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
    client.mkcol(new URL(base, "site/"));
    launched = start(Publish::main, base + "site/");
    // Principal bob is expected in the ACL as /users/bob, and select true places p1 in the default
    // view's rules.
    fill("OK", "name", "p1", "principals", "bob", "folder", folder.getPath(), "select", "true");
    launched.join();
    Assert.assertEquals("hello", get("site/f.txt"));
    // A null checked-out property shows the uploaded file was checked in.
    Assert.assertNull(client.getSimpleLiveProperty(new URL(base, "site/f.txt"), "checked-out"));
    Assert.assertTrue
     (
      read(client.propfindSpecific(new URL(base, "site/f.txt"),
        new ExpandedName[] {new ExpandedName("DAV:", "label-name-set")}, "0")).contains("p1")
     );
    // Each principal granted read is added with a trailing space, so the contains check matches
    // /users/bob only as a whole entry.
    for (Client.ACE ace: client.getAcl(new URL(base, "site/")))
     {
      readers += ace.grant && "read".equals(ace.privilege.localName) ? (ace.principal + " ") : "";
     }
    Assert.assertTrue(readers, readers.contains("/users/bob "));
    Assert.assertTrue(ruleSet("view/default"), ruleSet("view/default").matches("(?s).*/site/.*p1.*"));
    Assert.assertEquals("hello", get("view/default/site/f.txt"));
    run(Publish::main, new String[] {base + "site"}, "");
    Assert.assertTrue(errors, errors.contains(Util.getResource("err_one_folder")));
    // A folder that isn't there is reported by name and nothing is checked in or labelled.
    launched = start(Publish::main, base + "site/");
    // The path with -gone appended sits next to the temp folder and is never created.
    fill("OK", "name", "p2", "folder", folder.getPath() + "-gone");
    launched.join();
    Assert.assertTrue(errors, errors.contains(folder.getPath() + "-gone"));
    Assert.assertFalse
     (
      read(client.propfindSpecific(new URL(base, "site/f.txt"),
        new ExpandedName[] {new ExpandedName("DAV:", "label-name-set")}, "0")).contains("p2")
     );
   }

  @Test
  public void
  collectionsOpenAsPages() throws Throwable
   {
    Launched  launched;

    // views opens view/ without a dialog, while principals asks for urls, given comma-separated,
    // and opens each one.
    run(Collections::main, new String[] {"views", base.toString()}, "");
    Browser.waitForPage(base + "view/");
    launched = start(Collections::main, "principals", base.toString());
    fill("OK", "urls", base + "users/," + base + "groups/");
    launched.join();
    Browser.waitForPage(base + "users/");
    Browser.waitForPage(base + "groups/");
    // An unknown collection kind makes the command report its usage text.
    run(Collections::main, new String[] {"things", base.toString()}, "");
    Assert.assertTrue(errors, errors.startsWith("Usage"));
    run(Collections::main, new String[] {"views"}, "");
    Assert.assertTrue(errors, errors.contains(Util.getResource("err_one_url")));
   }
 }
