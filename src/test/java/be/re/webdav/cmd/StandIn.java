package be.re.webdav.cmd;

import be.re.gui.form.SimpleFormDialog;
import be.re.gui.util.Gui;
import be.re.stub.webdav.Server;
import be.re.webdav.Client;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.text.JTextComponent;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Base of the command tests: the WebDAV server stand-in on loopback with the
 * user alice, and helpers to run a command's main and to fill in its form
 * dialog as a user would.
 */
public class StandIn
 {
  protected static URL     base;
  protected static Client  client = new Client();
  protected static String  errors;
  protected static Server  server;

  @BeforeClass
  public static void
  start() throws Exception
   {
    server = new Server(0, new String[] {"alice:secret", "bob:secret"});
    server.start();
    base =
      new URL
       (
        "http://alice:secret@" + InetAddress.getLoopbackAddress().getHostName() +
          ":" + server.getPort() + "/"
       );
   }

  @AfterClass
  public static void
  stop()
   {
    server.stop();
   }

  protected static URL
  put(String path, String content) throws Exception
   {
    URL  url = new URL(base, path);

    client.put
     (
      url,
      new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)),
      "text/plain",
      null
     ).close();

    return url;
   }

  protected static String
  read(Client.Response response) throws Exception
   {
    ByteArrayOutputStream  out = new ByteArrayOutputStream();
    InputStream            in = response.getBody();

    for (int c; in != null && (c = in.read()) != -1;)
     {
      out.write(c);
     }

    response.close();

    return new String(out.toByteArray(), StandardCharsets.UTF_8);
   }

  /**
   * The operations of the audit trail events on the path of the given kind.
   */
  protected static List<String>
  audited(String path, String operation) throws Exception
   {
    final List<String>  result = new ArrayList<String>();

    client.audit
     (
      base,
      path,
      new String[] {operation},
      null,
      -1,
      -1,
      null,
      new Client.AuditTrail()
       {
        public boolean
        handle(Client.Event event)
         {
          result.add(event.operation);

          return true;
         }
       }
     );

    return result;
   }

  protected interface Main
   {
    public void main(String[] args) throws Exception;
   }

  /**
   * Runs the command's main with standard input and returns what it prints.
   * What it prints on standard error goes to errors.
   */
  protected static String
  run(Main main, String[] args, String input) throws Exception
   {
    ByteArrayOutputStream  err = new ByteArrayOutputStream();
    ByteArrayOutputStream  out = new ByteArrayOutputStream();
    PrintStream            savedErr = System.err;
    PrintStream            savedOut = System.out;
    InputStream            savedIn = System.in;

    System.setErr(new PrintStream(err, true, "UTF-8"));
    System.setOut(new PrintStream(out, true, "UTF-8"));
    System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));

    try
     {
      main.main(args);
     }
    finally
     {
      System.setErr(savedErr);
      System.setOut(savedOut);
      System.setIn(savedIn);
      errors = err.toString("UTF-8");
     }

    return out.toString("UTF-8");
   }

  /**
   * Starts the command's main on its own thread, as the browser launches it.
   * Its failure, if any, is rethrown by join.
   */
  protected static Launched
  launch(final Main main, final String... args)
   {
    final Launched  launched = new Launched();

    launched.thread =
      new Thread
       (
        new Runnable()
         {
          public void
          run()
           {
            try
             {
              main.main(args);
             }
            catch (Throwable e)
             {
              launched.failure = e;
             }
           }
         }
       );
    launched.thread.start();

    return launched;
   }

  protected static class Launched
   {
    private Throwable  failure;
    private Thread     thread;

    public void
    join() throws Throwable
     {
      thread.join(20000);

      if (failure != null)
       {
        throw failure;
       }
     }
   }

  /**
   * Waits for the form dialog, sets the fields (name, value pairs: text for a
   * text field, "true" or "false" for a check box, the option labels or
   * values for a selection) and presses the button.
   */
  protected static SimpleFormDialog
  fill(final String button, final String... fields) throws Exception
   {
    final SimpleFormDialog  dialog = Gui.window(SimpleFormDialog.class);

    Gui.edt
     (
      new Callable<Object>()
       {
        public Object
        call()
         {
          for (int i = 0; i < fields.length; i += 2)
           {
            set(dialog.getForm().getControl(fields[i]), fields[i + 1]);
           }

          Gui.button(dialog, button).doClick();

          return null;
         }
       }
     );

    return dialog;
   }

  private static void
  set(JComponent control, String value)
   {
    if (control instanceof JTextComponent)
     {
      ((JTextComponent) control).setText(value);
     }
    else if (control instanceof AbstractButton)
     {
      ((AbstractButton) control).setSelected(Boolean.valueOf(value));
     }
    else if (control instanceof JComboBox)
     {
      JComboBox  box = (JComboBox) control;

      for (int i = 0; i < box.getItemCount(); ++i)
       {
        if (matches(box.getItemAt(i), value))
         {
          box.setSelectedIndex(i);
         }
       }

      if (box.isEditable() && (box.getSelectedItem() == null || !matches(box.getSelectedItem(), value)))
       {
        ((JTextComponent) box.getEditor().getEditorComponent()).setText(value); // typed in
       }
     }
    else if (control instanceof JList)
     {
      JList  list = (JList) control;

      list.clearSelection();

      for (String v : value.split(","))
       {
        for (int i = 0; i < list.getModel().getSize(); ++i)
         {
          if (matches(list.getModel().getElementAt(i), v))
           {
            list.addSelectionInterval(i, i);
           }
         }
       }
     }
   }

  private static boolean
  matches(Object option, String value)
   {
    return
      option.toString().equals(value) ||
        (
          option instanceof be.re.gui.form.Option &&
            String.valueOf(((be.re.gui.form.Option) option).value).equals(value)
        );
   }
 }
