/*
 * Shared GUI constants; DOUBLE_CLICK is read once, when the interface is initialized.
 */
package be.re.gui.util;

import java.awt.Color;

public interface Constants
{
    public static final Color BACKGROUND = new Color(231, 226, 226);
    public static final int DOUBLE_CLICK = Util.getDoubleClickInterval();
    public static final int EDIT_DELAY = 500;
}
