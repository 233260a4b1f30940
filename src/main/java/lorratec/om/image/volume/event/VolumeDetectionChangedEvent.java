package lorratec.om.image.volume.event;

import lorratec.om.image.volume.VolumeDetection;
import lorratec.util.event.Event;

/**
 * The Class VolumeDetectionChangedEvent.
 */
public class VolumeDetectionChangedEvent extends Event {

    /**
     * Keep unchanged so serialised instances stay compatible.
     */
    private static final long serialVersionUID = -4434921921221012451L;

    /**
     * Instantiates a new volume detection changed event.
     *
     * @param source
     *            the volume detection
     */
    public VolumeDetectionChangedEvent(VolumeDetection source) {
        super(source);
    }

    /**
     * Gets the volume detection.
     *
     * @return the volume detection
     */
    public VolumeDetection getVolumeDetection() {
        // The cast holds because the constructor takes only a VolumeDetection as source.
        return (VolumeDetection) getSource();
    }
}
