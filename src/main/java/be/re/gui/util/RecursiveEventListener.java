package be.re.gui.util;

import be.re.util.Equal;
import be.re.util.Introspection;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.EventSetDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
* Utility class that listens to any or only components that are accepted
* by an equality test against reference data. The method `getConnected`
* renders a list of all the components currently connected to the
* listener.
*/
public class RecursiveEventListener
    implements ContainerListener
{
    /**
     * Components that were connected, in connection order. One connected twice appears twice.
     */
    private List   connected;
    private Object listener;
    private Object refData;
    private Equal  equal;
    private String eventName;
    
    /**
     * Convenience constructor for listeners that connect to all compo-
     * nents.
     *
     * @param listener   The event listener.
     * @param eventName  The name of the event type the listener handles.
     */
    public RecursiveEventListener(Object listener, String eventName)
    {
        connected = new ArrayList();
        this.listener = listener;
        this.eventName = eventName;
    }
    
    /**
     * Constructor.
     *
     * @param listener   The event listener.
     * @param eventName  The name of the event type the listener handles.
     * @param equal      Test that decides which components are connected.
     * @param refData    Reference object for the equality test.
     */
    public RecursiveEventListener(Object listener, String eventName, Equal equal, Object refData)
    {
        connected = new ArrayList();
        this.listener = listener;
        this.eventName = eventName;
        this.equal = equal;
        this.refData = refData;
    }
    
    /**
     * Connect an added component.
     *
     * @param ce  The event.
     */
    public void componentAdded(ContainerEvent ce)
    {
        connect(ce.getChild());
    }
    
    /**
     * Disconnect a removed component.
     *
     * @param ce  The event.
     */
    public void componentRemoved(ContainerEvent ce)
    {
        disconnect(ce.getChild());
    }
    
    /**
     * Connect a certain component to the listener and all its
     * sub-components.
     *
     * @param component  The event producer.
     */
    public synchronized void connect(Component component)
    {
        // Components that fail the test still have their children visited below.
        if (isOk(component)) {
            try {
                // A component without an event set of this name is skipped, but its children are
                // still walked.
                EventSetDescriptor   event = Introspection.getEvent(component, eventName);
                if (event != null) {
                    // Removing first keeps the listener registered only once when a component is
                    // connected again.
                    event.getRemoveListenerMethod().invoke(component, new Object[] {listener});
                    event.getAddListenerMethod().invoke(component, new Object[] {listener});
                    connected.add(component);
                }
            }
            catch(Throwable e) {
                // Failures are printed and the traversal continues with the children.
                be.re.util.Util.printStackTrace(e);
            }
        }
        // The container listener is added whether or not the component passed the test, so later
        // children are tested as well.
        if (component instanceof Container) {
            ((Container)component).addContainerListener(this);
            Component[]   children = ((Container)component).getComponents();
            for(int ii = 0; ii < children.length; ii++) {
                connect(children[ii]);
            }
        }
    }
    
    /**
     * Disconnect a certain component and all its sub-components from
     * the listener.
     *
     * @param component  The event producer.
     */
    public synchronized void disconnect(Component component)
    {
        if (isOk(component)) {
            try {
                EventSetDescriptor   event = Introspection.getEvent(component, eventName);
                if (event != null) {
                    event.getRemoveListenerMethod().invoke(component, new Object[] {listener});
                    // remove drops one entry per call, so this clears every copy left by repeated
                    // connects.
                    while (connected.remove(component)) {
                        ;
                    }
                }
            }
            catch(Throwable e) {
                be.re.util.Util.printStackTrace(e);
            }
        }
        if (component instanceof Container) {
            ((Container)component).removeContainerListener(this);
            Component[]   children = ((Container)component).getComponents();
            for(int ii = 0; ii < children.length; ii++) {
                disconnect(children[ii]);
            }
        }
    }
    
    /**
     * Get all components that are connected to the listener.
     *
     * @return    List of the components, guaranteed not to be `null`.
     */
    public synchronized Component[] getConnected()
    {
        // A snapshot; later connects and disconnects do not change the returned array.
        return (Component[])connected.toArray(new Component[connected.size()]);
    }
    
    private boolean isOk(Object object)
    {
        // Without a test, as with the convenience constructor, every component is accepted.
        return equal == null
            || equal.equal(object, refData);
    }
}
