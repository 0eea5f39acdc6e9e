/*
 * Static gateway through which other code reaches the Uivi instance held in uivi. Each method
 * forwards to Uivi, and while uivi is null each one does nothing or returns null or false. Callers
 * therefore need not check whether uivi is set.
 */
package be.re.app.uivi;

import java.awt.Component;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;

public class Service
{

  /**
   * Not assigned in this class; while it is null, every method below is a no-op or yields null or
   * false.
   */
  static Uivi uivi;

  public static void addToWebDAVMonitor(URL url,
                                        File tmpFile,
                                        String mimeType,
                                        String language,
                                        String lockToken)
  {
    if (uivi != null)
    {
      uivi.addToWebDAVMonitor(url, tmpFile, mimeType, language, lockToken);
    }
  }

  public static void endBusy()
  {
    if (uivi != null)
    {
      uivi.endBusy();
    }
  }

  public static JFrame getCurrentFrame()
  {
    // Also null when Uivi has no current selection.
    return (
             ((uivi != null) && (uivi.getCurrentSelection() != null)) ?
                 uivi.getCurrentSelection().getFrame() :
                 null
           );
  }

  public static URL getCurrentPageUrl()
  {
    // Also null when Uivi has no current selection, or when the selection itself returns null.
    return (
             ((uivi != null) && (uivi.getCurrentSelection() != null)) ?
               uivi.getCurrentSelection().getPageUrl() :
               null
           );
  }

  public static URL getTrashBin(String[] urls)
  {
    // Exceptions from getTrashBin, checked or not, are wrapped in RuntimeException, so this method
    // declares none.
    try
    {
      return ((uivi != null) ? uivi.getTrashBin(urls) : null);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  public static boolean isWebDAVMonitored(URL url)
  {
    return ((uivi != null) && uivi.isWebDAVMonitored(url));
  }

  public static boolean launch(URL url, boolean background)
  {
    // Same as the three-argument form with a null action.
    return launch(url, null, background);
  }

  public static boolean launch(URL url, String action, boolean background)
  {
    return ((uivi != null) ? uivi.launch(url, action, background) : false);
  }

  public static void openNewPage(URL url)
  {
    if (uivi !=  null)
    {
      uivi.openNewPage(url);
    }
  }
  
  public static void refresh(URL url)
  {
    if (uivi !=  null)
    {
      uivi.refresh(url);
    }
  }
  
  public static void refreshIndividually(URL url)
  {
    if (uivi !=  null)
    {
      uivi.refreshIndividually(url);
    }
  }

  public static void register(Selection newSelection,
                              Component component,
                              JFrame newFrame)
  {
    if (uivi != null)
    {
      uivi.register(newSelection, component, newFrame);
    }
  }

  public static void removeFromWebDAVMonitor(URL url,
                                             boolean isWriteLockEndAllowed)
  {
    if (uivi != null)
    {
      uivi.removeFromWebDAVMonitor(url, isWriteLockEndAllowed);
    }
  }

  public static void startBusy()
  {
    if (uivi != null)
    {
      uivi.startBusy();
    }
  }

  public static void unregister(Selection disabledSelection)
  {
    if (uivi != null)
    {
      uivi.unregister(disabledSelection);
    }
  }

}
