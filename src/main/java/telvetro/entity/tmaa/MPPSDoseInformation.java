/*
 * Holds the dose values reported for an MPPS (source distances, area dose product, entrance dose,
 * fluoroscopy time, exposure count, comment) together with the series UIDs they apply to.
 * Instances come from a DoseDicomHeader, from MPPSDoseInformationBuilder, or empty from
 * createEmptyMPPSDoseInformation, and every constructor stores values through the protected
 * setters, so the comment always passes the same setter. writeToString and readFromString turn an
 * instance into one delimited text of eight fields and back, and both must keep the same field
 * order.
 */
package telvetro.entity.tmaa;

import java.io.Serializable;
import java.util.regex.Pattern;

import lorratec.db.dose.DoseDicomHeader;
import lorratec.util.StringUtilities;

public class MPPSDoseInformation implements Serializable {
    private static final long serialVersionUID = 494711033000001L;
    
    static final String serialTagName = MPPSDoseInformation.class.getName();
    
    /**
     * Separator between the eight serialized fields; it is a multi-character token, so the commas
     * used inside the UID list do not collide with it.
     */
    private static final String TM_DELIM = "#@tmtok@#";

    /**
     * Set to a zero-length array by the private constructor, so an empty instance still serializes
     * through the loop in writeToString.
     */
    private String[] seriesInstanceUIDs;
    private Double distanceSourceToDetector;
    private Double distanceSourceToEntrance;
    private Float imageAreaDoseProduct;
    private Double entranceDoseInmGy;
    private Short totalTimeOfFluoroscopy;
    private Integer totalNumberOfExposures;
    private String commentsOnRadiationDose;
    
    private MPPSDoseInformation() {
        this.setSeriesInstanceUIDs(new String[0]);
        this.setDistanceSourceToDetector(null);
        this.setDistanceSourceToEntrance(null);
        this.setImageAreaDoseProduct(null);
        this.setEntranceDoseInmGy(null);
        this.setTotalTimeOfFluoroscopy(null);
        this.setTotalNumberOfExposures(null);
        this.setCommentsOnRadiationDose(null);
    }
    
    /**
     * Copies each value from the dose header through the setters; numeric values are stored as
     * returned, with null meaning the value is absent.
     */
    public MPPSDoseInformation(DoseDicomHeader doseDcmHeader) {
        this.setSeriesInstanceUIDs(doseDcmHeader.getPerformedSeqSeriesUIDs());
        this.setDistanceSourceToDetector(doseDcmHeader.getDistanceSourceToDetector());
        this.setDistanceSourceToEntrance(doseDcmHeader.getDistanceSourceToEntrance());
        this.setImageAreaDoseProduct(doseDcmHeader.getImageAreaDoseProduct());
        this.setEntranceDoseInmGy(doseDcmHeader.getEntranceDoseInmGy());
        this.setTotalTimeOfFluoroscopy(doseDcmHeader.getTotalTimeOfFluoroscopy());
        this.setTotalNumberOfExposures(doseDcmHeader.getTotalNumberOfExposures());
        this.setCommentsOnRadiationDose(doseDcmHeader.getCommentsOnRadiationDose());
    }
    
    /**
     * Used by MPPSDoseInformationBuilder.build; the builder hands over a fresh UID array, and the
     * comment goes through the same setter as in the other constructors.
     */
    public MPPSDoseInformation(MPPSDoseInformationBuilder mppsDoseInformationBuilder) {
        this.setCommentsOnRadiationDose(mppsDoseInformationBuilder.getCommentsOnRadiationDose());
        this.setDistanceSourceToDetector(mppsDoseInformationBuilder.getDistanceSourceToDetector());
        this.setDistanceSourceToEntrance(mppsDoseInformationBuilder.getDistanceSourceToEntrance());
        this.setEntranceDoseInmGy(mppsDoseInformationBuilder.getEntranceDoseInmGy());
        this.setImageAreaDoseProduct(mppsDoseInformationBuilder.getImageAreaDoseProduct());
        this.setSeriesInstanceUIDs(mppsDoseInformationBuilder.getSeriesIUIDs());
        this.setTotalNumberOfExposures(mppsDoseInformationBuilder.getTotalNumberOfExposures());
        this.setTotalTimeOfFluoroscopy(mppsDoseInformationBuilder.getTotalTimeOfFluoroscopy());
    }
    
    /**
     * Gives all dose fields null and no series, so containsUsefulInformation returns false for it.
     */
    public static MPPSDoseInformation createEmptyMPPSDoseInformation() {
        return new MPPSDoseInformation();
    }

    protected void setTotalNumberOfExposures(Integer exposureCount) {
        this.totalNumberOfExposures = exposureCount;
    }

    public Integer getTotalNumberOfExposures() {
        return this.totalNumberOfExposures;
    }

    /**
     * Passes the comment to StringUtilities.removeGivenCharacters with carriage return and line
     * feed as the characters to drop.
     */
    protected void setCommentsOnRadiationDose(String commentsOnRadiationDose) {
        this.commentsOnRadiationDose = StringUtilities.removeGivenCharacters(commentsOnRadiationDose, "\n\r");
    }

    public String getCommentsOnRadiationDose() {
        return this.commentsOnRadiationDose;
    }
    
    protected void setDistanceSourceToDetector(Double distanceSourceToDetector) {
        this.distanceSourceToDetector = distanceSourceToDetector;
    }

    public Double getDistanceSourceToDetector() {
        return this.distanceSourceToDetector;
    }

    protected void setImageAreaDoseProduct(Float imageAreaDoseProduct) {
        this.imageAreaDoseProduct = imageAreaDoseProduct;
    }

    public Float getImageAreaDoseProduct() {
        return this.imageAreaDoseProduct;
    }

    protected void setDistanceSourceToEntrance(Double distanceSourceToEntrance) {
        this.distanceSourceToEntrance = distanceSourceToEntrance;
    }

    public Double getDistanceSourceToEntrance() {
        return this.distanceSourceToEntrance;
    }

    protected void setEntranceDoseInmGy(Double entranceDoseInmGy) {
        this.entranceDoseInmGy = entranceDoseInmGy;
    }

    public Double getEntranceDoseInmGy() {
        return this.entranceDoseInmGy;
    }

    protected void setTotalTimeOfFluoroscopy(Short totalTimeOfFluoroscopy) {
        this.totalTimeOfFluoroscopy = totalTimeOfFluoroscopy;
    }

    public Short getTotalTimeOfFluoroscopy() {
        return this.totalTimeOfFluoroscopy;
    }

    protected void setSeriesInstanceUIDs(String[] seriesInstanceUIDs) {
        this.seriesInstanceUIDs = seriesInstanceUIDs;
    }

    /**
     * Returns the stored array itself, not a copy, so element changes made by a caller are seen by
     * this object.
     */
    public String[] getSeriesInstanceUIDs() {
        return this.seriesInstanceUIDs;
    }
    
    /**
     * Ignores the current object and returns a new one; it expects the eight fields in
     * writeToString order, and input with fewer than eight fields throws
     * ArrayIndexOutOfBoundsException because only NumberFormatException is caught.
     */
    public MPPSDoseInformation readFromString(String string) {
        MPPSDoseInformation mppsDoseInformation = new MPPSDoseInformation();
        
        // split on the whole delimiter, keeping empty fields
        String[] tokens = string.split(Pattern.quote(TM_DELIM), -1);
        
        String seriesUIDToken = tokens[0];
        // Commas separate UIDs inside the first field; DICOM UIDs consist of digits and dots, so a
        // comma cannot occur within one.
        String[] separateUIDs = seriesUIDToken.split(",");
        mppsDoseInformation.setSeriesInstanceUIDs(separateUIDs);

        // An empty field, written for a null value, makes parseDouble throw, so the value stays
        // null; for example "1000.0" becomes 1000.0 while "" leaves the distance unset.
        try {
            mppsDoseInformation.setDistanceSourceToDetector(Double.parseDouble(tokens[1]));
        } catch (NumberFormatException e) {}
        try {
            mppsDoseInformation.setDistanceSourceToEntrance(Double.parseDouble(tokens[2]));
        } catch (NumberFormatException e) {}
        try {
            mppsDoseInformation.setImageAreaDoseProduct(Float.parseFloat(tokens[3]));
        } catch (NumberFormatException e) {}
        try {
            mppsDoseInformation.setEntranceDoseInmGy(Double.parseDouble(tokens[4]));
        } catch (NumberFormatException e) {}
        try {
            // Fluoroscopy time parses as a short, so text above 32767 also throws and leaves the
            // field null.
            mppsDoseInformation.setTotalTimeOfFluoroscopy(Short.parseShort(tokens[5]));
        } catch (NumberFormatException e) {}
        try {
            mppsDoseInformation.setTotalNumberOfExposures(Integer.parseInt(tokens[6]));
        } catch (NumberFormatException e) {}
        
        // A null comment was written as an empty field and is read back as null.
        mppsDoseInformation.setCommentsOnRadiationDose(tokens[7].isEmpty() ? null : tokens[7]);

        return mppsDoseInformation;
    }
    
    /**
     * Example: UIDs {"1.2","1.3"} with only 5 exposures set gives "1.2,1.3", then six delimiters
     * around empty values and "5", then an empty field for the comment.
     */
    public String writeToString() {
        // Builds the text in the order readFromString indexes it: UID list, the six numbers, then
        // the comment, giving eight fields joined by seven delimiters.
        String result = "";
        boolean first = true;
        for (String seriesUID : this.getSeriesInstanceUIDs()) {
            if (!first) {
                result += ",";
            } else {
                first = false;
            }
            result += seriesUID;
        }
        result += TM_DELIM;

        // Null numbers become empty fields; Double.toString keeps a decimal point, e.g. 1000
        // becomes "1000.0", which parseDouble reads back unchanged.
        result += getDistanceSourceToDetector() != null ? getDistanceSourceToDetector().toString() : "";
        result += TM_DELIM;

        result += getDistanceSourceToEntrance() != null ? getDistanceSourceToEntrance().toString() : "";
        result += TM_DELIM;
        
        result += getImageAreaDoseProduct() != null ? getImageAreaDoseProduct().toString() : "";
        result += TM_DELIM;
        
        result += getEntranceDoseInmGy() != null ? getEntranceDoseInmGy().toString() : "";
        result += TM_DELIM;
        
        result += getTotalTimeOfFluoroscopy() != null ? getTotalTimeOfFluoroscopy().toString() : "";
        result += TM_DELIM;
        
        result += getTotalNumberOfExposures() != null ? getTotalNumberOfExposures().toString() : "";
        result += TM_DELIM;
        
        // The comment is the last field, so no delimiter follows it; an empty comment and a null
        // comment both read back as null.
        result += getCommentsOnRadiationDose() != null ? getCommentsOnRadiationDose() : "";
        
        return result;
    }
    
    /**
     * True when at least one of the seven dose values is set; series UIDs alone do not count, so
     * an instance holding only UIDs returns false.
     */
    public boolean containsUsefulInformation() {
        boolean result = false;
        
        result |= getDistanceSourceToDetector() != null;
        result |= getDistanceSourceToEntrance() != null;
        result |= getImageAreaDoseProduct() != null;
        result |= getEntranceDoseInmGy() != null;
        result |= getTotalTimeOfFluoroscopy() != null;
        result |= getTotalNumberOfExposures() != null;
        result |= getCommentsOnRadiationDose() != null;
        
        return result;
    }
}
