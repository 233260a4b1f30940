package lorratec.om.image.volume.event;

import lorratec.om.image.volume.VolumeDetection;
import lorratec.util.event.Event;

/**
 * The Class VolumeDetectionSavedEvent.
 */
public class VolumeDetectionSavedEvent extends Event {

    /**
     * Keep unchanged so serialised instances stay compatible.
     */
    private static final long serialVersionUID = 1835347887936711968L;

    /**
     * Instantiates a new volume detection saved event.
     *
     * @param source the volume measurement
     */
    public VolumeDetectionSavedEvent(VolumeDetection source) {
        super(source);
    }

    /**
     * Gets the volume detection.
     *
     * @return the volume detection
     */
    public VolumeDetection getVolumeDetection() {
        // The cast holds because the constructor accepts only a VolumeDetection.
        return (VolumeDetection) getSource();
    }
}
