package lorratec.om.image.volume.event;

import lorratec.om.image.volume.VolumeDetection;
import lorratec.util.event.Event;

/**
 * The Class VolumeDetectionAddedEvent.
 */
public class VolumeDetectionAddedEvent extends Event {

    /**
     * Shares its serial version with VolumeDetectionSavedEvent; each class is serialised
     * separately, so this does not clash.
     */
    private static final long serialVersionUID = 1835347887936711968L;

    /**
     * Instantiates a new volume detection added event.
     *
     * @param source the volume measurement
     */
    public VolumeDetectionAddedEvent(VolumeDetection source) {
        super(source);
    }

    /**
     * Gets the volume detection.
     *
     * @return the volume detection
     */
    public VolumeDetection getVolumeDetection() {
        // The cast holds because the only constructor accepts a VolumeDetection as the source.
        return (VolumeDetection) getSource();
    }
}
