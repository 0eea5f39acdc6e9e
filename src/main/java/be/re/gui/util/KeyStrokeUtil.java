/*
 * Renders a key stroke as readable text: modifier names, a plus sign and the key name, or only the
 * key name when there are no modifiers.
 */
package be.re.gui.util;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class KeyStrokeUtil
{
    public static String getMnemonic(KeyStroke keyStroke)
    {
        return keyStroke.getModifiers() > 0 ? KeyEvent.getKeyModifiersText(keyStroke.getModifiers()) + "+" + KeyEvent.getKeyText(keyStroke.getKeyCode()) : KeyEvent.getKeyText(keyStroke.getKeyCode());
    }
}
