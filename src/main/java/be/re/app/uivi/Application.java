/*
 * Starts the application. It parses the command line, chooses and adjusts a look and feel, and
 * registers URL handlers. It then creates the main Frame with the remaining arguments as extra
 * pages and shows it on the event thread. On a Mac running Java 1.5 with be.re.mac.jar set, main
 * instead refreshes a cached jar and starts it in a new java process, returning before any of
 * that.
 */
package be.re.app.uivi;

import be.re.gui.util.LookAndFeelManager;
import be.re.io.StreamConnector;
import be.re.net.HTTPClient;
import be.re.net.Handlers;
import be.re.net.URLManager;
import be.re.util.Array;
import be.re.webdav.Client;

import java.awt.AWTEvent;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The main application class.
 */
public class Application
{
  /**
   * The Frame is built on the calling thread; only making it visible is deferred to the Swing
   * event thread.
   */
  public Application(String[] args)
    throws Exception
  {
    final Frame frame = new Frame(args);

    if (be.re.util.Util.isMac())
    {
      Mac.init(frame);
    }

    SwingUtilities.invokeLater
      (
        new Runnable()
        {
          public void run()
          {
            frame.setVisible(true);
          }
        }
      );
  }

  private static void getJar(File file, URL jar)
    throws Exception
  {
    // The local jar's modification time, or -1 when it doesn't exist yet, is passed to get. Only a
    // 200 response overwrites the file, so any other status keeps the cached copy.
    Client.Response response =
      new Client().get(jar, null, null, null, file.exists() ? file.lastModified() : -1);

    try
    {
      if (response.getStatusCode() == 200)
      {
        StreamConnector.copy(response.getBody(),
          new FileOutputStream(file));
      }
    }
    finally
    {
      // Closed in finally, so the response is released even when the copy fails.
      response.close();
    }
  }

  /**
   * The application's entry point.
   *
   * @param  args           The command line arguments.
   *
   * @throws Exception      In case of any problem.
   */
  public static void main(String[] args)
    throws Exception
  {
    if (be.re.util.Util.isMac() &&
      "1.5".equals(System.getProperty("java.specification.version")) &&
      System.getProperty("be.re.mac.jar") != null)
    {
      workAroundAppleBug6246256(args);
      return;
    }

    List<String> extraPages = new ArrayList<String>();
    String lookAndFeel = null;

    // Example: "-laf metal a b" sets lookAndFeel to metal and leaves pages [a, b]. Any argument
    // other than -h or -laf, unknown options included, becomes an extra page.
    for (int i = 0; i < args.length; ++i)
    {
      if ("-h".equals(args[i]))
      {
        usage(0);
      }

      if ("-laf".equals(args[i]))
      {
        // A trailing -laf has no value, so usage exits with status 1.
        if (i == args.length - 1)
        {
          usage(1);
        }

        lookAndFeel = args[++i];
      }
      else
      {
        extraPages.add(args[i]);
      }
    }

    // An explicit -laf wins. Otherwise Windows gets the windows look and feel, with text
    // components using the tree font and tree rows one taller.
    if (lookAndFeel != null)
    {
      LookAndFeelManager.setLookAndFeel(lookAndFeel);
    }
    else
      if (be.re.util.Util.isWindows())
      {
        LookAndFeelManager.setLookAndFeel("windows");

        Map defaults = UIManager.getLookAndFeelDefaults();

        defaults.put("TextArea.font", defaults.get("Tree.font"));
        defaults.put("TextPane.font", defaults.get("Tree.font"));
        defaults.put("Tree.rowHeight",
          new Integer(((Integer)defaults.get("Tree.rowHeight")).intValue() + 1));
      }

    if (be.re.util.Util.isMac())
    {
      System.setProperty("apple.laf.useScreenMenuBar", "true");
      System.setProperty("apple.awt.brushMetalLook", "true");
    }

    if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel)
    {
      // Unused, but it initializes Constants, so DOUBLE_CLICK is read from the desktop at start-up.
      ColorUIResource background =
        new ColorUIResource(be.re.gui.util.Constants.BACKGROUND);
      Map defaults = UIManager.getLookAndFeelDefaults();

      defaults.put("List.font", defaults.get("Tree.font"));
      // Row height follows the tree font: a 12-point font gives rows of 18.
      defaults.put("Tree.rowHeight", new Integer(
        ((Font)defaults.get("Tree.font")).getSize() + 6));
    }

    // Any value of the property turns on focus tracing.
    if (System.getProperty("be.re.debug-focus") != null)
    {
      setFocusDebugger();
    }

    Handlers.addUrlHandlers();
    URLManager.setInteractive(true);
    HTTPClient.setTimeout(0);
    new Application(extraPages.toArray(new String[0]));
  }

  boolean packFrame = false;

  /**
   * Prints the source and the opposite component of every focus gained or lost event to standard
   * output.
   */
  private static void setFocusDebugger()
  {
    Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener()
    {
      public void eventDispatched(AWTEvent e)
      {
        if (e.getID() == FocusEvent.FOCUS_GAINED)
        {
          System.out.println();
          System.out.println(e.getSource());
          System.out.println("  Focus gained from: " +
            ((FocusEvent)e).getOppositeComponent());
        }
        else
          if (e.getID() == FocusEvent.FOCUS_LOST)
          {
            System.out.println();
            System.out.println(e.getSource());
            System.out.println("  Focus lost to: " +
              ((FocusEvent)e).getOppositeComponent());
          }
      }
    }, AWTEvent.FOCUS_EVENT_MASK);
  }

  private static void usage(int status)
  {
    System.err.println("Usage: " + Application.class.getName() +
      " [-h] [-laf look_and_feel] [URLs]");
    System.exit(status);
  }

  /**
   * Each Array.insert at index 0 prepends, so the reverse order yields /usr/bin/java
   * -Xdock:name=UIVI -jar <jar path> followed by the original arguments. The process is started
   * without waiting for it.
   */
  private static void workAroundAppleBug6246256(String[] args)
    throws Exception
  {
    File file = new File(be.re.util.Util.getPackageStorage(Application.class),
      "uivi.jar");

    getJar(file, new URL(System.getProperty("be.re.mac.jar")));
    Runtime.getRuntime().exec(Array.insert(
      Array.insert(Array.insert(Array.insert(args, 0, file.getAbsolutePath()),
      0, "-jar"), 0, "-Xdock:name=UIVI"), 0, "/usr/bin/java"));
  }
}
