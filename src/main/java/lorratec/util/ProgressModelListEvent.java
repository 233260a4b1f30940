package lorratec.util;

import lorratec.util.event.Event;

/**
 * Happens if a ProgressModel is added to the ProgressModelList.
 *
 */
public class ProgressModelListEvent
        extends Event {

    /**
     * Fired on additions and on removals alike.
     */
    public ProgressModelListEvent(Object eventSource) {
        super(eventSource);
    }
}
