/*
 * Shows a Uivi panel as the entire content of an 800 by 600 window centered on the screen, and
 * hands close checks, page saving, the about view and settings on to that panel. Pages are also
 * saved when the window starts closing.
 */
package be.re.app.uivi;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class Frame extends be.re.gui.util.Frame {
   private Uivi uivi;

   Frame(String[] extraPages)
         throws Exception {
      // Each origin coordinate is half the screen size minus half the window size; on a 1920 by
      // 1080 screen the window starts at 560, 240.
      super(
            "UIVI",
            true,
            new Rectangle(((int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2)) - 400, ((int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2)) - 300, 800, 600));
      uivi = new Uivi(this, extraPages);
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(uivi, BorderLayout.CENTER);
      addWindowListener(
            new WindowAdapter() {
               public void windowClosing(WindowEvent event) {
                  uivi.savePages();
               }

            });
   }

   boolean canClose() {
      return(uivi.canClose());
   }

   void savePages() {
      uivi.savePages();
   }

   void showAbout() {
      uivi.showAbout();
   }

   void showSettings() {
      uivi.showSettings();
   }

}
