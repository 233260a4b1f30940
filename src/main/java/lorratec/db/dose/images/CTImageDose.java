/*
 * Holds the CT-only dose values (SOP instance UID, exposure modulation type, scan length and
 * CTDIVol) on top of the common ImageDose fields, and fixes the modality group to "CT". There are
 * three ways to fill it: empty before a stream read, from a DICOM dose header, or from a key/value
 * map. Its extra values form a tagged sub-block that ImageDose writes and reads inside its own
 * block, always in the order UID, modulation type, scan length, CTDIVol. The write and read
 * methods must keep that order in step.
 */
package lorratec.db.dose.images;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import lorratec.db.TMSerialiser;
import lorratec.db.dose.DoseDicomHeader;

public class CTImageDose extends ImageDose {

    // 		-- SERIAL --
    static final long serialVersionUID = 67217670L;
    static final String SERIAL_TAG_NAME = CTImageDose.class.getName();

    private String sopInstanceUID;
    private String exposureModulationType;
    private Integer scanLength;
    private Double CTDIVol;

    /**
     * Empty instance that the factory hands to stream reading. The modality group is "CT" even
     * though the modality stays null.
     */
    protected CTImageDose() {
        setSopInstanceUID(null);
        setModalityGroup("CT");
        setExposureModulationType(null);
        setScanLength(null);
        setCTDIVol(null);
    }

    /**
     * The base constructor copies the common fields and sets the group from the header's modality.
     * This constructor then forces the group to "CT", even for a modality that the base would mark
     * "RxOrDynamic".
     */
    protected CTImageDose(DoseDicomHeader dcmHeader) throws SeriesDoseFactory.UnsupportedModalityTypeException {
        super(dcmHeader);
        setSopInstanceUID(dcmHeader.getSOPInstanceUID());
        setModalityGroup("CT");
        setExposureModulationType(dcmHeader.getExposureModulationType());
        setScanLength(dcmHeader.getScanLength());
        setCTDIVol(dcmHeader.getCTDIVol());
    }

    /**
     * A missing key gives null. A value of another type throws ClassCastException. Of the common
     * fields, only kVp and mAs come from the map, and the modality is left null.
     */
    protected CTImageDose(Map<String, Object> specificInfo) {
        setModalityGroup("CT");
        setSopInstanceUID((String) specificInfo.get("sopInstanceUID"));
        setExposureModulationType((String) specificInfo.get("exposure_modulation_type"));
        setKvp((Double) specificInfo.get("kvp"));
        setScanLength((Integer) specificInfo.get("scan_length"));
        setCTDIVol((Double) specificInfo.get("CTDIVol"));
        setmAs((Double) specificInfo.get("mas"));
    }

    protected void extraFillFromOIS(ObjectInputStream ois,
                                    String version,
                                    String headerPath,
                                    int streamingMethod) throws Exception {

        // Moves the stream to this class's start tag. The end tag is passed to each read so that
        // the reader knows where the sub-block stops.
        TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);
        String endTag = "e" + SERIAL_TAG_NAME;
        setSopInstanceUID((String) TMSerialiser.getNextObject(ois, endTag));
        setExposureModulationType((String) TMSerialiser.getNextObject(ois, endTag));
        setScanLength((Integer) TMSerialiser.getNextObject(ois, endTag));
        setCTDIVol((Double) TMSerialiser.getNextObject(ois, endTag));
        // Skips to the end tag, so the enclosing ImageDose read goes on from there to its own end
        // tag.
        TMSerialiser.seek(ois, endTag);

    }

    /**
     * The write order must match extraFillFromOIS exactly, because reading depends on position and
     * casts each value to a fixed type.
     */
    protected void extraWriteToOOS(ObjectOutputStream oos,
                                   int streamingMethod) throws Exception {

        oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
        oos.writeObject(getSopInstanceUID());
        oos.writeObject(getExposureModulationType());
        oos.writeObject(getScanLength());
        oos.writeObject(getCTDIVol());
        oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));

    }

    private void setExposureModulationType(String exposureModulationType) {
        this.exposureModulationType = exposureModulationType;
    }

    public String getExposureModulationType() {
        return exposureModulationType;
    }

    private void setCTDIVol(Double cTDIVol) {
        CTDIVol = cTDIVol;
    }

    public Double getCTDIVol() {
        return CTDIVol;
    }

    private void setScanLength(Integer scanLength) {
        this.scanLength = scanLength;
    }

    public Integer getScanLength() {
        return scanLength;
    }

    private void setSopInstanceUID(String sopInstanceUID) {
        this.sopInstanceUID = sopInstanceUID;
    }

    public String getSopInstanceUID() {
        return sopInstanceUID;
    }

}
