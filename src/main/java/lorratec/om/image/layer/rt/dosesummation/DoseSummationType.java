package lorratec.om.image.layer.rt.dosesummation;

/**
 * @brief Values defined by the DICOM standard
 */
public enum DoseSummationType {
    /**
     * Names must match the DICOM string exactly, since the factory maps them with valueOf.
     */
    PLAN,
    BEAM,
    FRACTION
}
