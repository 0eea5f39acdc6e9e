/*
 * Drives a SimpleFormDialog built from a small XHTML form and checks the field map it yields after
 * OK, after Cancel, and after a refused submission. form parses the markup and uses Util to fill
 * the selection and prefill two fields. open runs the blocking getFields call on a worker thread,
 * so the test thread can press buttons and then read the Future. Control edits go through Gui.edt
 * so they run on the event dispatch thread.
 */
package be.re.gui.form;

import be.re.gui.util.Gui;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;

public class SimpleFormDialogTest
 {
  /**
   * Five fields of different kinds: a text input, a checkbox, a datetime, a multi-select that
   * starts empty and is filled in form(), and a single select with two options.
   */
  private static final String FORM =
    "<form xmlns='http://www.w3.org/1999/xhtml'>" +
    "<div><label>Name</label><input name='name'/></div>" +
    "<div>Merge <input type='checkbox' name='merge'/></div>" +
    "<div>After <input type='datetime' name='after'/></div>" +
    "<div><select name='labels' multiple='multiple'/></div>" +
    "<div><select name='depth'><option>0</option><option>infinity</option></select></div>" +
    "</form>";

  private static Document form() throws Exception
   {
    Document    form =
      be.re.xml.Util.getDocumentBuilder(null, false).
        parse(new ByteArrayInputStream(FORM.getBytes("UTF-8")));

    // The three options are added to the empty labels select; the OK test later replaces the
    // selection with indices 0 and 2.
    Util.populateSelection(form, "labels",
      new Option[]{new Option("a", "A", false), new Option("b", "B", true),
        new Option("c", "C", true)});
    // The OK test expects this text back as a Date for 2 January 1970, 03:04:05, in the default
    // time zone that GregorianCalendar uses.
    Util.setField(form, "after", "1970-01-02T03:04:05");
    Util.setField(form, "depth", "infinity");

    return form;
   }

  /**
   * getFields does not return until the dialog closes, so it runs on a single-thread executor; the
   * Future yields the map, or null after Cancel.
   */
  private static Future<Map<String, Object[]>> open(final SimpleFormDialog dialog)
   {
    ExecutorService executor = Executors.newSingleThreadExecutor();

    return
      executor.submit
       (
        new Callable<Map<String, Object[]>>()
         {
          public Map<String, Object[]> call()
           {
            return dialog.getFields();
           }
         }
       );
   }

  @Test
  public void okReturnsTheEnteredFields() throws Exception
   {
    final SimpleFormDialog          dialog = new SimpleFormDialog(null, "t", form(), false, null);
    Future<Map<String, Object[]>>   result = open(dialog);
    Map<String, Object[]>           fields;

    Gui.window(SimpleFormDialog.class);
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object call()
         {
          ((JTextField) dialog.getForm().getControl("name")).setText("joe");
          ((JCheckBox) dialog.getForm().getControl("merge")).setSelected(true);
          ((JList) dialog.getForm().getControl("labels")).setSelectedIndices(new int[]{0, 2});
          return null;
         }
       }
     );
    // Pressing OK lets getFields return on the worker thread, so result.get() below receives the
    // map.
    Gui.click(dialog, "OK");
    fields = result.get();
    Assert.assertArrayEquals(new Object[]{"joe"}, fields.get("name"));
    Assert.assertArrayEquals(new Object[]{Boolean.TRUE}, fields.get("merge"));
    // Indices 0 and 2 give the option values a and c, not the labels A and C.
    Assert.assertArrayEquals(new Object[]{"a", "c"}, fields.get("labels"));
    // depth is never touched, so it keeps the infinity value set in form().
    Assert.assertArrayEquals(new Object[]{"infinity"}, fields.get("depth"));
    Assert.assertEquals(new GregorianCalendar(1970, Calendar.JANUARY, 2, 3, 4, 5).getTime(),
      (Date) fields.get("after")[0]);
   }

  @Test
  public void cancelGivesNull() throws Exception
   {
    SimpleFormDialog                dialog = new SimpleFormDialog(null, "t", form(), false, null);
    Future<Map<String, Object[]>>   result = open(dialog);

    Gui.window(SimpleFormDialog.class);
    Gui.click(dialog, "Cancel");
    Assert.assertNull(result.get());
   }

  @Test
  public void rejectedFieldsKeepTheDialogOpen() throws Exception
   {
    final SimpleFormDialog  dialog = new SimpleFormDialog(null, "t", form(), false, null);
    // A one-element array lets the anonymous ProcessFields increment the counter.
    final int[]             calls = new int[1];
    ExecutorService         executor = Executors.newSingleThreadExecutor();
    Future<?>               done =
      executor.submit
       (
        new Runnable()
         {
          public void run()
           {
            // The test expects open to keep the dialog up while process returns false and to
            // return once it returns true; done completes only then.
            dialog.open
             (
              new SimpleFormDialog.ProcessFields()
               {
                public boolean process(Map fields)
                 {
                  // An empty name is absent, so the first attempt is refused.
                  return ++calls[0] > 0 && fields.get("name") != null;
                 }
               }
             );
           }
         }
       );

    Gui.window(SimpleFormDialog.class);
    Gui.click(dialog, "OK");
    // Waits until the first call has run and OK is enabled again, so the dialog can take a second
    // attempt.
    Gui.waitFor
     (
      new Callable<Boolean>()
       {
        public Boolean call()
         {
          return calls[0] == 1 && Gui.button(dialog, "OK").isEnabled();
         }
       }
     );
    Assert.assertTrue(dialog.isShowing());
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object call()
         {
          ((JTextField) dialog.getForm().getControl("name")).setText("x");
          return null;
         }
       }
     );
    Gui.click(dialog, "OK");
    done.get();
    // Exactly two calls: the refused attempt with an empty name and the accepted one with x.
    Assert.assertEquals(2, calls[0]);
   }
 }
