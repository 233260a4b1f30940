package lorratec.measure.tmr.events;

import lorratec.om.image.layer.ComplexObject;
import lorratec.util.event.Event;

/**
 * <b>Class description</b>: Event raised by the processor in charge of handling measures with the TrackerManager.
 * <br><br>
 */
public class RemoveMeasureEvent extends Event<ComplexObject> {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = -6513206053035634343L;
    private ComplexObject object;

    /**
     * Default constructor.
     *
     * @param source The source object.
     */
    public RemoveMeasureEvent (final ComplexObject source) {
        super(source);
        // Holds the same object as the event source, so getObject returns the source itself.
        this.object = source;
    }

    /**
     * @return The ComplexObject.
     */
    public ComplexObject getObject () {
        return object;
    }


}
