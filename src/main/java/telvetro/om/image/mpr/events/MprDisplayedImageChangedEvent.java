/*
 * Carries only its source, signalling that the displayed MPR image changed.
 */
package telvetro.om.image.mpr.events;

import lorratec.util.event.Event;

public class MprDisplayedImageChangedEvent extends Event {
    
    public MprDisplayedImageChangedEvent(Object source) {
        super(source);
    }
}
