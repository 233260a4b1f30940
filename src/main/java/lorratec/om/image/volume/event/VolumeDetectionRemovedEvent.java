package lorratec.om.image.volume.event;

import lorratec.om.image.volume.VolumeDetection;
import lorratec.util.event.Event;

/**
 * The Class VolumeDetectionRemovedEvent.
 */
public class VolumeDetectionRemovedEvent extends Event {

    /**
     * Keep unchanged so serialised instances stay compatible.
     */
    private static final long serialVersionUID = -6514737188833002699L;

    /**
     * Instantiates a new volume detection removed event.
     *
     * @param source the volume detection
     */
    public VolumeDetectionRemovedEvent(VolumeDetection source) {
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
