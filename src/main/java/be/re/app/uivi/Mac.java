/*
 * Does nothing unless running on macOS. There, it pushes an event queue that turns Meta+Up and
 * Meta+Down into Home and End, enables the About and Preferences application menus, and routes
 * About, Preferences and Quit to the given frame. Quit goes ahead only when the frame allows
 * closing. In that case pages are saved, every opened frame is disposed and the event is marked
 * handled. Otherwise the event is marked unhandled and an error message is shown.
 */
package be.re.app.uivi;

import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

class Mac {

   static void init(final Frame frame) {
      if (!be.re.util.Util.isMac())
         return;

      // Meta+Up and Meta+Down are mapped to Home and End.
      Toolkit.getDefaultToolkit().getSystemEventQueue().push(
            new EventQueue() {
               protected void dispatchEvent(AWTEvent event) {
                  // The modifiers must equal Meta exactly, so Meta+Shift+Up passes through
                  // unchanged.
                  if ((event instanceof KeyEvent) && ((KeyEvent)event).getModifiers()
                        == KeyEvent.META_MASK) {
                     if ((((KeyEvent)event).getKeyCode()) == KeyEvent.VK_UP) {
                        ((KeyEvent)event).setModifiers(0);
                        ((KeyEvent)event).setKeyCode(KeyEvent.VK_HOME);
                     }
                     else
                        if (((KeyEvent)event).getKeyCode() == KeyEvent.VK_DOWN) {
                           ((KeyEvent)event).setModifiers(0);
                           ((KeyEvent)event).setKeyCode(KeyEvent.VK_END);
                        }
                  }

                  // The event is changed in place before normal dispatch, so components receive a
                  // plain Home or End with no modifiers.
                  super.dispatchEvent(event);
               }

            });

      com.apple.eawt.Application.getApplication().setEnabledAboutMenu(true);
      com.apple.eawt.Application.getApplication().setEnabledPreferencesMenu(true);

      com.apple.eawt.Application.getApplication().addApplicationListener(
            new ApplicationAdapter() {
               public void handleAbout(ApplicationEvent event) {
                  frame.showAbout();
                  event.setHandled(true);
               }

               public void handlePreferences(ApplicationEvent event) {
                  frame.showSettings();
                  event.setHandled(true);
               }

               public void handleQuit(ApplicationEvent event) {
                  if (frame.canClose()) {
                     frame.savePages();
                     // Disposes every frame listed by getOpenedFrames, not only this one.
                     for (be.re.gui.util.Frame opened :
                           be.re.gui.util.Frame.getOpenedFrames())
                        opened.dispose();
                     event.setHandled(true);
                  }
                  else {
                     // Marking the event unhandled tells the platform not to quit.
                     event.setHandled(false);
                     // The message is shown on its own thread so handleQuit returns without
                     // blocking on it.
                     new Thread(
                           new Runnable() {
                              public void run() {
                                 be.re.gui.util.Util.showMessage(Util.getResource("err_close"));
                              }
                           }).start();
                  }
               }

            });
   }

}
