/*
 * Implements Selection over a URLSelector and spreads each operation across its three views: the
 * tree, the table and the previews list. enableConditionally installs tree-selection,
 * list-selection and focus listeners that let an EnableOrDisable set an action's state. It keeps
 * these listeners in three maps keyed by the action, so disable can remove exactly those.
 * Accelerators and mouse adapters are likewise set on all three views. Support for folders,
 * previews and properties depends on the page URL parsed by getPageUrl.
 */
package be.re.app.uivi;

import be.re.gui.util.URLSelector;
import be.re.util.Array;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class URLSelection implements Selection
{

  /**
   * These maps pair each conditionally enabled action with its listeners. A second
   * enableConditionally call on the same action replaces the stored entries, so disable can remove
   * only the set stored last.
   */
  private Map focusAdapters = new HashMap();
  private Map listSelectionListeners = new HashMap();
  URLSelector selector;
  private Map treeSelectionListeners = new HashMap();

  URLSelection(URLSelector selector)
  {
    this.selector = selector;
  }
  
  public void disable(Action action)
  {
    // Map.remove returns null for an action that was never enabled conditionally, and then each
    // block below is skipped.
    FocusAdapter focusAdapter = (FocusAdapter)focusAdapters.remove(action);
    if (focusAdapter != null)
    {
      selector.getTree().removeFocusListener(focusAdapter);
      selector.getTable().removeFocusListener(focusAdapter);
      selector.getPreviews().removeFocusListener(focusAdapter);
    }
    ListSelectionListener listSelectionListener =
        (ListSelectionListener)listSelectionListeners.remove(action);
    if (listSelectionListener != null)
    {
      selector.getTable().getSelectionModel().
               removeListSelectionListener(listSelectionListener);
      selector.getPreviews().
               removeListSelectionListener(listSelectionListener);
    }
    TreeSelectionListener treeSelectionListener =
        (TreeSelectionListener)treeSelectionListeners.remove(action);
    if (treeSelectionListener != null)
    {
      selector.getTree().removeTreeSelectionListener(treeSelectionListener);
    }
  }

  public boolean enableConditionally(final Action action,
                                     final EnableOrDisable eod)
  {
    if ((eod != null) && isSupported(action))
    {
      // Tree selection changes pass the tree to eod as the component.
      TreeSelectionListener treeSelectionListener = new TreeSelectionListener()
      {
        public void valueChanged(TreeSelectionEvent event)
        {
          eod.set(action, selector.getTree());
        }
      };
      treeSelectionListeners.put(action, treeSelectionListener);
      selector.getTree().addTreeSelectionListener(treeSelectionListener);
      // The table's selection model and the previews list share this one listener, and it always
      // passes the table.
      ListSelectionListener listSelectionListener = new ListSelectionListener()
      {
        public void valueChanged(ListSelectionEvent event)
        {
          eod.set(action, selector.getTable());
        }
      };
      listSelectionListeners.put(action, listSelectionListener);
      selector.getTable().getSelectionModel().
               addListSelectionListener(listSelectionListener);
      selector.getPreviews().addListSelectionListener(listSelectionListener);
      // On focus gain the focused view itself is passed, so the state follows whichever view is in
      // use.
      FocusAdapter focusAdapter = new FocusAdapter()
      {
        public void focusGained(FocusEvent event)
        {
          eod.set(action, event.getSource());
        }
      };
      focusAdapters.put(action, focusAdapter);
      selector.getTree().addFocusListener(focusAdapter);
      selector.getTable().addFocusListener(focusAdapter);
      selector.getPreviews().addFocusListener(focusAdapter);
      // Starts disabled; the first selection or focus event lets eod set the real state.
      action.setEnabled(false);
      return true;
    }
    else
    {
      // Without eod, or for an unsupported action, the action is simply enabled if supported and
      // disabled otherwise.
      action.setEnabled(isSupported(action));
      return false;
    }
  }
  
  public boolean folders()
  {
    return selector.getShowFolders();
  }

  public String[] get()
  {
    return selector.getSelection();
  }

  public JFrame getFrame()
  {
    return (JFrame)be.re.gui.util.Util.getFrame(selector.getParent());
  }

  public URL getHelp()
  {
    // Class.getResource resolves the path taken from the resources relative to this class's
    // package, unless it starts with a slash. It returns null if nothing is found there.
    return URLSelection.class.
               getResource(Util.getResource("help_navigation_page"));
  }

  public URL getPageUrl()
  {
    try
    {
      // Null when the selector has no URL or its text is not a URL.
      return ((getSelector().getUrl() != null) ?
               (new URL(getSelector().getUrl())) :
               null);
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }

  public URLSelector getSelector()
  {
    return selector;
  }
  
  private boolean isSupported(Action action)
  {
    // Matches the action's value under the key "name" against this fixed list of action names.
    return Array.inArray(new String[] { "add_urls",
                                        "copy",
                                        "cut",
                                        "delete",
                                        "down",
                                        "find",
                                        "folders",
                                        "go_home",
                                        "link",
                                        "make_root",
                                        "merge",
                                        "new_container",
                                        "new_non_container",
                                        "paste",
                                        "previews",
                                        "properties",
                                        "refresh",
                                        "search",
                                        "select_all",
                                        "top",
                                        "up" },
                         action.getValue("name"));
  }

  public boolean previews()
  {
    return selector.getShowPreviews();
  }

  public boolean properties()
  {
    return selector.getShowProperties();
  }

  public void refresh()
  {
    selector.refresh();
  }

  public void removeAccelerator(String name, KeyStroke stroke)
  {
    // Undoes setAccelerator on all three views. The name is removed from each action map even if
    // another stroke still maps to it.
    selector.getTree().getInputMap().remove(stroke);
    selector.getTree().getActionMap().remove(name);
    selector.getTable().getInputMap().remove(stroke);
    selector.getTable().getActionMap().remove(name);
    selector.getPreviews().getInputMap().remove(stroke);
    selector.getPreviews().getActionMap().remove(name);
  }

  public void select(URL url)
  {
    selector.select(url);
  }

  public void selectAll()
  {
    selector.selectAll();
  }

  public void setAccelerator(String name, Action action, KeyStroke stroke)
  {
    // Uses each view's default focused input map, so the stroke works in whichever of the three
    // views has focus.
    selector.getTree().getInputMap().put(stroke, name);
    selector.getTree().getActionMap().put(name, action);
    selector.getTable().getInputMap().put(stroke, name);
    selector.getTable().getActionMap().put(name, action);
    selector.getPreviews().getInputMap().put(stroke, name);
    selector.getPreviews().getActionMap().put(name, action);
  }
  
  public void setMouseAdapter(MouseAdapter adapter)
  {
    // Adds to earlier adapters on the three views rather than replacing them.
    selector.getTree().addMouseListener(adapter);
    selector.getTable().addMouseListener(adapter);
    selector.getPreviews().addMouseListener(adapter);
  }

  public void showFolders(boolean enable)
  {
    selector.setShowFolders(enable);
  }

  public void showPreviews(boolean enable)
  {
    selector.setShowPreviews(enable);
  }
  
  public void showProperties(boolean enable)
  {
    selector.setShowProperties(enable);
  }

  public boolean supportsFolders()
  {
    // Any parseable page URL, such as a file URL, allows folders and properties; previews below
    // also need http or https.
    return getPageUrl() != null;
  }
  
  public boolean supportsPreviews()
  {
    // A file or ftp page URL gives false here; only http and https pages support previews.
    return (
             (getPageUrl() != null) &&
             ("https".equals(getPageUrl().getProtocol()) ||
               "http".equals(getPageUrl().getProtocol()))
           );
  }

  public boolean supportsProperties()
  {
    return getPageUrl() != null;
  }

}
