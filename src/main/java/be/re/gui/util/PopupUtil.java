package be.re.gui.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;

public class PopupUtil
 {
  /**
   * Shows menu on the popup trigger over component. Over a list the item under
   * the mouse is selected first, unless it already is.
   */
  public static void registerPopupMenu(final JComponent component, final JPopupMenu menu)
   {
    component.addMouseListener
     (
      new MouseAdapter()
       {
        public void mousePressed(MouseEvent e)
         {
          show(e);
         }

        public void mouseReleased(MouseEvent e)
         {
          show(e);
         }

        private void show(MouseEvent e)
         {
          if (!e.isPopupTrigger())
           {
            return;
           }

          if (component instanceof JList)
           {
            JList       list = (JList) component;
            int         index = list.locationToIndex(e.getPoint());

            if (index != -1 && !list.isSelectedIndex(index))
             {
              list.setSelectedIndex(index);
             }
           }

          menu.show(component, e.getX(), e.getY());
         }
       }
     );
   }
 }
