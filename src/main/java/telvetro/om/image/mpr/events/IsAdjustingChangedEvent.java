/*
 * Carries only its source, signalling that an adjusting state changed.
 */
package telvetro.om.image.mpr.events;

import lorratec.util.event.Event;

public class IsAdjustingChangedEvent extends Event {

    public IsAdjustingChangedEvent(Object source) {
        super(source);
    }

}
