/*
 * Gives bean tools a 32x32 color icon loaded from CellRenderer.gif; other icon kinds get null.
 */
package be.re.gui.util;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.SimpleBeanInfo;

public class CellRendererBeanInfo
extends SimpleBeanInfo
{
    public Image getIcon(int iconKind)
    {
        if (iconKind == BeanInfo.ICON_COLOR_32x32)
        {
            return loadImage("CellRenderer.gif");
        }

        return null;
    }
}
