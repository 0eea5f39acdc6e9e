package be.re.app.uivi;

import be.re.gui.util.ActionSpace;

import javax.swing.KeyStroke;

/**
 * Named action with a display name, a command line and a keyboard shortcut. Its identity is the
 * name alone.
 */
class Action
{
  /**
   * Creates a new <code>Action</code> instance with the given name and
   * command line.
   *
   * @param       name            The name of the action.
   * @param       commandLine     The command line of the action.
   */

  Action(String name, String displayName, String commandLine,
    Shortcut shortcut)
  {
    this.name = name;
    this.displayName = displayName;
    this.commandLine = commandLine;
    this.shortcut = shortcut;
  }

  /**
   * Compares an object to this instance.
   *
   * @param       obj             The object to compare to.
   */

  public boolean equals(Object obj)
  {
    // equals and hashCode use only the name, so two actions that differ only in command line or
    // shortcut are the same key.
    return(obj instanceof Action && ((Action)obj).name.equals(this.name));
  }

  KeyStroke getKeyStroke()
  {
    // A key code of -1 means no shortcut. The shortcut object itself must not be null.
    return
      (
        shortcut.keyCode == -1 ?
        null :
        KeyStroke.getKeyStroke(shortcut.keyCode, shortcut.modifiers)
      );
  }

  /**
   * Gets a hash code from this instance.
   */

  public int hashCode()
  {
    return(this.name.hashCode());
  }

  String commandLine;
  String name;
  String displayName;
  ActionSpace localAction;
  Shortcut shortcut;
}
