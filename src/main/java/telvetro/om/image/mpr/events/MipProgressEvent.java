package telvetro.om.image.mpr.events;

import lorratec.util.event.Event;

/**
 * Progress of a MIP computation, fired by the slice filter doing it: the value lies between the
 * minimum and the maximum of the progress range.
 */
public class MipProgressEvent extends Event {
    private final int minimum;
    private final int maximum;
    private final int value;

    /**
     * Nothing here checks that minimum <= value <= maximum, so listeners should not rely on it.
     */
    public MipProgressEvent(Object source, int minimum, int maximum, int value) {
        super(source);
        this.minimum = minimum;
        this.maximum = maximum;
        this.value = value;
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    public int getValue() {
        return value;
    }
}
