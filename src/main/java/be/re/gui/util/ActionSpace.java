/*
 * Makes several buttons, menu items and text fields behave as one action: added components take
 * its enabled state, text and icon, and firing any of them runs every listener given to
 * addActionListener. Each setter updates the components already added and is remembered for those
 * added later.
 */
package be.re.gui.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

/**
 * A group of components that act as one action: they share the text, the
 * icon, the enabled state and the action listeners.
 */
public class ActionSpace extends AbstractAction
 {
  private List        components = new ArrayList();
  private Icon        icon;
  private List        listeners = new ArrayList();
  private String      text;

  public ActionSpace()
   {
   }

  public ActionSpace(String name)
   {
    super(name);
    // Unlike the no-argument constructor, this one sets both the name and the action command.
    putValue(ACTION_COMMAND_KEY, name);
   }

  public void actionPerformed(ActionEvent e)
   {
    Object[]    copy;

    synchronized (listeners)
     {
      // Listeners are copied under the lock and called outside it, so a listener may add another
      // without disturbing this loop.
      copy = listeners.toArray();
     }

    for (int i = 0; i < copy.length; i++)
     {
      ((ActionListener) copy[i]).actionPerformed(e);
     }
   }

  public void add(JComponent c)
   {
    components.add(c);
    // A component added later still matches the current enabled state.
    c.setEnabled(isEnabled());

    if (c instanceof AbstractButton)
     {
      if (text != null)
       {
        ((AbstractButton) c).setText(text);
       }

      // Menu items get the text but never the icon.
      if (icon != null && !(c instanceof JMenuItem))
       {
        ((AbstractButton) c).setIcon(icon);
       }

      ((AbstractButton) c).addActionListener(this);
     }
    else if (c instanceof JTextField)
     {
      ((JTextField) c).addActionListener(this);
     }
   }

  public void addActionListener(ActionListener listener)
   {
    synchronized (listeners)
     {
      listeners.add(listener);
     }
   }

  public Component[] getComponents()
   {
    return (Component[]) components.toArray(new Component[components.size()]);
   }

  public void setEnabled(boolean enabled)
   {
    // The superclass call keeps isEnabled and its property change in step with the components.
    super.setEnabled(enabled);

    for (int i = 0; i < components.size(); i++)
     {
      ((Component) components.get(i)).setEnabled(enabled);
     }
   }

  public void setIcon(Icon icon)
   {
    this.icon = icon;

    for (int i = 0; i < components.size(); i++)
     {
      if (components.get(i) instanceof AbstractButton && !(components.get(i) instanceof JMenuItem))
       {
        ((AbstractButton) components.get(i)).setIcon(icon);
       }
     }
   }

  public void setText(String text)
   {
    this.text = text;

    for (int i = 0; i < components.size(); i++)
     {
      if (components.get(i) instanceof AbstractButton)
       {
        ((AbstractButton) components.get(i)).setText(text);
       }
     }
   }
 }
