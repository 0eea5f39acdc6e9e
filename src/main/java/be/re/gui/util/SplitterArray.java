/*
 * Lays components out as nested split panes. The first component sits directly in the panel. Each
 * later one wraps the panel's current single child and the new component in a fresh JSplitPane, so
 * the panel always holds exactly one child. The components array records insertion order for
 * lookups, and orientation sets the split direction of each new splitter.
 */
package be.re.gui.util;

import be.re.util.Array;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class SplitterArray extends JPanel
{
    private Component[]    components;
    private int            orientation;
    
    public SplitterArray()
    {
        components = new Component[0];
        orientation = JSplitPane.HORIZONTAL_SPLIT;
    }
    
    public SplitterArray(int orientation)
    {
        components = new Component[0];
        this.orientation = orientation;
    }
    
    public SplitterArray(Component[] components, int orientation)
    {
        this(orientation);
        for(int ii = 0; ii < components.length; ii++) {
            add(components[ii]);
        }
    }
    
    public Component add(Component component)
    {
        if (components.length == 0) {
            super.add(component);
            // With one component there is no splitter; the component is the panel's only child.
            components = Array.append(components, component);
        }
        else {
            // The current content becomes the first side and the new component the second, so the
            // oldest content ends up innermost. It leaves the panel before the splitter takes it,
            // so that the move does not go through remove below.
            Component    content = getComponent(0);
            super.remove(0);
            JSplitPane   splitter = new JSplitPane(
                getOrientation(),
                content,
                component);
            super.add(splitter);
            components = Array.append(components, component);
            // The new component gets an equal share of the current length. For example, at a width
            // of 600, adding the third component places the divider at 600 - 600/3 = 400. Before
            // layout the width is 0, and the divider then goes to 0.
            splitter.setDividerLocation(getLength() - getLength() / components.length);
        }
        return component;
    }
    
    private int findComponent(Component component)
    {
        int                                      ii;
        
        // The match uses equals and not identity; the loop stops at the first match.
        for(ii = 0; ii < components.length && !components[ii].equals(component); ii++) {
            ;
        }
        return ii == components.length ? -1 : ii;
    }
    
    /**
     * Return the orientation of the splitters.
     *
     * @return   Either JSplitPane.HORIZONTAL_SPLIT or JSplitPane.VERTICAL_SPLIT.
     */
    public int getOrientation()
    {
        return orientation;
    }
    
    public void remove(Component component)
    {
        int    index = findComponent(component);
        
        if (index == -1) return;
        if (components.length == 1) {
            super.remove(0);
            components = new Component[0];
        }
        else {
            Component   visibleChild = ((JSplitPane)component.getParent()).getLeftComponent().equals(component)
                            ? ((JSplitPane)component.getParent()).getRightComponent()
                            : ((JSplitPane)component.getParent()).getLeftComponent();
        }
    }
    
    private void reset()
    {
    }
    
    public void setOrientation(int orientation)
    {
        // Returning early means no property change is fired when the value stays the same.
        if (this.orientation == orientation) return;
        int   oldValue = this.orientation;
        this.orientation = orientation;
        reset();
        firePropertyChange("orientation", oldValue, orientation);
    }
    
    private int getLength()
    {
        // This is the length along which the splitters divide the space: the width for horizontal
        // splits and the height otherwise.
        return getOrientation() == JSplitPane.HORIZONTAL_SPLIT
                        ? getWidth()
                        : getHeight();
    }
    
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
    }
}
