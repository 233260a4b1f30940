/*
 * Collects MPPS dose values one at a time and turns them into an MPPSDoseInformation. Each setter
 * returns the builder so calls can be chained, and build() reads every value back through the
 * getters, so any call order works and build() can be called more than once.
 */
package telvetro.entity.tmaa;

import java.util.ArrayList;

public class MPPSDoseInformationBuilder {
    /**
     * Set to an empty list by the constructor; addSeriesInstanceUID appends to it in call order.
     */
    private ArrayList<String> seriesIUIDs;
    private Double distanceSourceToDetector;
    private Double distanceSourceToEntrance;
    private Float imageAreaDoseProduct;
    private Double entranceDoseInmGy;
    private Short totalTimeOfFluoroscopy;
    private Integer totalNumberOfExposures;
    private String commentsOnRadiationDose;

    public MPPSDoseInformationBuilder() {
        this.setSeriesIUIDs(new ArrayList<String>());
    }

    /**
     * Appends without checks, so null or repeated UIDs are kept and appear in the built object's
     * array in the same order.
     */
    public MPPSDoseInformationBuilder addSeriesInstanceUID(String seriesInstanceUID) {
        this.seriesIUIDs.add(seriesInstanceUID);
        return this;
    }

    private void setSeriesIUIDs(ArrayList<String> seriesIUIDs) {
        this.seriesIUIDs = seriesIUIDs;
    }

    /**
     * toArray already yields a new array, so each built MPPSDoseInformation gets its own copy and
     * later additions do not change it.
     */
    public String []getSeriesIUIDs() {
        return seriesIUIDs.toArray(new String[0]).clone();
    }

    public MPPSDoseInformationBuilder setDistanceSourceToDetector(Double distanceSourceToDetector) {
        this.distanceSourceToDetector = distanceSourceToDetector;
        return this;
    }

    public Double getDistanceSourceToDetector() {
        return this.distanceSourceToDetector;
    }

    public MPPSDoseInformationBuilder setImageAreaDoseProduct(Float imageAreaDoseProduct) {
        this.imageAreaDoseProduct = imageAreaDoseProduct;
        return this;
    }

    public Float getImageAreaDoseProduct() {
        return this.imageAreaDoseProduct;
    }

    public MPPSDoseInformationBuilder setDistanceSourceToEntrance(Double distanceSourceToEntrance) {
        this.distanceSourceToEntrance = distanceSourceToEntrance;
        return this;
    }

    public Double getDistanceSourceToEntrance() {
        return this.distanceSourceToEntrance;
    }

    public MPPSDoseInformationBuilder setEntranceDoseInmGy(Double entranceDoseInmGy) {
        this.entranceDoseInmGy = entranceDoseInmGy;
        return this;
    }

    public Double getEntranceDoseInmGy() {
        return this.entranceDoseInmGy;
    }

    public MPPSDoseInformationBuilder setTotalTimeOfFluoroscopy(Short totalTimeOfFluoroscopy) {
        this.totalTimeOfFluoroscopy = totalTimeOfFluoroscopy;
        return this;
    }

    public Short getTotalTimeOfFluoroscopy() {
        return this.totalTimeOfFluoroscopy;
    }

    public MPPSDoseInformationBuilder setTotalNumberOfExposures(Integer totalNumberOfExposures) {
        this.totalNumberOfExposures = totalNumberOfExposures;
        return this;
    }

    public Integer getTotalNumberOfExposures() {
        return this.totalNumberOfExposures;
    }

    /**
     * The comment is stored as given here; it only passes the MPPSDoseInformation comment setter
     * when build() creates the instance.
     */
    public MPPSDoseInformationBuilder setCommentsOnRadiationDose(String commentsOnRadiationDose) {
        this.commentsOnRadiationDose = commentsOnRadiationDose;
        return this;
    }

    public String getCommentsOnRadiationDose() {
        return this.commentsOnRadiationDose;
    }

    /**
     * Each call creates a separate instance from the current values, so the builder can be reused
     * after further changes.
     */
    public MPPSDoseInformation build() {
        return new MPPSDoseInformation(this);
    }
}
