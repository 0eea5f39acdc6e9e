/*
 * Supplies builder tools with the 32x32 colour icon of the TextComponentPropertyConnector bean;
 * other icon kinds get null.
 */
package be.re.gui.property;

import java.awt.Image;
import java.beans.SimpleBeanInfo;

public class TextComponentPropertyConnectorBeanInfo extends SimpleBeanInfo
{
  public Image getIcon(int iconKind)
  {
    if (iconKind == ICON_COLOR_32x32)
      return loadImage("TextComponentPropertyConnector.gif");
    return null;
  }
}
