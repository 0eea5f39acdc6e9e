/*
 * Implements every ModelListener callback as a no-op, so a subclass overrides only the events it
 * needs.
 */
package be.re.gui.text;

public class ModelAdapter
implements ModelListener
{
    public void appended(ModelEvent event)
    {
    }

    public void deleted(ModelEvent event)
    {
    }

    public void inserted(ModelEvent event)
    {
    }

    public void replaced(ModelEvent event)
    {
    }
}
