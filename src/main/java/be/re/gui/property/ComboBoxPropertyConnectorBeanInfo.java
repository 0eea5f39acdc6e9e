/*
 * Supplies builder tools with the 32x32 colour icon of the ComboBoxPropertyConnector bean; other
 * icon kinds get null.
 */
package be.re.gui.property;

import java.awt.Image;
import java.beans.SimpleBeanInfo;

public class ComboBoxPropertyConnectorBeanInfo extends SimpleBeanInfo
{
  public Image getIcon(int iconKind)
  {
    if (iconKind == ICON_COLOR_32x32)
      return loadImage("ComboBoxPropertyConnector.gif");
    return null;
  }
}
