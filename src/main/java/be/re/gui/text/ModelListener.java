/*
 * Receives one callback per kind of model change, each given the event holding the affected lines.
 */
package be.re.gui.text;

import java.util.EventListener;

public interface ModelListener
extends EventListener
{
    public void appended(ModelEvent event);
    public void deleted(ModelEvent event);
    public void inserted(ModelEvent event);
    public void replaced(ModelEvent event);
}
