/*
 * Abstract base for one image's dose values shared by all modalities: modality and its group,
 * patient weight and height, source distances, entrance dose, exposed area, fluoroscopy time, kVp
 * and mAs. Values come from a DICOM header, from a database result map through
 * setGlobalDoseInformation, or from a stream. Subclasses add their own fields through
 * extraWriteToOOS and extraFillFromOIS, which run nested inside this class's tagged block. The
 * Java serialization hooks send both directions through the same tagged format with
 * streamingMethod -1.
 */
package lorratec.db.dose.images;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import lorratec.db.TMSerialiser;
import lorratec.db.dose.DoseDicomHeader;
import lorratec.db.dose.DoseTmSQLUtils;
import lorratec.util.System_Out_Display;

public abstract class ImageDose extends TMSerialiser {

    /**
     * Column keys in the map that setGlobalDoseInformation reads.
     */
    private static final String DB_TOTAL_TIME_OF_FLUOROSCOPY = "total_time_of_fluoroscopy";
    private static final String DB_EXPOSED_AREA = "exposed_area";
    private static final String DB_ENTRANCE_DOSE_IN_MGY = "entrance_dose_in_mgy";
    private static final String DB_DISTANCE_SOURCE_TO_ENTRANCE = "distance_source_to_entrance";
    private static final String DB_DISTANCE_SOURCE_TO_DETECTOR = "distance_source_to_detector";
    private static final String DB_PATIENT_HEIGHT = "patient_height";
    private static final String DB_PATIENT_WEIGHT = "patient_weight";

    // 		-- SERIAL --
    static final long serialVersionUID = 67217688L;
    static final String SERIAL_TAG_NAME = ImageDose.class.getName();

    private String modality;
    private String modalityGroup;
    private String patientWeight;
    private String patientHeight;
    private Double distanceSourceToDetector;
    private Double distanceSourceToEntrance;
    private Double entranceDoseINmGy;
    private String exposedArea;
    private Short totalTimeOfFluoroscopy;
    private Double kvp;
    private Double mAs;

    /**
     * Leaves every field null. Subclass empty constructors use this before a stream read fills the
     * fields.
     */
    protected ImageDose() {
        setModality(null);
        setModalityGroup(null);
        setPatientWeight(null);
        setPatientHeight(null);
        setDistanceSourceToDetector(null);
        setDistanceSourceToEntrance(null);
        setEntranceDoseINmGy(null);
        setExposedArea(null);
        setTotalTimeOfFluoroscopy(null);
        setKvp(null);
        setmAs(null);
    }

    /**
     * The modality group is "CT" when SeriesDoseFactory.isCT accepts the modality, and
     * "RxOrDynamic" otherwise. The other fields are copied from the header as they are, except
     * mAs, which may be derived.
     */
    protected ImageDose(DoseDicomHeader dcmHeader) throws SeriesDoseFactory.UnsupportedModalityTypeException {

        String modality = dcmHeader.getModality();
        setModality(modality);
        if (SeriesDoseFactory.isCT(modality)) {
            setModalityGroup("CT");
        }
        else {
            setModalityGroup("RxOrDynamic");
        }
        setPatientWeight(dcmHeader.getPatientWeight());
        setPatientHeight(dcmHeader.getPatientSize());
        setDistanceSourceToDetector(dcmHeader.getDistanceSourceToDetector());
        setDistanceSourceToEntrance(dcmHeader.getDistanceSourceToEntrance());
        setEntranceDoseINmGy(dcmHeader.getEntranceDoseInmGy());
        setExposedArea(dcmHeader.getExposedArea());
        setTotalTimeOfFluoroscopy(dcmHeader.getTotalTimeOfFluoroscopy());
        setKvp(dcmHeader.getKVP());
        // mAs comes from the exposure value when the header has one. Otherwise it is the tube
        // current times the exposure time divided by 1000; for example, 200 and 500 give 100.0.
        Double exposure = dcmHeader.getExposure();
        if (exposure != null) {
            setmAs(exposure);
        }
        else {
            Double xRayTubeCurrent = dcmHeader.getXRayTubeCurrent();
            Double exposureTime = dcmHeader.getExposureTime();
            if (xRayTubeCurrent != null && exposureTime != null) {
                setmAs(xRayTubeCurrent * exposureTime / 1000.0);
            }
            else {
                // If either the current or the time is missing, mAs stays null rather than being
                // partly computed.
                setmAs(null);
            }
        }
    }

    /**
     * Overwrites only the patient and geometry fields. Modality, kVp and mAs keep their values.
     * String.valueOf turns a missing entry into "null".
     */
    public void setGlobalDoseInformation(Map<String, Object> globalInfo) {

        // The height and weight setters treat "null" and empty text as missing, so an absent
        // column stores null.
        setPatientHeight(String.valueOf(globalInfo.get(DB_PATIENT_HEIGHT)));
        setPatientWeight(String.valueOf(globalInfo.get(DB_PATIENT_WEIGHT)));
        setDistanceSourceToDetector(DoseTmSQLUtils.convertToDouble(String.valueOf(globalInfo.get(DB_DISTANCE_SOURCE_TO_DETECTOR))));
        setDistanceSourceToEntrance(DoseTmSQLUtils.convertToDouble(String.valueOf(globalInfo.get(DB_DISTANCE_SOURCE_TO_ENTRANCE))));
        setEntranceDoseINmGy(DoseTmSQLUtils.convertToDouble(String.valueOf(globalInfo.get(DB_ENTRANCE_DOSE_IN_MGY))));
        // Checked for null first, because this setter would otherwise store the literal text
        // "null".
        setExposedArea(globalInfo.get(DB_EXPOSED_AREA) == null ? null : String.valueOf(globalInfo.get(DB_EXPOSED_AREA)));
        setTotalTimeOfFluoroscopy(DoseTmSQLUtils.convertToShort(String.valueOf(globalInfo.get(DB_TOTAL_TIME_OF_FLUOROSCOPY))));

    }

    /**
     * Java serialization calls these private hooks. They replace default field serialization with
     * the tagged format, passing streamingMethod -1 and an empty version and header path.
     */
    private void writeObject(java.io.ObjectOutputStream oos) throws Exception {
        writeToOOS(oos, -1);
    }

    private void readObject(ObjectInputStream ois) throws Exception {
        fillFromOIS(ois, "", "", -1);
    }

    /**
     * Final. The field order here must match fillFromOIS exactly. The subclass block is written
     * before the end tag, so it is nested inside this block.
     */
    public final void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws Exception {

        oos.writeObject(new TAG("s" + SERIAL_TAG_NAME));

        oos.writeObject(getModality());
        oos.writeObject(getModalityGroup());

        oos.writeObject(getPatientWeight());
        oos.writeObject(getPatientHeight());
        oos.writeObject(getDistanceSourceToDetector());
        oos.writeObject(getDistanceSourceToEntrance());
        oos.writeObject(getEntranceDoseINmGy());
        oos.writeObject(getExposedArea());
        oos.writeObject(getTotalTimeOfFluoroscopy());

        oos.writeObject(getKvp());
        oos.writeObject(getmAs());

        extraWriteToOOS(oos, streamingMethod);

        oos.writeObject(new TAG("e" + SERIAL_TAG_NAME));
    }

    protected abstract void extraWriteToOOS(ObjectOutputStream oos, int streamingMethod) throws Exception;

    /**
     * Finds the start tag, reads the common fields in write order, lets the subclass read its
     * block, then skips to the end tag. Any other exception is passed up unchanged.
     */
    public final void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod) throws Exception {

        try {

            seek(ois, "s" + SERIAL_TAG_NAME);
            final String END_TAG = "e" + SERIAL_TAG_NAME;

            setModality((String) getNextObject(ois, END_TAG));
            setModalityGroup((String) getNextObject(ois, END_TAG));

            setPatientWeight((String) getNextObject(ois, END_TAG));
            setPatientHeight((String) getNextObject(ois, END_TAG));
            setDistanceSourceToDetector((Double) getNextObject(ois, END_TAG));
            setDistanceSourceToEntrance((Double) getNextObject(ois, END_TAG));
            setEntranceDoseINmGy((Double) getNextObject(ois, END_TAG));
            setExposedArea((String) getNextObject(ois, END_TAG));
            setTotalTimeOfFluoroscopy((Short) getNextObject(ois, END_TAG));

            setKvp((Double) getNextObject(ois, END_TAG));
            setmAs((Double) getNextObject(ois, END_TAG));

            extraFillFromOIS(ois, version, headerPath, streamingMethod);

            seek(ois, END_TAG);

        }
        catch (java.io.EOFException eof) {
            // A stream that ends, or holds primitive data, before the tag is found is reported as
            // ClassNotFoundException, with the tag name in the message.
            throw new ClassNotFoundException("ImageDose.fillFromOIS - EOFException - TAG [" + SERIAL_TAG_NAME + "] not found in input stream");
        }
        catch (java.io.OptionalDataException eof) {
            throw new ClassNotFoundException("ImageDose.fillFromOIS - OptionalDataException - TAG [" + SERIAL_TAG_NAME + "] not found in input stream: " + eof.getMessage());
        }
        catch (EndTAGException et) {
            // Meeting the end tag early is not an error. Fields not yet read keep their previous
            // values.
            System_Out_Display.addMsg("No dose information found");
        }
    }

    protected abstract void extraFillFromOIS(ObjectInputStream ois,
                                             String version,
                                             String headerPath,
                                             int streamingMethod) throws Exception;

    /**
     * Copies only the common fields onto a new instance of the runtime class. Subclass fields stay
     * as that class's no-arg constructor leaves them. If the instance cannot be created, the error
     * is logged and rethrown.
     */
    protected ImageDose doClone() throws IllegalAccessException, InstantiationException {
        try {
            // Needs a no-arg constructor on the runtime class that this class can reach.
            ImageDose doseInformation = getClass().newInstance();
            doseInformation.setModality(getModality());
            doseInformation.setModalityGroup(getModalityGroup());
            doseInformation.setPatientWeight(getPatientWeight());
            doseInformation.setPatientHeight(getPatientHeight());
            doseInformation.setDistanceSourceToDetector(getDistanceSourceToDetector());
            doseInformation.setDistanceSourceToEntrance(getDistanceSourceToEntrance());
            doseInformation.setEntranceDoseINmGy(getEntranceDoseINmGy());
            doseInformation.setExposedArea(getExposedArea());
            doseInformation.setTotalTimeOfFluoroscopy(getTotalTimeOfFluoroscopy());
            doseInformation.setKvp(getKvp());
            doseInformation.setmAs(getmAs());
            return doseInformation;
        }
        catch (IllegalAccessException | InstantiationException iae) {
            System_Out_Display.addSaveError("ImageDose.doClone - cannot clone object: " + iae.getMessage());
            throw iae;
        }
    }

    protected void setModalityGroup(String modalityGroup) {
        this.modalityGroup = modalityGroup;
    }

    public String getModalityGroup() {
        return modalityGroup;
    }

    /**
     * Looks at the modality, not the stored group. The two can differ: a CTImageDose built from a
     * map has group "CT" but a null modality.
     */
    public boolean isCT() {
        return SeriesDoseFactory.isCT(getModality());
    }

    private void setPatientWeight(String patientWeight) {
        // Null, empty text and the literal "null" all become null, because
        // setGlobalDoseInformation passes String.valueOf of possibly missing values.
        if (patientWeight != null && !patientWeight.isEmpty() && !"null".equals(patientWeight)) {
            this.patientWeight = patientWeight;
        }
        else {
            this.patientWeight = null;
        }
    }

    public String getPatientWeight() {
        return patientWeight;
    }

    private void setPatientHeight(String patientHeight) {
        if (patientHeight != null && !patientHeight.isEmpty() && !"null".equals(patientHeight)) {
            this.patientHeight = patientHeight;
        }
        else {
            this.patientHeight = null;
        }
    }

    public String getPatientHeight() {
        return patientHeight;
    }

    private void setDistanceSourceToDetector(Double distanceSourceToDetector) {
        this.distanceSourceToDetector = distanceSourceToDetector;
    }

    public Double getDistanceSourceToDetector() {
        return distanceSourceToDetector;
    }

    private void setEntranceDoseINmGy(Double entranceDoseINmGy) {
        this.entranceDoseINmGy = entranceDoseINmGy;
    }

    public Double getEntranceDoseINmGy() {
        return entranceDoseINmGy;
    }

    private void setExposedArea(String exposedArea) {
        this.exposedArea = exposedArea;
    }

    public String getExposedArea() {
        return exposedArea;
    }

    private void setTotalTimeOfFluoroscopy(Short totalTimeOfFluoroscopy) {
        this.totalTimeOfFluoroscopy = totalTimeOfFluoroscopy;
    }

    public Short getTotalTimeOfFluoroscopy() {
        return totalTimeOfFluoroscopy;
    }

    protected void setKvp(Double kvp) {
        this.kvp = kvp;
    }

    public Double getKvp() {
        return kvp;
    }

    protected void setmAs(Double mAs) {
        this.mAs = mAs;
    }

    public Double getmAs() {
        return mAs;
    }

    protected void setModality(String modality) {
        this.modality = modality;
    }

    public String getModality() {
        return modality;
    }

    private void setDistanceSourceToEntrance(Double distanceSourceToEntrance) {
        this.distanceSourceToEntrance = distanceSourceToEntrance;
    }

    public Double getDistanceSourceToEntrance() {
        return distanceSourceToEntrance;
    }

}
