/*
 * Carries one model change, made of a kind code and a line range, and routes itself to the
 * matching ModelListener callback when dispatched.
 */
package be.re.gui.text;

import be.re.util.DispatchableEvent;

import java.util.EventListener;

public class ModelEvent
extends DispatchableEvent
{
    public static final int APPENDED = 1;
    public static final int DELETED = 2;
    public static final int INSERTED = 3;
    public static final int REPLACED = 4;

    private int id;
    /**
     * For APPENDED events sent by ViewerModel, from and to are the first and last new line, both
     * inclusive.
     */
    private int from;
    private int to;

    public ModelEvent(Object source, int id, int from, int to)
    {
        super(source);
        this.id = id;
        this.from = from;
        this.to = to;
    }

    /**
     * An id outside the four constants calls no callback, and the listener must be a ModelListener
     * or the cast fails.
     */
    public void dispatch(EventListener listener)
    {
        switch (id)
        {
            case APPENDED:
                ((ModelListener)listener).appended(this);

                break;

            case DELETED:
                ((ModelListener)listener).deleted(this);

                break;

            case INSERTED:
                ((ModelListener)listener).inserted(this);

                break;

            case REPLACED:
                ((ModelListener)listener).replaced(this);

                break;
        }
    }

    public int getFrom()
    {
        return from;
    }

    public int getTo()
    {
        return to;
    }
}
