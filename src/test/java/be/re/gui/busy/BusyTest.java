/*
 * Checks that busy and done events from components anywhere in a container tree reach an LED and a
 * wait cursor through one shared Dispatcher, and that an Antenna passes a chosen sender's events
 * on to its own listeners. Worker panels sit in a two-level tree and fire events through their
 * multicasters. After each step the test reads the LED foreground and the first worker's cursor.
 * It expects the indicators to change only on the first busy and the last done of overlapping
 * jobs, and to ignore a component once it has left the tree.
 */
package be.re.gui.busy;

import be.re.util.EventMulticaster;
import java.awt.Color;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;
import org.junit.Assert;
import org.junit.Test;

public class BusyTest
 {
  /**
   * Busy source for the tree: fire wraps the id in a BusyEvent with the panel itself as source and
   * dispatches it to every listener added through addBusyListener.
   */
  public static class Worker extends JPanel implements BusyEnabled
   {
    private EventMulticaster   listeners = new EventMulticaster();

    public void addBusyListener(BusyListener listener)
     {
      listeners.add(listener);
     }

    public void removeBusyListener(BusyListener listener)
     {
      listeners.remove(listener);
     }

    void fire(int id)
     {
      listeners.dispatch(new BusyEvent(this, id));
     }
   }


  @Test
  public void firstBusyAndLastDoneOfTheTreeReachLedAndCursor()
   {
    JPanel             root = new JPanel();
    JPanel             inner = new JPanel();
    Worker             first = new Worker();
    Worker             second = new Worker();
    Dispatcher         dispatcher = new Dispatcher();
    LED                led = new LED();
    WaitCursor         cursor = new WaitCursor();
    Antenna            antenna = new Antenna();
    List<BusyEvent>    relayed = new ArrayList<BusyEvent>();

    root.add(inner);
    inner.add(first);
    dispatcher.setContainer(root);
    // second is added after setContainer, so the test also expects components that join the tree
    // later to be watched.
    inner.add(second);
    led.setDispatcher(dispatcher);
    cursor.setDispatcher(dispatcher);
    // With second as its sender, the antenna hands second's busy and done events to the listener
    // below, which is why two relayed events are counted.
    antenna.setBusySender(second);
    antenna.addBusyListener(new BusyListener()
     {
      public void busy(BusyEvent e)
       {
        relayed.add(e);
       }

      public void done(BusyEvent e)
       {
        relayed.add(e);
       }
     });
    first.fire(BusyEvent.BUSY);
    Assert.assertEquals(Color.RED, led.getForeground());
    Assert.assertEquals(Cursor.WAIT_CURSOR, first.getCursor().getType());
    second.fire(BusyEvent.BUSY);
    second.fire(BusyEvent.DONE);
    // The LED stays red after second's done because first has not finished yet.
    Assert.assertEquals(Color.RED, led.getForeground());
    Assert.assertEquals(2, relayed.size());
    first.fire(BusyEvent.DONE);
    Assert.assertEquals(new Color(126, 0, 0), led.getForeground());
    Assert.assertEquals(Cursor.DEFAULT_CURSOR, first.getCursor().getType());
    // Overlapping jobs that end in the other order: the first one's cursor comes back too.
    first.fire(BusyEvent.BUSY);
    second.fire(BusyEvent.BUSY);
    first.fire(BusyEvent.DONE);
    second.fire(BusyEvent.DONE);
    Assert.assertEquals(Cursor.DEFAULT_CURSOR, first.getCursor().getType());
    // Once inner is detached, first is outside the tree, so its next busy event is expected to
    // leave the LED at the idle color.
    root.remove(inner);
    first.fire(BusyEvent.BUSY);
    Assert.assertEquals(new Color(126, 0, 0), led.getForeground());
   }
 }
