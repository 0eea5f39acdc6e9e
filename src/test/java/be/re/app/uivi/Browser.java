package be.re.app.uivi;

import be.re.gui.util.Gui;
import be.re.gui.util.URLSelector;
import be.re.gui.util.URLTreeModel;
import java.awt.Component;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.JTabbedPane;

/**
 * Test helper: the Uivi window as the program starts it, on a temporary home, with one page. It
 * is the running browser the commands reach through Service.
 */
public class Browser
 {
  private static Frame        frame;
  private static String       home;
  public static Uivi          uivi;

  public static void
  open(String page) throws Exception
   {
    home = System.getProperty("user.home");
    System.setProperty("user.home", Files.createTempDirectory("uivi").toString());
    Application.main(new String[] {page});
    frame = Gui.window(Frame.class);
    uivi = Gui.find(frame, Uivi.class);
    Service.uivi = uivi;
   }

  public static void
  close() throws Exception
   {
    java.lang.reflect.Field exit = be.re.gui.util.Frame.class.getDeclaredField("exit");

    exit.setAccessible(true);
    exit.set(frame, false); // disposing it would end the program otherwise
    Service.uivi = null;
    Gui.edt
     (
      new Callable<Object>()
       {
        public Object
        call()
         {
          frame.dispose();
          return null;
         }
       }
     );
    System.setProperty("user.home", home);
   }

  public static JTabbedPane
  tabs()
   {
    return Gui.find(uivi, JTabbedPane.class);
   }

  /**
   * The URLs of the pages, in tab order.
   */
  public static List<String>
  pages() throws Exception
   {
    return
      Gui.edt
       (
        new Callable<List<String>>()
         {
          public List<String>
          call()
           {
            List<String>        result = new ArrayList<String>();

            for (Component c: tabs().getComponents())
             {
              if (c instanceof URLSelector)
               {
                result.add(((URLTreeModel) ((URLSelector) c).getTree().getModel()).getUrl());
               }
             }

            return result;
           }
         }
       );
   }

  /**
   * Waits until a page with the URL is open.
   */
  public static void
  waitForPage(final String url) throws Exception
   {
    for (int i = 0; i < 200 && !pages().contains(url); ++i)
     {
      Thread.sleep(50);
     }

    org.junit.Assert.assertTrue(pages().toString(), pages().contains(url));
   }
 }
