package be.re.gui.util;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * A bean that can sit in a container tree without taking space or focus.
 */
public class InvisibleComponent extends JComponent
 {
  public InvisibleComponent()
   {
    Dimension   none = new Dimension(0, 0);

    setFocusable(false);
    setOpaque(false);
    setMinimumSize(none);
    setPreferredSize(none);
    setMaximumSize(none);
   }
 }
