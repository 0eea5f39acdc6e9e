package be.re.gui.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Test helpers that find shown windows and components and act on the event thread.
 */
public class Gui
 {
  public static <T> T edt(Callable<T> callable) throws Exception
   {
    FutureTask<T> task = new FutureTask<T>(callable);

    SwingUtilities.invokeAndWait(task);

    return task.get();
   }

  public static <T extends Component> T find(Container container, Class<T> type)
   {
    for (Component c : container.getComponents())
     {
      if (type.isInstance(c))
       {
        return type.cast(c);
       }

      if (c instanceof Container)
       {
        T found = find((Container) c, type);

        if (found != null)
         {
          return found;
         }
       }
     }

    return null;
   }

  public static AbstractButton button(Container container, String text)
   {
    for (Component c : container.getComponents())
     {
      if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
       {
        return (AbstractButton) c;
       }

      if (c instanceof Container && button((Container) c, text) != null)
       {
        return button((Container) c, text);
       }
     }

    return null;
   }

  public static void click(final Container container, final String text) throws Exception
   {
    edt(new Callable<Object>()
     {
      public Object call()
       {
        button(container, text).doClick();
        return null;
       }
     });
   }

  /**
   * Waits up to ten seconds for a showing window of the type.
   */
  public static <T extends Window> T window(Class<T> type) throws Exception
   {
    for (int i = 0; i < 200; i++)
     {
      for (Window w : Window.getWindows())
       {
        if (type.isInstance(w) && w.isShowing())
         {
          return type.cast(w);
         }
       }

      Thread.sleep(50);
     }

    throw new AssertionError("no " + type.getName() + " shown");
   }

  public static void waitFor(Callable<Boolean> condition) throws Exception
   {
    for (int i = 0; i < 200; i++)
     {
      if (edt(condition))
       {
        return;
       }

      Thread.sleep(50);
     }

    throw new AssertionError("condition not met");
   }
 }
