/*
 * Drives the versioning, label, merge, diff, version-tree, delete-intermediate and unlock commands
 * the way the browser starts them. Each command runs on its own thread through gui, which captures
 * its standard output in output and its standard error in errors. Meanwhile the test thread
 * answers the form dialog with fill or the option pane with confirm, and then joins the command
 * thread. The effects are checked on the server with the shared client. Frames the commands open
 * are inspected on the event thread through check and then disposed. branch builds one activity
 * and one view on its first call, and every later call in the class reuses them through side.
 */
package be.re.webdav.cmd;

import be.re.gui.form.SimpleFormDialog;
import be.re.gui.util.Gui;
import be.re.gui.util.TextFrame;
import be.re.net.Util;
import com.nwoods.jgo.JGoBasicNode;
import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoSubGraph;
import com.nwoods.jgo.JGoView;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The versioning, label, merge, diff and lock commands run as the browser
 * launches them, against the stand-in on loopback.
 */
public class VersioningCommandsTest extends StandIn
 {
  /**
   * Standard output of the latest command run through gui. Each run overwrites it, so a test reads
   * it right after join.
   */
  private static String  output;
  /**
   * The view collection that branch creates; it is null until the first branch call and reused
   * after that.
   */
  private static URL     side;

  /**
   * Launches the command with the selection, capturing what it reports.
   */
  private static Launched
  gui(final Main main, String... args)
   {
    // run assigns errors in its finally block, and this lambda assigns output, both on the
    // launched thread. The caller's join waits up to 20 seconds for them. If main throws, output
    // keeps its old value and join rethrows the failure.
    return launch(a -> output = run(main, a, ""), args);
   }

  private static String
  resource(String key)
   {
    // Message text is looked up by key, so the assertions follow the commands' resource bundle
    // rather than fixed strings.
    return be.re.webdav.cmd.Util.getResource(key);
   }

  private static URL
  checkedIn(URL url) throws Exception
   {
    // The checked-in live property names the version the resource is on. The caller's user info is
    // copied onto that URL so that requests to the version carry the same credentials.
    return
      Util.setUserInfo
       (
        new URL(client.getSimpleLiveProperty(url, "checked-in")),
        url.getUserInfo()
       );
   }

  /**
   * Gives the resource a version in the activity side, made through the view
   * side, while the resource itself stays on its version in main. The side
   * version gets the label when there is one.
   */
  private static URL
  branch(String path, String content, String label) throws Exception
   {
    URL  url;

    // The activity and the view with its three rules are set up only on the first call in the
    // class.
    if (side == null)
     {
      client.mkactivity(new URL(base, "act/side"));
      side = new URL(base, "view/side");
      client.mkview(side);
      View.setRules
       (
        side,
        client,
        new View.Rule[]
         {
          new View.Rule("/", "/act/side", "checkedout", null, null, "/act/side"),
          new View.Rule("/", "/act/side", "latest", null, null, "/act/side"),
          new View.Rule("/", "/act/main", "latest", null, null, "/act/side")
         }
       );
     }

    // Checkout, put and checkin go through the view, so the new version is made there, and the
    // same path under base keeps its main version. merge relies on this when it asserts that the
    // content is still "one".
    url = new URL(base, "view/side/" + path);
    client.checkout(url, null, false);
    client.put
     (
      url,
      new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)),
      "text/plain",
      null
     ).close();
    client.checkin(url, false, false);

    if (label != null)
     {
      // Depth 0 labels only this resource's current version. close releases the response.
      client.addLabel(url, label, null, "0").close();
     }

    // Returns the new side version's URL, which tests compare against what the commands report or
    // merge.
    return checkedIn(url);
   }

  /**
   * Waits for the option pane the command shows and presses the button.
   */
  private static void
  confirm(final String button) throws Exception
   {
    // The lambda answers true only after it has clicked the button in a showing window that holds
    // a JOptionPane. It answers false while the command has not yet shown its question.
    Gui.waitFor
     (
      () ->
       {
        for (Window w : Window.getWindows())
         {
          if (w.isShowing() && Gui.find(w, JOptionPane.class) != null)
           {
            Gui.button(w, button).doClick();

            return true;
           }
         }

        return false;
       }
     );
   }

  /**
   * Checks the window's content on the event thread, disposing of the window
   * when the check fails.
   */
  private static void
  check(Callable<Object> check, Window window) throws Exception
   {
    try
     {
      // The lambda reads Swing components, so it runs on the event thread. When Gui.edt throws an
      // exception, the window is disposed before rethrowing, so it does not stay open for later
      // tests that find windows by class.
      Gui.edt(check);
     }
    catch (Exception e)
     {
      dispose(window);

      throw e;
     }
   }

  private static void
  dispose(final Window window) throws Exception
   {
    Gui.edt(() -> { window.dispose(); return null; });
   }

  /**
   * Collects matching objects at the top level of the document and one level inside each subgraph,
   * in position order. Objects nested deeper are not visited.
   */
  private static List<JGoObject>
  objects(JGoDocument document, Class type)
   {
    List<JGoObject>  result = new ArrayList<>();

    for (JGoListPosition p = document.getFirstObjectPos(); p != null; p = document.getNextObjectPos(p))
     {
      JGoObject  o = document.getObjectAtPos(p);

      if (type.isInstance(o))
       {
        result.add(o);
       }

      if (o instanceof JGoSubGraph)
       {
        for (JGoListPosition q = ((JGoSubGraph) o).getFirstObjectPos(); q != null; q = ((JGoSubGraph) o).getNextObjectPos(q))
         {
          if (type.isInstance(((JGoSubGraph) o).getObjectAtPos(q)))
           {
            result.add(((JGoSubGraph) o).getObjectAtPos(q));
           }
         }
       }
     }

    return result;
   }

  private static JGoBasicNode
  node(JGoDocument document, String text)
   {
    // Returns the first basic node, in the order objects returns them, whose label text equals
    // text, or null if none matches.
    for (JGoObject o : objects(document, JGoBasicNode.class))
     {
      if (((JGoBasicNode) o).getLabel().getText().equals(text))
       {
        return (JGoBasicNode) o;
       }
     }

    return null;
   }

  private static Point
  center(JGoBasicNode node)
   {
    Rectangle  r = node.getDrawable().getBoundingRect();

    // Integer division: a rectangle at x 10 with width 31 gives a center x of 10 + 15 = 25.
    return new Point(r.x + r.width / 2, r.y + r.height / 2);
   }

  @Test
  public void
  checkin() throws Throwable
   {
    URL       url = put("checkin.txt", "one");
    Launched  launched;

    // Checkin needs a checked-out resource. The comment typed into the form becomes the comment
    // property of the new version, which is read through checkedIn.
    client.checkout(url, null, false);
    launched = gui(Checkin::main, url.toString());
    // fill waits for the dialog itself, so it can be called right after the launch.
    fill("OK", "comment", "fixed", "depth", "0");
    launched.join();
    assertFalse(be.re.webdav.Util.isCheckedOut(url));
    assertEquals("fixed", client.getSimpleLiveProperty(checkedIn(url), "comment"));
   }

  @Test
  public void
  checkinMembers() throws Throwable
   {
    URL       folder = new URL(base, "members/");
    URL       in;
    URL       out;
    Launched  launched;

    client.mkcol(folder);
    in = put("members/in.txt", "one");
    out = put("members/out.txt", "one");
    client.checkout(out, null, false);
    // At depth 1 on the folder only out is checked out, so only out's URL is reported and in's is
    // not.
    launched = gui(Checkin::main, folder.toString());
    fill("OK", "depth", "1");
    launched.join();
    assertFalse(be.re.webdav.Util.isCheckedOut(out));
    assertTrue(output.contains(Util.stripUserInfo(out).toString()));
    assertFalse(output.contains(Util.stripUserInfo(in).toString()));
   }

  @Test
  public void
  checkout() throws Throwable
   {
    URL  url = put("checkout.txt", "one");

    // Checkout shows no form, so joining right away is enough.
    gui(Checkout::main, url.toString()).join();
    assertTrue(be.re.webdav.Util.isCheckedOut(url));

    // Checking out again fails on the server, which is reported.
    gui(Checkout::main, url.toString()).join();
    // The reported error names the resource without its user info.
    assertTrue(errors.contains(Util.stripUserInfo(url).toString()));
   }

  @Test
  public void
  uncheckout() throws Throwable
   {
    URL       url = put("uncheckout.txt", "one");
    Launched  launched;

    client.checkout(url, null, false);
    put("uncheckout.txt", "two");
    launched = gui(Uncheckout::main, url.toString());
    // Cancel on the question keeps the check-out and the uncommitted "two".
    confirm("Cancel");
    launched.join();
    assertTrue(be.re.webdav.Util.isCheckedOut(url));

    launched = gui(Uncheckout::main, url.toString());
    // OK undoes the check-out and discards the put, so the content returns to "one".
    confirm("OK");
    launched.join();
    assertFalse(be.re.webdav.Util.isCheckedOut(url));
    assertEquals("one", read(client.get(url, null, null, null)));
   }

  @Test
  public void
  addLabel() throws Throwable
   {
    URL       url = put("add.txt", "one");
    Launched  launched;

    launched = gui(AddLabel::main, url.toString());
    fill("OK", "label", "A1", "depth", "0");
    launched.join();
    // A new version is made. A1 stays on the first one, so reading by A1 still gives "one".
    put("add.txt", "two");
    assertEquals("one", read(client.get(url, null, null, "A1")));

    // The label is on another version now, so adding it again fails.
    launched = gui(AddLabel::main, url.toString());
    fill("OK", "label", "A1", "depth", "0");
    launched.join();
    assertTrue(errors.contains(Util.stripUserInfo(url).toString()));
   }

  @Test
  public void
  setLabel() throws Throwable
   {
    URL       url = put("set.txt", "one");
    Launched  launched;

    client.addLabel(url, "S1", null, "0").close();
    put("set.txt", "two");
    launched = gui(SetLabel::main, url.toString());
    // Unlike adding, setting moves S1 from the first version onto the current one, so reading by
    // S1 gives "two".
    fill("OK", "label", "S1", "depth", "0");
    launched.join();
    assertEquals("two", read(client.get(url, null, null, "S1")));
   }

  @Test
  public void
  removeLabels() throws Throwable
   {
    URL               first = put("remove1.txt", "one");
    URL               second = put("remove2.txt", "one");
    Launched          launched;
    SimpleFormDialog  dialog;

    client.addLabel(first, "X", null, "0").close();
    client.addLabel(first, "Y", null, "0").close();
    client.addLabel(second, "Y", null, "0").close();
    client.addLabel(second, "Z", null, "0").close();
    launched = gui(RemoveLabels::main, first.toString(), second.toString());
    dialog = Gui.window(SimpleFormDialog.class);
    // The list offers only the labels both resources carry. Of X, Y and Y, Z only Y is shared,
    // hence one entry.
    assertEquals(1, ((JList) dialog.getForm().getControl("labels")).getModel().getSize());
    fill("OK", "labels", "Y");
    launched.join();
    assertEquals(404, client.get(first, null, null, "Y").getStatusCode());
    assertEquals(404, client.get(second, null, null, "Y").getStatusCode());
    // Only the chosen label is removed. X on the first resource is left in place.
    assertEquals("one", read(client.get(first, null, null, "X")));

    // Nothing in common left.
    gui(RemoveLabels::main, first.toString(), second.toString()).join();
    // X and Z are now not shared, so the command reports that there are no common labels, in
    // output rather than errors, without showing the form.
    assertTrue(output.contains(resource("err_no_common_labels")));
   }

  @Test
  public void
  merge() throws Throwable
   {
    URL       url = put("merge.txt", "one");
    Launched  launched;

    // The side version, labelled M, holds "two" while the resource itself stays on "one".
    branch("merge.txt", "two", "M");
    assertEquals("one", read(client.get(url, null, null, null)));
    launched = gui(Merge::main, url.toString());
    // Main has not changed since the branch, so merging the version labelled M automatically
    // without a checkout brings in "two".
    fill("OK", "label", "M", "automerge", "true", "checkout", "false");
    launched.join();
    assertEquals("two", read(client.get(url, null, null, null)));

    // Both sides changed: without checking the target out the merge fails.
    url = put("conflict.txt", "one");
    branch("conflict.txt", "two", "N");
    // Main moves on to "three" while the side holds "two", so both changed since "one".
    put("conflict.txt", "three");
    launched = gui(Merge::main, url.toString());
    fill("OK", "label", "N", "automerge", "true", "checkout", "false");
    launched.join();
    assertTrue(errors.contains(Util.stripUserInfo(url).toString()));
    // The failed merge leaves the resource checked in and still on "three".
    assertFalse(be.re.webdav.Util.isCheckedOut(url));
    assertEquals("three", read(client.get(url, null, null, null)));
   }

  @Test
  public void
  mergePreview() throws Throwable
   {
    URL       folder = new URL(base, "preview/");
    URL       update;
    URL       conflict;
    URL       ignore;
    URL       version;
    Launched  launched;

    client.mkcol(folder);
    update = put("preview/update.txt", "one");
    conflict = put("preview/conflict.txt", "one");
    ignore = put("preview/ignore.txt", "one");
    // update changes only on the side, conflict changes on both sides, and ignore only gets label
    // P on its current version. The preview should report them as update, conflict and ignore
    // respectively.
    version = branch("preview/update.txt", "two", "P");
    branch("preview/conflict.txt", "two", "P");
    put("preview/conflict.txt", "three");
    client.addLabel(ignore, "P", null, "0").close();
    launched = gui(MergePreview::main, folder.toString());
    fill("OK", "label", "P");
    launched.join();
    // The update line ends with the path of the side version that would be merged in.
    assertTrue
     (
      output.contains
       (
        Util.stripUserInfo(update) + ": " + resource("msg_merge_preview_update") + " " +
          version.getPath() + "."
       )
     );
    assertTrue
     (
      output.contains
       (
        Util.stripUserInfo(conflict) + ": " + resource("msg_merge_preview_conflict")
       )
     );
    // ignore is reported under its version URL, not under the resource URL.
    assertTrue
     (
      output.contains
       (
        Util.stripUserInfo(checkedIn(ignore)) + ": " + resource("msg_merge_preview_ignore")
       )
     );
    // A preview changes nothing.
    assertEquals("one", read(client.get(update, null, null, null)));
   }

  @Test
  public void
  diffPrevious() throws Throwable
   {
    final URL         url = put("diff.txt", "a\nb\nc\nd\ne\n");
    final TextFrame   frame;
    final JTextPane   text;

    // The second version changes b to x and e to y. With one URL the diff is against the previous
    // version.
    put("diff.txt", "a\nx\nc\nd\ny\n");
    gui(Diff::main, url.toString()).join();
    frame = Gui.window(TextFrame.class);
    text = Gui.find(frame, JTextPane.class);
    check
     (
      () ->
       {
        String  content = text.getText();

        // Both versions are interleaved: each removed line comes first, with its added line after
        // it, so the content is a, b, x, c, d, e, y.
        assertEquals("a\nb\nx\nc\nd\ne\ny\n", content.replace("\r", ""));
        // Removed lines are struck through and added lines are underlined.
        assertTrue
         (
          StyleConstants.isStrikeThrough
           (
            text.getStyledDocument().getCharacterElement(content.indexOf('b')).getAttributes()
           )
         );
        assertTrue
         (
          StyleConstants.isUnderline
           (
            text.getStyledDocument().getCharacterElement(content.indexOf('x')).getAttributes()
           )
         );
        // The & marks a mnemonic and is absent from the button text. Next moves the caret to each
        // change in turn: to b at offset 2, then to e at offset 10. Previous goes back to 2.
        Gui.button(frame, resource("label_next").replace("&", "")).doClick();
        assertEquals(content.indexOf('b'), text.getCaretPosition());
        Gui.button(frame, resource("label_next").replace("&", "")).doClick();
        assertEquals(content.indexOf('e'), text.getCaretPosition());
        Gui.button(frame, resource("label_previous").replace("&", "")).doClick();
        assertEquals(content.indexOf('b'), text.getCaretPosition());

        return null;
       },
      frame
     );
    dispose(frame);
   }

  @Test
  public void
  diffLocal() throws Throwable
   {
    final URL         url = put("local.txt", "a\nb\n");
    final URL         other;
    final TextFrame   frame;
    final JTextPane   text;

    // The other side is stored as application/octet-stream, yet it is still compared line by line:
    // a is shared, b is removed and c is added.
    client.put
     (
      new URL(base, "local.bin"),
      new ByteArrayInputStream("a\nc\n".getBytes(StandardCharsets.UTF_8)),
      "application/octet-stream",
      null
     ).close();
    // The version URL is passed because the pair of two version-controlled resources is refused,
    // as wrongSelection shows.
    other = checkedIn(new URL(base, "local.bin"));
    gui(Diff::main, url.toString(), other.toString()).join();
    frame = Gui.window(TextFrame.class);
    text = Gui.find(frame, JTextPane.class);
    check
     (
      () ->
       {
        String  content = text.getText().replace("\r", "");

        assertEquals("a\nb\nc\n", content);

        return null;
       },
      frame
     );
    dispose(frame);
   }

  /**
   * Text in a charset other than UTF-8 is compared and shown as it was written.
   */
  @Test
  public void
  diffLocalCharset() throws Throwable
   {
    final URL         url = new URL(base, "latin.txt");
    final TextFrame   frame;
    final JTextPane   text;

    // The first side declares ISO-8859-1 in its content type, and the second gives no charset.
    // Each accented letter is a single byte.
    client.put
     (
      url,
      new ByteArrayInputStream("a\n\u00e9\n".getBytes(StandardCharsets.ISO_8859_1)),
      "text/plain; charset=ISO-8859-1",
      null
     ).close();
    client.put
     (
      new URL(base, "latin.bin"),
      new ByteArrayInputStream("a\n\u00e8\n".getBytes(StandardCharsets.ISO_8859_1)),
      "application/octet-stream",
      null
     ).close();
    gui(Diff::main, url.toString(), checkedIn(new URL(base, "latin.bin")).toString()).join();
    frame = Gui.window(TextFrame.class);
    text = Gui.find(frame, JTextPane.class);
    check
     (
      () ->
       {
        // Both accented letters come out as written, the acute one from the first side and the
        // grave one from the second.
        assertEquals("a\n\u00e9\n\u00e8\n", text.getText().replace("\r", ""));

        return null;
       },
      frame
     );
    dispose(frame);
   }

  @Test
  public void
  versionTree() throws Throwable
   {
    final URL               url = put("tree.txt", "one");
    final URL               version;
    final be.re.gui.util.Frame frame;
    final JGoView           view;
    final JGoDocument[]     document = new JGoDocument[1];

    version = branch("tree.txt", "two", "T");
    // With the resource checked out, the tree also shows a check-out node under /act/main.
    client.checkout(url, null, false);
    gui(VersionTree::main, url.toString()).join();
    frame = Gui.window(be.re.gui.util.Frame.class);
    view = Gui.find(frame, JGoView.class);
    document[0] = view.getDocument();
    check
     (
      () ->
       {
        // Version nodes are labelled by version name. The check-out node is labelled with the
        // activity path followed by the checked-out text.
        JGoBasicNode  from = node(document[0], "2");
        JGoBasicNode  to = node(document[0], "/act/main/" + resource("label_checked_out"));

        assertEquals(2, objects(document[0], JGoSubGraph.class).size());
        assertNotNull(node(document[0], "1"));
        assertNotNull(from);
        assertNotNull(to);
        // The tooltip of the side version's node holds that version's URL.
        assertEquals(Util.stripUserInfo(version).toString(), Util.stripUserInfo(new URL(from.getToolTipText())).toString());

        // The user draws a link from the side version to the check-out.
        view.doMouseDown(0, center(from), center(from));
        view.doMouseUp(0, center(to), center(to));

        return null;
       },
      frame
     );
    // Dropping the link merges the side version in: the content becomes "two", and auto-merge-set
    // names the side version.
    Gui.waitFor(() -> "two".equals(read(client.get(url, null, null, null))));
    assertEquals
     (
      Util.stripUserInfo(version).toString(),
      client.getSimpleLiveProperty(url, "auto-merge-set")
     );
    // The tree is loaded again, now with the merge link.
    Gui.waitFor
     (
      () -> view.getDocument() != document[0] && objects(view.getDocument(), JGoLink.class).size() == 3
     );
    dispose(frame);
   }

  @Test
  public void
  deleteIntermediate() throws Throwable
   {
    URL       url = put("intermediate.txt", "1");
    URL       first;
    URL       labelled;
    URL       last;
    URL       middle;
    Launched  launched;

    // These are versions 1 to 4. keep is added while the resource is on 3, so it lands on version
    // 3.
    first = checkedIn(url);
    middle = checkedIn(put("intermediate.txt", "2"));
    labelled = checkedIn(put("intermediate.txt", "3"));
    client.addLabel(url, "keep", null, "0").close();
    last = checkedIn(put("intermediate.txt", "4"));
    launched = gui(DeleteIntermediate::main, url.toString());
    // Only the /act/main activity at depth 0 is chosen, and then the command asks for
    // confirmation.
    fill("OK", "activities", "/act/main", "depth", "0");
    confirm("OK");
    launched.join();
    // Only version 2 goes. The first version, the labelled one and the last one are kept.
    assertEquals(404, client.get(middle, null, null, null).getStatusCode());
    assertEquals("1", read(client.get(first, null, null, null)));
    assertEquals("3", read(client.get(labelled, null, null, null)));
    assertEquals("4", read(client.get(last, null, null, null)));
   }

  @Test
  public void
  unlock() throws Throwable
   {
    URL  locked = put("unlock.txt", "one");
    URL  free = put("free.txt", "one");

    client.lock(locked, -1);
    gui(Unlock::main, locked.toString(), free.toString()).join();
    assertEquals(0, client.getLocks(locked).length);
    // A resource without a lock is reported in output, and the locked one is still unlocked.
    assertTrue(output.contains(Util.stripUserInfo(free) + ": " + resource("msg_not_locked")));
   }

  /**
   * A selection the command does not take is reported and nothing is asked.
   */
  @Test
  public void
  wrongSelection() throws Throwable
   {
    URL  url = put("wrong.txt", "one");

    // Launched with no URL, each of these reports err_no_selection and shows no form, which is why
    // join is called without fill.
    for (Main main : new Main[] {Checkin::main, AddLabel::main, SetLabel::main, RemoveLabels::main, Merge::main, MergePreview::main, DeleteIntermediate::main})
     {
      gui(main).join();
      assertEquals(resource("err_no_selection"), errors.trim());
     }

    // Unlock with nothing selected asks for one document.
    gui(Unlock::main).join();
    assertEquals(resource("err_one_document"), errors.trim());
    gui(Diff::main).join();
    assertEquals(resource("err_one_or_two_urls"), errors.trim());
    // A version tree takes exactly one URL, so two are refused.
    gui(VersionTree::main, url.toString(), url.toString()).join();
    assertEquals(resource("err_one_url"), errors.trim());

    // Two version-controlled resources, a resource without a previous
    // version, and a version as the root of a version tree.
    gui(Diff::main, url.toString(), put("wrong2.txt", "two").toString()).join();
    assertTrue(errors.contains(resource("err_bad_cmp_resource")));
    // url has only its first version, so there is no previous version to compare with.
    gui(Diff::main, url.toString()).join();
    assertTrue(errors.contains(resource("err_no_previous")));
    // checkedIn gives a version, which cannot be the root of a version tree.
    gui(VersionTree::main, checkedIn(url).toString()).join();
    assertTrue(errors.contains(resource("err_no_version_tree")));
   }

  /**
   * A server answer other than 207 is reported and the command goes no
   * further.
   */
  @Test
  public void
  missingResource() throws Throwable
   {
    URL       missing = new URL(base, "missing/");
    Launched  launched;

    // Checking in a missing collection at depth 1 reports its URL in errors.
    launched = gui(Checkin::main, missing.toString());
    fill("OK", "depth", "1");
    launched.join();
    assertTrue(errors.contains(Util.stripUserInfo(missing).toString()));

    launched = gui(MergePreview::main, missing.toString());
    fill("OK", "label", "P");
    launched.join();
    assertTrue(errors.contains(Util.stripUserInfo(missing).toString()));

    gui(VersionTree::main, missing.toString()).join();
    assertTrue(errors.contains(Util.stripUserInfo(missing).toString()));
    // The version tree's frame is never shown for the missing resource.
    assertNull(visible(be.re.gui.util.Frame.class));
   }

  private static Window
  visible(Class type)
   {
    // Returns the first showing window of the type, or null. Disposed frames from earlier tests
    // are not showing, so they do not count.
    for (Window w : Window.getWindows())
     {
      if (type.isInstance(w) && w.isShowing())
       {
        return w;
       }
     }

    return null;
   }

  /**
   * A cancelled form leaves the server as it was.
   */
  @Test
  public void
  cancelled() throws Throwable
   {
    URL       url = put("cancelled.txt", "one");
    Launched  launched;

    client.checkout(url, null, false);
    launched = gui(Checkin::main, url.toString());
    // Cancel ends the command and leaves the check-out in place.
    fill("Cancel", "depth", "0");
    launched.join();
    assertTrue(be.re.webdav.Util.isCheckedOut(url));

    launched = gui(Merge::main, url.toString());
    // Pressing OK with an empty label makes the merge end without writing any error.
    fill("OK", "label", "");
    launched.join();
    assertEquals("", errors);
   }
 }
