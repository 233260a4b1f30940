/*
 * Event subclass that carries only its source object and no other data.
 */
package lorratec.entity.tmr.gui.listeners.events;

import lorratec.util.event.Event;

public class NewThumbIconEvent extends Event
{
    public NewThumbIconEvent(Object source)
    {
        super(source);
    }
}
