/*
 * Frame adds a close protocol and a shared registry to JFrame. Each constructor registers the new
 * frame in a static list, and dispose removes it again, so getOpenedFrames lists the frames that
 * are not yet disposed. The window's close button is routed to close(), which lets every
 * BlockCloseListener veto before dispose runs. An exit frame calls System.exit after its own
 * disposal, however dispose was reached. The default icon is loaded once per class and applied to
 * every frame when it exists.
 */
package be.re.gui.util;

import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * A frame with the application icon that keeps a list of the opened frames.
 * Closing it asks the block close listeners first. An exit frame ends the
 * application when it is disposed.
 */
public class Frame extends JFrame
 {
  /**
   * Loaded once when the class initialises. It is null when the resource is absent, and frames
   * then keep the platform's own icon.
   */
  private static ImageIcon  defaultIcon = loadDefaultIcon();
  /**
   * Shared by all frames and threads. Every access synchronizes on the list itself, and
   * getOpenedFrames hands out an array copy rather than the list.
   */
  private static List       opened = new ArrayList();
  private List              blockCloseListeners = new ArrayList();
  private boolean           exit;

  public Frame()
   {
    this(null, false);
   }

  public Frame(String title, boolean exit)
   {
    super(title);
    this.exit = exit;

    if (defaultIcon != null)
     {
      setIconImage(defaultIcon.getImage());
     }

    // The window system must not close the frame by itself. Only windowClosing, through close(),
    // decides whether dispose happens.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener
     (
      new WindowAdapter()
       {
        public void windowClosing(WindowEvent e)
         {
          close();
         }
       }
     );

    synchronized (opened)
     {
      opened.add(this);
     }
   }

  public Frame(String title, boolean exit, Rectangle bounds)
   {
    this(title, exit);
    setBounds(bounds);
   }

  /**
   * @param name the name of the kind of window, given to setName.
   */
  public Frame(String title, String name, boolean exit)
   {
    this(title, exit);
    setName(name);
   }

  public void addBlockCloseListener(BlockCloseListener listener)
   {
    blockCloseListeners.add(listener);
   }

  private void close()
   {
    BlockCloseEvent event = new BlockCloseEvent(this);
    // Dispatch runs over an array snapshot, so listeners added while dispatching are only asked on
    // the next close.
    Object[]        listeners = blockCloseListeners.toArray();

    // Every listener is called even after one has blocked. The flag is read only once the loop
    // ends.
    for (int i = 0; i < listeners.length; i++)
     {
      ((BlockCloseListener) listeners[i]).closing(event);
     }

    if (!event.blocked)
     {
      dispose();
     }
   }

  /**
   * Overridden so that a direct dispose call also unregisters the frame and, for an exit frame,
   * ends the program with status 0 after the window is released.
   */
  public void dispose()
   {
    synchronized (opened)
     {
      opened.remove(this);
     }

    super.dispose();

    if (exit)
     {
      System.exit(0);
     }
   }

  public static ImageIcon getDefaultIcon()
   {
    return defaultIcon;
   }

  public static Frame[] getOpenedFrames()
   {
    synchronized (opened)
     {
      return (Frame[]) opened.toArray(new Frame[opened.size()]);
     }
   }

  /**
   * A frame shown without a size gets its preferred size.
   */
  public void setVisible(boolean visible)
   {
    // Width and height of 0 mean no size was ever set, as with the constructors that take no
    // bounds. Pack then sizes the frame to its preferred size, while a frame built with bounds
    // keeps them.
    if (visible && getWidth() == 0 && getHeight() == 0)
     {
      pack();
     }

    super.setVisible(visible);
   }

  private static ImageIcon loadDefaultIcon()
   {
    URL         url = Frame.class.getResource("res/rezw.png");

    return url != null ? new ImageIcon(url) : null;
   }

  public static class BlockCloseEvent extends EventObject
   {
    /**
     * Starts false and is set only by block(). The enclosing Frame reads it directly after all
     * listeners have run.
     */
    private boolean     blocked;

    public BlockCloseEvent(Frame source)
     {
      super(source);
     }

    public void block()
     {
      blocked = true;
     }
   }

  public interface BlockCloseListener
   {
    public void closing(BlockCloseEvent event);
   }
 }
