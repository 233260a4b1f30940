/*
 * Holds the min, max, mean and standard deviation of a region together with the unit they are
 * expressed in. Values start as pixel values, and the compute methods convert them through the
 * image or a dose plane into Hounsfield, SUV, physical or gray (Gy) values. Each compute method
 * returns a new object and leaves this one unchanged. Getters truncate to two decimals, while
 * equals and hashCode use the raw fields. An availability flag marks SUV results that could not be
 * computed, which toString then prints as N/A.
 */
package lorratec.om.image.layer;

import lorratec.om.image.dicomImage;
import lorratec.om.image.suv.SUVComputationException;
import lorratec.om.image.suv.SUVParameters;

/**
 * Basic physical values of a ROI, mean value, deviation, etc.
 */
public class ROIData
{
    private float min = Float.MAX_VALUE;
    private float max = Float.MIN_VALUE;
    private float mean = 0;
    private float deviation = 0;
    /**
     * Defaults to pixel values; only the five-argument constructor sets another unit.
     */
    private ROIDataType valuesType = ROIDataType.PIXEL_VALUES;
    /**
     * Only computeSUVValues clears this, when the SUV conversion fails.
     */
    private boolean areValuesAvailable = true;

    /**
     * Default constructor which creates basic values
     */
    public ROIData() {}

    /**
     * Constructor of the class with pixel values type
     * @param min the minimum value
     * @param max the maximum value
     * @param mean the mean value of the ROI
     * @param deviation the std deviation
     */
    public ROIData(float min, float max, float mean, float deviation)
    {
        // Delegates with PIXEL_VALUES, the only type the Hounsfield, SUV and physical conversions
        // accept.
        this(min,max,mean,deviation,ROIDataType.PIXEL_VALUES);
    }

    /**
     * Constructor of the class
     * @param min the minimum value
     * @param max the maximum value
     * @param mean the mean value of the ROI
     * @param deviation the std deviation
     * @param valuesType the unit of the values
     */
    public ROIData(float min, float max, float mean, float deviation, ROIDataType valuesType)
    {
        setMin(min);
        setMax(max);
        setMean(mean);
        setDeviation(deviation);
        this.valuesType = valuesType;
    }


    public float getMin() 
    {
        // The int cast truncates toward zero: 3.14159 gives 314.159, then 314, then 3.14; -2.567
        // gives -2.56; a NaN field reads back as 0, since NaN casts to 0.
        return ((int)(min*100))/100f; // truncated to two decimals
    }

    public float getMax()
    {
        return ((int)(max*100))/100f;
    }

    public float getMean()
    {
        return ((int)(mean*100))/100f;
    }

    public float getDeviation()
    {
        return ((int)(deviation*100))/100f;
    }

    public ROIDataType getValuesType() {return valuesType;}

    public boolean areValuesAvailable() {return areValuesAvailable;}

    private void setMin(float mi) { min = mi; }

    private void setMax(float ma) { max = ma; }

    private void setMean(float me) { mean = me; }

    private void setDeviation(float de) { deviation = de;}

    private void setValuesAvailable(boolean areValuesAvailable) {this.areValuesAvailable = areValuesAvailable;}

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        ROIData roiData = (ROIData) o;

        // Compares the raw, untruncated fields and ignores the unit and availability, so two
        // results in different units but with equal numbers are equal; Float.compare treats NaN as
        // equal to NaN.
        if (Float.compare(roiData.deviation, deviation) != 0)
        {
            return false;
        }
        if (Float.compare(roiData.max, max) != 0)
        {
            return false;
        }
        if (Float.compare(roiData.mean, mean) != 0)
        {
            return false;
        }
        if (Float.compare(roiData.min, min) != 0)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result;
        // -0.0f compares equal to +0.0f with !=, so both zeros hash to 0; the four fields are
        // folded with 31 in the order min, max, mean, deviation.
        result = (min != +0.0f ? Float.floatToIntBits(min) : 0);
        result = 31 * result + (max != +0.0f ? Float.floatToIntBits(max) : 0);
        result = 31 * result + (mean != +0.0f ? Float.floatToIntBits(mean) : 0);
        result = 31 * result + (deviation != +0.0f ? Float.floatToIntBits(deviation) : 0);
        return result;
    }

    @Override
    public String toString()
    {
        // Uses the truncated getters, so printed values match what callers read.
        return (areValuesAvailable) ? ("ROIData[" + getMin() + "," + getMax() + "," + getMean() + "," + getDeviation() + "]") : "ROIData[N/A, N/A, N/A, N/A]";
    }

    public ROIData computeHounsfieldValues(dicomImage di)
    {
        if(di == null) throw new IllegalArgumentException("The provided dicomImage cannot be null!");
        // Accepts only pixel-valued data, since the conversion starts from raw pixel values.
        if(this.valuesType != ROIDataType.PIXEL_VALUES)
            throw new IllegalArgumentException("The current ROIData cannot be transformed in Hounsflied values because it doesn't contain pixel values");

        // These conversions are returned in a new object, so this object's own fields stay in pixel units.
        float min = LayerUtilities.getHoundsfieldValue(this.min, di);
        float max = LayerUtilities.getHoundsfieldValue(this.max, di);
        float mean = LayerUtilities.getHoundsfieldValue(this.mean, di);
        float deviation = LayerUtilities.getHoundsfieldValue(this.deviation,di) - di.getShift(); // don't take the shift into account to compute the deviation

        return new ROIData(min,max,mean,deviation,ROIDataType.HOUNSFIELD_VALUES);
    }

    /**
     * Returns NaN values in a new object; this object's own fields are left unchanged.
     */
    public ROIData computeNaNValues()
    {
        return new ROIData(Float.NaN,Float.NaN,Float.NaN,Float.NaN,ROIDataType.NO_UNIT);
    }

    public ROIData computeSUVValues(dicomImage di)
    {
        if(di == null) throw new IllegalArgumentException("The provided ROIData to convert in SUV values cannot be null!");
        if(this.valuesType != ROIDataType.PIXEL_VALUES)
            throw new IllegalArgumentException("The current ROIData cannot be transformed in Hounsflied values because it doesn't contain pixel values");
        // SUV needs a nuclear medicine study with SUV parameters; missing either throws
        // IllegalArgumentException before any conversion.
        if((di.getDicomStudy() == null) || (!di.getDicomStudy().isNuclearMedicine()))
            throw new IllegalArgumentException("The dicom study corresponding to the ROI data to convert in SUV is not a nuclear medicine study!");

        if(di.getDicomStudy().getSUVParam() == null)
            throw new IllegalArgumentException("The provided SUVParameters to use for the transformation of the ROIData in SUV values cannot be null!");

        SUVParameters suv = di.getDicomStudy().getSUVParam();
        float min, max, mean, deviation;
        try
        {
            // Min, max and mean are truncated to int pixel values before conversion, e.g. 12.7
            // becomes 12.
            min = suv.toSUV(di.convertPixelToPhysicalValue((int)(this.min)));
            max = suv.toSUV(di.convertPixelToPhysicalValue((int)(this.max)));
            mean = suv.toSUV(di.convertPixelToPhysicalValue((int)(this.mean)));
            // The deviation is a spread, so it is only scaled by the slope rather than sent
            // through the full pixel-to-physical conversion: 10 with slope 2 gives 20 before
            // toSUV.
            deviation = suv.toSUV(this.deviation * di.getSlope());
        }
        catch (SUVComputationException e)
        {
           // A failed conversion yields zeros flagged as unavailable, so toString shows N/A
           // instead of the zeros.
           ROIData roi = new ROIData(0.0f, 0.0f, 0.0f, 0.0f, ROIDataType.SUV_VALUES);
           roi.setValuesAvailable(false);
           return roi;
        }

        return new ROIData(min,max,mean,deviation,ROIDataType.SUV_VALUES);
    }


    public ROIData computePhysicalValue(dicomImage di)
    {
        if(di == null) throw new IllegalArgumentException("The provided dicomImage cannot be null!");
        if(this.valuesType != ROIDataType.PIXEL_VALUES)
            throw new IllegalArgumentException("The current ROIData cannot be transformed in Hounsflied values because it doesn't contain pixel values");

        // Unlike the SUV path, pixel values are converted as floats, without truncation.
        float min = di.convertPixelToPhysicalValue(this.min);
        float max = di.convertPixelToPhysicalValue(this.max);
        float mean = di.convertPixelToPhysicalValue(this.mean);
        // don't take the shift into account to compute the deviation
        float deviation = di.convertPixelToPhysicalValue(
                this.deviation) - di.getShift(); 

        return new ROIData(min, max, mean, deviation, ROIDataType.PHYSICAL_VALUES);

    }

    public ROIData computeGrayValue(StudyLayerDosePlane studyLayerDosePlane, dicomImage di)
    {
        // No null or type check here; the dose plane converts to its unit and di only supplies the
        // slope.
        float min = studyLayerDosePlane.getUnitFromPixel(this.min);
        float max = studyLayerDosePlane.getUnitFromPixel(this.max);
        float mean = studyLayerDosePlane.getUnitFromPixel(this.mean);
        // As in the SUV path, the deviation is scaled by the slope alone before conversion.
        float deviation = studyLayerDosePlane.getUnitFromPixel(this.deviation * di.getSlope());

        return new ROIData(min,max,mean,deviation,ROIDataType.GRAY_VALUES);
    }

    public enum ROIDataType
    {
        /**
         * Unit suffix for display; pixel, physical and unitless data carry an empty one.
         */
        PIXEL_VALUES(""), HOUNSFIELD_VALUES("HU"), SUV_VALUES("SUV"), GRAY_VALUES("Gy"), PHYSICAL_VALUES(""), NO_UNIT("");

        private String unit;

        ROIDataType(String unit)
        {
            this.unit = unit;
        }

        public String getUnit()
        {
            return this.unit;
        }
    }

}
