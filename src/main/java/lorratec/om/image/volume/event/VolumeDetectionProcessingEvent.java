package lorratec.om.image.volume.event;

import lorratec.om.image.volume.VolumeDetection;
import lorratec.util.event.Event;

/**
 * The Class VolumeDetectionProcessingEvent.
 */
public class VolumeDetectionProcessingEvent extends Event {

    /**
     * Instantiates a new volume detection processing event.
     *
     * @param source the measurement
     */
    public VolumeDetectionProcessingEvent(VolumeDetection source) {
        // Declares no serialVersionUID, so one is derived from the class structure.
        super(source);
    }
}
