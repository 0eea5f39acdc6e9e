/*
 * Shared static helpers for the uivi package. They build menu items from Action descriptions, turn
 * a command-line template plus URLs into an argument array, and read localized strings from one
 * lazily loaded bundle. They also parse white-space separated URLs, drop container URLs and
 * shorten strings for display. The bundle field is the only shared state: getResource loads it on
 * first use, and addMenuItems depends on it for the actions menu label. createCommandArray uses
 * toPath to turn file URLs into local paths.
 */
package be.re.app.uivi;

import be.re.gui.util.ActionSpace;
import be.re.gui.util.PopupUtil;
import be.re.net.URLManager;

import java.awt.Component;
import java.awt.Container;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Helpers of the package.
 */
final class Util
{
  /**
   * Loaded by the first getResource call and reused afterwards.
   */
  private static ResourceBundle bundle = null;



  /**
   * Adds a menu item for each action. The view actions get check-box items. An action without a
   * local action is fired through fireAction with the action name as its action command. In a
   * menu bar the items go in one actions menu.
   */

  static void addMenuItems(Container menu, Action[] actions,
    ActionSpace fireAction)
  {
    // For a menu bar, a new actions menu is added to the bar and becomes the target, so every item
    // below goes inside it rather than onto the bar.
    if (menu instanceof JMenuBar)
    {
      JMenu     actionsMenu = new JMenu();

      // The same resource feeds both the mnemonic and, once unescaped, the shown text.
      be.re.gui.util.Util.setMnemonic(actionsMenu, getResource("actions_label"));
      actionsMenu.setText
      (
        be.re.gui.util.Util.unescapeMnemonic(getResource("actions_label"))
      );
      menu.add(actionsMenu);
      menu = actionsMenu;
    }

    for (int i = 0; i < actions.length; i++)
    {
      // An action named separator produces a separator instead of an item; a container that is
      // neither a JMenu nor a JPopupMenu gets nothing for it.
      if ("separator".equals(actions[i].name))
      {
        if (menu instanceof JMenu)
        {
          ((JMenu) menu).addSeparator();
        }
        else if (menu instanceof JPopupMenu)
        {
          ((JPopupMenu) menu).addSeparator();
        }

        continue;
      }

      // These three names are the view actions and get check-box items; every other action gets a
      // plain item.
      JMenuItem item =
        "folders".equals(actions[i].name) ||
          "previews".equals(actions[i].name) ||
          "properties".equals(actions[i].name) ?
          new JCheckBoxMenuItem() : new JMenuItem();

      // The action name is the action command, so whichever ActionSpace receives the item can tell
      // the actions apart. The action's own local action takes precedence over fireAction.
      item.setActionCommand(actions[i].name);
      (actions[i].localAction != null ? actions[i].localAction : fireAction).
        add(item);
      // The display name is preferred; without one, the internal name is shown.
      item.setText
      (
        be.re.gui.util.Util.unescapeMnemonic
        (
          actions[i].displayName != null ?
            actions[i].displayName : actions[i].name
        )
      );
      item.setAccelerator(actions[i].getKeyStroke());
      menu.add(item);
    }
  }



  /**
   * Splits the command line at white space, double quotes keeping words together. A word "#" is
   * replaced by the file paths of the URLs and a word "@" by the URLs themselves. Within a word
   * they are replaced by the first one.
   */

  static String[] createCommandArray(String commandLine, String[] urls)
    throws MalformedURLException
  {
    List        result = new ArrayList();
    List        words = new ArrayList();
    boolean     quoted = false;
    StringBuffer word = null;

    for (int i = 0; i < commandLine.length(); ++i)
    {
      char      c = commandLine.charAt(i);

      if (c == '"')
      {
        quoted = !quoted;
        // A word is started even at a quote, so an empty pair of quotes yields an empty argument
        // instead of nothing. The quote characters themselves are never kept.
        word = word == null ? new StringBuffer() : word;
      }
      else if (!quoted && Character.isWhitespace(c))
      {
        // Outside quotes, white space ends the current word; runs of white space add no empty
        // words because word is null after the first one.
        if (word != null)
        {
          words.add(word.toString());
          word = null;
        }
      }
      else
      {
        word = (word == null ? new StringBuffer() : word).append(c);
      }
    }

    // The last word has no trailing white space to end it.
    if (word != null)
    {
      words.add(word.toString());
    }

    for (int i = 0; i < words.size(); ++i)
    {
      String    w = (String) words.get(i);

      // A lone # or @ expands to one argument per URL and vanishes when there are no URLs.
      // Example: the words cp # /tmp with two file URLs give cp, the two local paths and /tmp.
      if (w.equals("#") || w.equals("@"))
      {
        for (int j = 0; j < urls.length; ++j)
        {
          result.add(w.equals("#") ? toPath(urls[j]) : urls[j]);
        }
      }
      else
      {
        // Inside a longer word, every # and @ is replaced by the first URL only, so --in=@ becomes
        // --in= followed by that URL; with no URLs the word is kept as is.
        result.add
        (
          urls.length > 0 ?
            w.replace("#", toPath(urls[0])).replace("@", urls[0]) : w
        );
      }
    }

    return (String[]) result.toArray(new String[0]);
  }



  /**
   * Joins the items with newlines and adds no trailing newline; an empty array gives an empty
   * string.
   */
  static String flatten(String[] items)
  {
    StringBuffer        buffer = new StringBuffer();

    for (int i = 0; i < items.length; ++i)
    {
      buffer.append(i > 0 ? "\n" : "").append(items[i]);
    }

    return buffer.toString();
  }



  /**
   * Throws MissingResourceException when the key is absent from the bundle.
   */
  static String getResource(String key)
  {
    if (bundle == null)
    {
      bundle = ResourceBundle.getBundle("be.re.app.uivi.res.Res");
    }

    return bundle.getString(key);
  }



  /**
   * Splits at white space; a single invalid token aborts the whole call with
   * MalformedURLException. Empty text gives an empty array.
   */
  static URL[] getUrlsFromString(String text) throws MalformedURLException
  {
    StringTokenizer     tokenizer = new StringTokenizer(text);
    URL[]               result = new URL[tokenizer.countTokens()];

    for (int i = 0; i < result.length; ++i)
    {
      result[i] = new URL(tokenizer.nextToken());
    }

    return result;
  }



  /**
   * Each component must be a JComponent, or the cast fails; all of them share the one popup menu.
   */
  static void installPopupMouseListener(Component[] components,
    JPopupMenu menu)
  {
    for (int i = 0; i < components.length; ++i)
    {
      PopupUtil.registerPopupMenu((JComponent) components[i], menu);
    }
  }



  /**
   * Keeps, in order, the URLs the manager reports as non-containers; a URL that can't be parsed or
   * inspected is dropped rather than failing the call.
   */
  static String[] nonContainersOnly(URLManager manager, String[] urls)
  {
    List        result = new ArrayList();

    for (int i = 0; i < urls.length; ++i)
    {
      try
      {
        if (!manager.isContainer(new URL(urls[i])))
        {
          result.add(urls[i]);
        }
      }

      catch (Exception e)
      {
        // Not a resource that can be inspected, so it is left out.
      }
    }

    return (String[]) result.toArray(new String[0]);
  }



  /**
   * Only file URLs become absolute local paths; any other string, URL or not, is returned
   * unchanged.
   */
  private static String toPath(String url) throws MalformedURLException
  {
    return
      be.re.net.Util.isUrl(url) && url.startsWith("file:") ?
        be.re.net.Util.urlToFile(new URL(url)).getAbsolutePath() : url;
  }



  /**
   * Uses a default width of 30 characters.
   */
  static String truncate(String s)
  {
    return truncate(s, 30);
  }



  /**
   * A longer string keeps maxLength - 3 characters plus three dots, so the result is exactly
   * maxLength long: a 40-character string with 30 gives 27 characters and "...". Null passes
   * through.
   */
  static String truncate(String s, int maxLength)
  {
    return
      s == null || s.length() <= maxLength ?
        s : (s.substring(0, maxLength - 3) + "...");
  }
}
