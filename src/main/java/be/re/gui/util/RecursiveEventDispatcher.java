/*
 * Keeps a multicaster filled with every component in a container tree whose class is assignable to
 * the given listener type. The dispatcher registers itself as a container listener on each
 * container it visits, so later additions and removals call connect and disconnect for the
 * affected subtree. dispatch hands an event to whatever components are currently collected.
 */
package be.re.gui.util;

import be.re.util.DispatchableEvent;
import be.re.util.EventMulticaster;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.EventListener;

public class RecursiveEventDispatcher
    implements ContainerListener
{
    private EventMulticaster  listenerList;
    private Class             listenerClass;
    
    public RecursiveEventDispatcher(Class listenerClass)
    {
        listenerList = new EventMulticaster();
        this.listenerClass = listenerClass;
    }
    
    public void componentAdded(ContainerEvent e)
    {
        connect(e.getChild());
    }
    
    public void componentRemoved(ContainerEvent e)
    {
        disconnect(e.getChild());
    }
    
    public void connect(Component component)
    {
        // The test uses the component's runtime class, so the cast below succeeds for any
        // component that passes.
        if (listenerClass.isAssignableFrom(component.getClass())) {
            listenerList.add((EventListener)component);
        }
        // The dispatcher registers on the container before recursing, so children added after this
        // point are connected through componentAdded.
        if (component instanceof Container) {
            ((Container)component).addContainerListener(this);
            Component[]    children = ((Container)component).getComponents();
            for(int ii = 0; ii < children.length; ii++) {
                connect(children[ii]);
            }
        }
    }
    
    public void disconnect(Component component)
    {
        // This mirrors connect: it drops the component and unregisters from every nested
        // container, so the removed subtree no longer reports changes.
        if (listenerClass.isAssignableFrom(component.getClass())) {
            listenerList.remove((EventListener)component);
        }
        if (component instanceof Container) {
            ((Container)component).removeContainerListener(this);
            Component[]    children = ((Container)component).getComponents();
            for(int ii = 0; ii < children.length; ii++) {
                disconnect(children[ii]);
            }
        }
    }
    
    public void dispatch(DispatchableEvent de)
    {
        listenerList.dispatch(de);
    }
}
