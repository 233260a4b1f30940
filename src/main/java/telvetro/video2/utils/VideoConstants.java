package telvetro.video2.utils;

/**
 * Various reusable constants
 */
public class VideoConstants {

    /**
     * DICOM Modality value. To Other.
     */
    public static final String MODALITY_OTHER = "OT";
}
