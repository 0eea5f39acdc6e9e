package be.re.gui.busy;

import java.awt.Image;
import java.beans.SimpleBeanInfo;

/**
 * This is the bean info for {@link LED}.
 *
 */

public
class LEDBeanInfo
extends SimpleBeanInfo {

  /**
   * Implementation of the inherited method.
   */

  public
  Image getIcon(int iconKind) {
    // Only the 32x32 colour icon kind gets an image. Every other kind returns null.
    if (iconKind == java.beans.BeanInfo.ICON_COLOR_32x32 ) {
      return loadImage("LED.gif");
    }
    return null;
  }
}
