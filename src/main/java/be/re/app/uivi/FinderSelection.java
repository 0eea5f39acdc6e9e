/*
 * Adapts a Finder's results list to the Selection contract. Only copy, find, make_root, search and
 * select_all count as supported, and other actions are disabled. Folders, previews and properties
 * are reported as unavailable, and their setters do nothing. Selection-dependent actions get a
 * list selection listener and a focus listener, both stored in maps keyed by action so that
 * disable can detach them later.
 */
package be.re.app.uivi;

import be.re.util.Array;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class FinderSelection
  implements Selection
{
  FinderSelection(Finder finder)
  {
    this.finder = finder;
  }

  /**
   * An action that never went through enableConditionally has no map entries, so nothing is
   * removed.
   */
  public void disable(javax.swing.Action action)
  {
    FocusAdapter focusAdapter = (FocusAdapter)focusAdapters.remove(action);

    if (focusAdapter != null)
    {
      finder.getResultsList().removeFocusListener(focusAdapter);
    }

    ListSelectionListener listSelectionListener =
      (ListSelectionListener)listSelectionListeners.remove(action);

    if (listSelectionListener != null)
    {
      finder.getResultsList().getSelectionModel().removeListSelectionListener(
        listSelectionListener);
    }
  }

  public boolean enableConditionally(final javax.swing.Action action,
    final EnableOrDisable enableOrDisable)
  {
    // A supported action other than select_all that comes with a callback starts disabled, is
    // re-evaluated on each selection change and focus gain, and returns true. Any other action is
    // simply enabled when supported, and returns false.
    if (enableOrDisable != null && this.isSupported(action) &&
      !Constants.SELECT_ALL.equals(action.getValue("name")))
    {
      ListSelectionListener listSelectionListener =
        new ListSelectionListener()
        {
          public void valueChanged(ListSelectionEvent e)
          {
            // The selection listener passes the results list as source, while the focus listener
            // passes the event's source.
            enableOrDisable.set(action, FinderSelection.this.finder.
              getResultsList());
          }
        };

      listSelectionListeners.put(action, listSelectionListener);
      finder.getResultsList().getSelectionModel().addListSelectionListener(
        listSelectionListener);

      FocusAdapter focusAdapter = new FocusAdapter()
      {
        public void focusGained(FocusEvent e)
        {
          enableOrDisable.set(action, e.getSource());
        }
      };

      focusAdapters.put(action, focusAdapter);
      finder.getResultsList().addFocusListener(focusAdapter);
      action.setEnabled(false);
      return(true);
    }
    else
    {
      action.setEnabled(this.isSupported(action));
      return(false);
    }
  }

  public boolean folders()
  {
    return(false);
  }

  public String[] get()
  {
    return(finder.getSelection());
  }

  public Finder getFinder()
  {
    return(finder);
  }

  public JFrame getFrame()
  {
    // Returns the frame of the Finder's parent component, cast to JFrame.
    return((JFrame)be.re.gui.util.Util.getFrame(finder.getParent()));
  }

  public URL getHelp()
  {
    // The help file name comes from the localized resources and is resolved relative to this
    // class.
    return(FinderSelection.class.getResource(Util.getResource("help_finder")));
  }

  public URL getPageUrl()
  {
    try
    {
      return(new URL(finder.getUrl()));
    }
    catch (MalformedURLException e)
    {
      // A malformed Finder URL is rethrown unchecked.
      throw(new RuntimeException(e));
    }
  }

  private boolean isSupported(javax.swing.Action action)
  {
    return(
      Array.inArray(
        new String[]
          {
            Constants.COPY,
            Constants.FIND,
            Constants.MAKE_ROOT,
            Constants.SEARCH,
            Constants.SELECT_ALL
          },
        action.getValue("name")));
  }

  public boolean previews()
  {
    return(false);
  }

  public boolean properties()
  {
    return(false);
  }

  public void refresh()
  {
  }

  public void removeAccelerator(String actionName, KeyStroke keyStroke)
  {
    finder.getResultsList().getInputMap().remove(keyStroke);
    finder.getResultsList().getActionMap().remove(actionName);
  }

  public void select(URL url)
  {
  }

  public void selectAll()
  {
    // Selection happens only while the list has focus, and then spans every row from 0 to size -
    // 1.
    if (finder.getResultsList().hasFocus())
    {
      finder.getResultsList().addSelectionInterval(0,
        finder.getResultsList().getModel().getSize() - 1);
    }
  }

  public void setAccelerator(String actionName, javax.swing.Action action,
    KeyStroke keyStroke)
  {
    // The key stroke maps to the action name in the input map, and the name maps to the action in
    // the action map. removeAccelerator clears both entries.
    finder.getResultsList().getInputMap().put(keyStroke, actionName);
    finder.getResultsList().getActionMap().put(actionName, action);
  }

  public void setMouseAdapter(MouseAdapter mouseAdapter)
  {
    finder.getResultsList().addMouseListener(mouseAdapter);
  }

  public void showFolders(boolean on)
  {
  }

  public void showPreviews(boolean on)
  {
  }

  public void showProperties(boolean on)
  {
  }

  public boolean supportsFolders()
  {
    return(false);
  }

  public boolean supportsPreviews()
  {
    return(false);
  }

  public boolean supportsProperties()
  {
    return(false);
  }

  private Finder finder;
  private Map focusAdapters = new HashMap();
  private Map listSelectionListeners = new HashMap();
}
