package lorratec.om.image.volume.event;

import lorratec.om.image.volume.VolumeDetectionManager;
import lorratec.util.event.Event;

/**
 * The Class VolumeDetectionManagerChangedEvent.
 */
public class VolumeDetectionManagerChangedEvent extends Event {

    /**
     * Same value as VolumeDetectionRemovedEvent; serial versions are per class, so this does not
     * clash.
     */
    private static final long serialVersionUID = -6514737188833002699L;

    /**
     * Instantiates a new volume detection manager changed event.
     *
     * @param volumeDetectionManager
     *            the volume detection mgr
     */
    public VolumeDetectionManagerChangedEvent(VolumeDetectionManager volumeDetectionManager) {
        // Exposes no typed getter; listeners must cast getSource() themselves.
        super(volumeDetectionManager);
    }
}
