/*
 * Supplies builder tools with the 32x32 colour icon of the Antenna bean; other icon kinds get
 * null.
 */
package be.re.gui.reporter;

import java.awt.Image;
import java.beans.SimpleBeanInfo;

public class AntennaBeanInfo extends SimpleBeanInfo
{
  public Image getIcon(int iconKind)
  {
    if (iconKind == ICON_COLOR_32x32)
      return loadImage("Antenna.gif");
    return null;
  }
}
