package lorratec.dicom.qr;

/**
 *
 * QR Level. this enum must be use to define a level
 * 
 *
 */
public enum QueryRetrieveLevel {

    /**
     * getLevel text is passed verbatim as the Query/Retrieve Level value.
     */
    PATIENT("PATIENT"),
    STUDY("STUDY"),
    SERIES("SERIES"),
    IMAGE("IMAGE");

    private final String level;

    private QueryRetrieveLevel(String level) {
	this.level = level;
    }

    public String getLevel() {
	return this.level;
    }
}
