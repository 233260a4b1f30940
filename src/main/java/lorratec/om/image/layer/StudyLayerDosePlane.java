package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.Millimetric3DPosition;
import lorratec.om.image.TransformerDose32To16bits;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.layer.rt.DoseSummation;
import lorratec.om.image.layer.rt.DoseSummationFactory;
import lorratec.om.image.layer.rt.dosesummation.DoseSummationType;
import lorratec.util.MathTools;
import lorratec.util.geometry.VoxelPosition3D;

/**
 * Dose volume, defined as a collection of dose planes and handling information separated for each plane.
 * 
 * @see DosePlaneOverlayShort
 */
public class StudyLayerDosePlane extends StudyLayerPlane {

	private static final long serialVersionUID = 5371308074583295192L;

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_RT);

	/**
	 * Dose scaling factor; 1 unless it is set from the dose grid scaling of RTDOSE images.
	 */
	private float interpretationFactor = 1.0f;

	/** true if the dose is normalized */
	public boolean doseNormalized;

	/** The dose value used as normalization reference. */
	private double interpretedNormValue = 1.0;

	/** Dose unit in GY (Gray). */
	public static final int DOSE_GY = 0;
	/** Dose unit in relative percentage referenced to a point in GY. */
	public static final int DOSE_RELATIVE = 1;
	/** Dose unit, may be in GY or relative percentage. */
	public int doseUnit = DOSE_GY;

	/**
	 * Current lowest dose value, below which the data are not displayed.
	 */
	private int currentMinDoseDisplayed;

	/**
	 * Current largest dose value, above which the data are not displayed.
	 */
	private int currentMaxDoseDisplayed;

	/**
	 * The prescribed dose expressed in Gy.
	 */
	private float prescribedDoseInGray;

	/**
	 * The type of dose summation.
	 */
	private DoseSummationType doseSummationType;

	public StudyLayerDosePlane(StudyLayerList ll, String name) {
		super(ll, name);
	}

	double getInterpretedNormValue() {
		return interpretedNormValue;
	}

	/**
	 * Determine the dose value at normalisation point
	 */
	private void setInterpretedNormValue() {
		List<dicomImage> images = getStudyLayerList().getDicomStudy().data;
		DosePlaneOverlayShort ilp = null;

		// get dose unit from dose data
		for (dicomImage image : images) {
			ilp = (DosePlaneOverlayShort) image.getImageLayers().getImageLayer(this);
			if (ilp != null) {
				break;
			}
		}

		// ugly: should not occur
		if (ilp == null) {
			return;
		}

		// The unit comes from the first image that holds a plane for this layer.
		doseUnit = ilp.getDoseUnit();

		// unit is Gy: no normalization
		if (doseUnit == DOSE_GY) {
			doseNormalized = false;
			interpretedNormValue = 1.0;
			return;
		}

		// else: unit is relative
		doseNormalized = true;

		// get normalization point position
		Millimetric3DPosition normPoint = null;
		VoxelPosition3D normalizationPoint = ilp.getNormalizationPoint();
		if (normalizationPoint != null) {
			normPoint = new Millimetric3DPosition(normalizationPoint);
		}

		// Dose plane layers to interpolate (1 or 2, or null if no norm point is defined)
		Vector planes = null;

		// An assignment inside the condition; planes stays null when there is no norm point or no
		// plane bounds its Z.
		if (normPoint != null && (planes = getClosestPlanes(normPoint.getZ().doubleValue())) != null) {
			doseUnit = DOSE_RELATIVE;

			if (planes.size() == 1) { // the dose plane at the exact same Z
				DosePlaneOverlayShort il = (DosePlaneOverlayShort) planes.elementAt(0);
				// Pixel at normalization point:
				int pixel = il.getPixelValueAbsolute(normPoint.getX().doubleValue(), normPoint.getY().doubleValue());

				// If no dose at norm point (pixel=0):
				if (pixel == 0) {
					// Use the max dose value in the volume
					setDefaultNormValue();
					return;
				}

				interpretedNormValue = il.getInterpretedValue(pixel);
				// Only the plane that gave the norm value is marked for painting the point.
				il.setPaintNormalizationPoint(true);
			}

			if (planes.size() == 2) { // no dose plane exactly at the normalization point Z
				DosePlaneOverlayShort firstPlane = (DosePlaneOverlayShort) planes.elementAt(0);
				DosePlaneOverlayShort secondPlane = (DosePlaneOverlayShort) planes.elementAt(1);
				// Pixel at normalization point:
				int firstPixel = firstPlane.getPixelValueAbsolute(normPoint.getX().doubleValue(), normPoint.getY()
						.doubleValue());
				int secondPixel = secondPlane.getPixelValueAbsolute(normPoint.getX().doubleValue(), normPoint.getY()
						.doubleValue());

				// If no dose at norm point (pixel=0 in both planes):
				if (firstPixel == 0 && secondPixel == 0) {
					setDefaultNormValue();
					return;
				}

				float firstValue = firstPlane.getInterpretedValue(firstPixel);
				float secondValue = secondPlane.getInterpretedValue(secondPixel);

				float distance = Math.abs(firstPlane.getPositionZ() - secondPlane.getPositionZ());
				// The proportion is measured from the first plane, which getClosestPlanes returns
				// as the lower Z of the pair.
				double proportion = Math.abs(normPoint.getZ().doubleValue() - firstPlane.getPositionZ()) / distance;

				// Linear interpolation along Z. Example: planes at Z 10 (20 Gy) and Z 14 (24 Gy),
				// norm point at Z 11: proportion 0.25 gives 21 Gy.
				interpretedNormValue = (1 - proportion) * firstValue + proportion * secondValue;

				// The normalization point is drawn on the nearer plane, or on both planes when it
				// lies exactly halfway.
				if (proportion == 0.5) {
					firstPlane.setPaintNormalizationPoint(true);
					secondPlane.setPaintNormalizationPoint(true);
				} else if (proportion < 0.5) {
					firstPlane.setPaintNormalizationPoint(true);
				} else {
					secondPlane.setPaintNormalizationPoint(true);
				}
			}
		} else {
			setDefaultNormValue();
		}
	}

	/**
	 * Set the normalization point to the maxDose in the volume.
	 */
	private void setDefaultNormValue() {
		// The max pixel is scaled to Gy, so in this case relative doses are percentages of the
		// volume maximum.
		interpretedNormValue = getMaxPixel() * getInterpretationFactor();
	}

	/**
	 * Get the 1 or 2 planes which bound the normalisation Z in the data vector - this supposes the plane list is
	 * ordered
	 * 
	 * @return a vector with the plane at Z, or the two planes around Z ordered by position; null if none is found
	 */
	private Vector getClosestPlanes(double z) {
		Vector res = new Vector();
		List<dicomImage> images = getStudyLayerList().getDicomStudy().data;

		if (images == null) {
			return null;
		}

		DosePlaneOverlayShort il;
		DosePlaneOverlayShort prevPlane = null;
		float tmpz, prevz = 0;
		boolean hasPrev = false;

		// Iterate over Z contained in Dose Layers and bound normalized Z value
		List<ImageLayerPlane> planes = getImageLayers();
		for (ImageLayerPlane il2 : planes) {
			if (il2 instanceof DosePlaneOverlayShort) {
				il = (DosePlaneOverlayShort) il2;
				tmpz = il.getPositionZ();
				// Exact float match against the double Z; only planes whose position is the exact
				// same value are taken as a single plane.
				if (tmpz == z) {
					res.addElement(il);
					return res;
				}
				if (hasPrev) {
					// Both orders are tested so the search works whether planes run in ascending
					// or descending Z. The returned pair is always in ascending Z.
					if (tmpz < z && z < prevz) {
						res.addElement(il);
						res.addElement(prevPlane);
						return res;
					}
					if (prevz < z && z < tmpz) {
						res.addElement(prevPlane);
						res.addElement(il);
						return res;
					}
				}
				prevPlane = il;
				prevz = tmpz;
				hasPrev = true;
			}
		}
		// Also null when Z lies outside the range of planes, or when there is only one plane and
		// it is not at Z.
		return null;
	}

	/** unit strings for Dose values. */
	public static final String DOSE_UNIT_STRING[] = { "[GY]", "[REL]" };

	/**
	 * return a string for a dose value.
	 * 
	 * @param value the value in dose pixel values
	 */
	public String getDoseString(double value) {
		String s;
		value = getUnitFromPixel((float) value);
		s = MathTools.limitDecimals((float) value, 2);
		return s + getDoseUnitString();
	}

	/**
	 * return the unit string for dose values.
	 */
	public String getDoseUnitString() {
		String s = " ";
		if (doseNormalized) {
			s += "% ";
		} else {
			// doseUnit indexes DOSE_UNIT_STRING, so it must stay 0 or 1.
			s += DOSE_UNIT_STRING[doseUnit];
		}

		return s;
	}

	/**
	 * @return the interpretationFactor
	 */
	public float getInterpretationFactor() {
		return interpretationFactor;
	}

	/**
	 * sets the scalingFactor to the largest dose grid scaling; unchanged if this is not an rtdose image
	 * 
	 * @param ds
	 */
	private void setInterpretationFactor(dicomStudy ds) {
		if (!("RTDOSE".equals(ds.getModality()))) {
			return;
		}
		// When no image has a dose grid scaling the factor stays at negative infinity and 1 is used.
		float maxFactor = Float.NEGATIVE_INFINITY;
		for (int i = 0; i < ds.data.size(); i++) {
			dicomImage di = ds.data.get(i);
			if (di != null) {
				Float factor = (Float) di.getDicomHeader().getTlvValue(0x3004000E);
				if (factor != null) {
					maxFactor = Math.max(maxFactor, factor.floatValue());
				}
			}
		}
		// Every RTDOSE image shares the largest factor, so pixel-to-Gy conversions use one factor
		// for the whole volume.
		interpretationFactor = maxFactor == Float.NEGATIVE_INFINITY ? 1.0f : maxFactor;
	}

	public int getPixelValueFromPercentage(float percentage) {
		// The prescribed dose is converted back to Gy, scaled by the percentage, and then to
		// pixels. In relative mode the norm value replaces the prescribed dose as the reference.
		double pixel = getPrescribedDoseInPixel() * interpretationFactor * percentage / 100;
		if (doseNormalized) {
			// percentage / 100 is float division, so it does not truncate to 0.
			pixel = percentage / 100 * interpretedNormValue;
		}
		return (int) Math.round(pixel / interpretationFactor);
	}

	public double getPercentageFromPixelValue(double pixel) {
		// 0 is returned rather than dividing when the prescribed dose is 0 or below.
		return getPrescribedDoseInPixel() <= 0 ? 0 : pixel / getPrescribedDoseInPixel() * 100;
	}

	public int getPixelValueFromUnit(float value) {
		double pixel = value;
		if (doseNormalized) {
			// In relative mode the value is a percentage of interpretedNormValue. Example: 50 % of
			// 40 Gy gives 20 Gy, and with a factor of 0.001 that is 20000 pixels.
			pixel = value / 100 * interpretedNormValue;
		}
		return (int) Math.round(pixel / interpretationFactor);
	}

	public float getUnitFromPixel(float pixel) {
		float value = pixel * interpretationFactor;
		if (doseNormalized) {
			// This is the inverse of getPixelValueFromUnit: pixel to Gy, then to a percentage of
			// the norm value.
			value /= interpretedNormValue;
			value *= 100;
		}

		return value;
	}

	/**
	 * Set the dose value below which no isodose will be displayed
	 * 
	 * @param percentage the dose value in the current unit
	 * @param sliceViewer on which the redrawing takes place.
	 */
	public void setMinimumDisplayedDose(float percentage, ImageSliceViewer sliceViewer) {
		int lowerLimit = getPixelValueFromUnit(percentage);
		setCurrentMinDoseDisplayed(lowerLimit);
		sliceViewer.redrawInside();
	}

	/**
	 * Set the dose value that must be displayed, both min and maximum in the reference dose (dose%).
	 * 
	 * @param minPercentage the first percentage of the reference dose
	 * @param maxPercentage the percentage of the reference dose, at which the maximum display value is used.
	 * @param sliceViewer on which the redrawing takes place.
	 */
	public void modifyMinMaxDoseValue(Integer minPercentage, Integer maxPercentage, ImageSliceViewer sliceViewer) {
		int lowerLimit = getPixelValueFromPercentage(minPercentage.intValue());
		int upperLimit = getPixelValueFromPercentage(maxPercentage.intValue());
		setCurrentMinDoseDisplayed(lowerLimit);
		setCurrentMaxDoseDisplayed(upperLimit);
		sliceViewer.redrawInside();
	}

	/**
	 * Get the volume of the given dose Containing the voxels equals to the dose value.
	 * 
	 * @param dose a dose value in Gy
	 * @return the volume in mm3
	 */
	public float getVolumeAt(float dose) {
		if (getStudyLayerList() == null) {
			return 0;
		}
		dicomStudy ds = getStudyLayerList().getDicomStudy();
		if (ds == null) {
			return 0;
		}

		// The result is rounded to an int pixel value before it is widened back to float.
		float pixel = getPixelValueFromUnit(dose);

		float volume = 0;

		// Sum the volume over all dose planes
		List<ImageLayerPlane> planes = getImageLayers();
		for (ImageLayerPlane il2 : planes) {
			if (il2 instanceof DosePlaneOverlayShort) {
				volume += ((DosePlaneOverlayShort) il2).getVolumeAtPixelValue(pixel);
			}
		}
		return volume;
	}

	/**
	 * Initialize the plane layers.
	 */
	@Override
	public dicomStudy initPlaneLayers(dicomStudy dsdose, ImageSliceViewer isv, LayerType type) {

		// test if dose is stored on 32 bits
		if (((Integer) (dsdose.getData().get(0)).getDicomHeader().getTlvValue(0x280101)).intValue() == 32) {
			// Bring all images down to 16 bits for windowing
			// When there are too many bits, scale all the images
			int shiftMax = 0;
			for (dicomImage doseImage : dsdose.getData()) {
				int max = NumberUtils.max(doseImage.getPixelsInt());
				// Bits needed for the largest pixel; a max of 0 gives log(0) = -infinity, so that
				// image adds no shift. Example: max 100000 needs 17 bits, giving a shift of 2 to
				// fit 15 bits.
				double nbBitMax = Math.ceil(Math.log(max) / Math.log(2));
				// shiftMax starts at 0, so data that already fits in 15 bits is passed on with a
				// shift of 0.
				shiftMax = Math.max(shiftMax, (int) (nbBitMax - 15));

			}
			TransformerDose32To16bits.getInstance().modifyTo16Bits(dsdose.getData(), shiftMax);
		}
		// The interpretation factor must be set before the norm value and the prescribed dose in
		// pixels are computed, since both divide or multiply by it.
		setInterpretationFactor(dsdose);
		dicomStudy mappedStudy = super.initPlaneLayers(dsdose, isv, type);
		// This needs the plane layers built by super.initPlaneLayers, because it looks up this
		// layer in each image and in getImageLayers().
		setInterpretedNormValue();
		mappedStudy.betterWindowing(null, null);
		// compute the prescribed dose
		DoseSummation doseSummation = DoseSummationFactory.getInstance().getDoseSummation(getStudyLayerList());
		doseSummationType = doseSummation.getDoseSummationType();
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Initializing prescribed dose using summation type: "
					+ (doseSummationType == null ? "basic" : doseSummationType));
		}
		prescribedDoseInGray = doseSummation.computePrescribedDose();

		// Conversion from percent to pixel
		double defaultMinPixel = thisLorratecApplication.getIntProperty("viewer.dose.minPercentDisplayedValue", 0);
		// A property value of 0 means no percentage is set, so the lowest pixel of the data is
		// used.
		if (Double.compare(defaultMinPixel, 0.) == 0) {
			setCurrentMinDoseDisplayed(minPixel);
		} else {
			setCurrentMinDoseDisplayed((int) Math.round(getPrescribedDoseInPixel() * defaultMinPixel / 100));
		}

		double defaultMaxPixel = thisLorratecApplication.getIntProperty("viewer.dose.maxPercentDisplayedValue",
				maxPixel);
		// A property value of -1 selects the data maximum. The default passed in is maxPixel
		// itself, which is read as a percentage unless it equals -1.
		if (Double.compare(defaultMaxPixel, -1.) == 0) {
			setCurrentMaxDoseDisplayed(maxPixel);
		} else {
			setCurrentMaxDoseDisplayed((int) Math.round(getPrescribedDoseInPixel() * defaultMaxPixel / 100));
		}
		return mappedStudy;

	}

	public float getDoseScalingFactor(dicomImage di) {
		Float doseFactor = (Float) di.getDicomHeader().getTlvValue(0x3004000E);
		if (doseFactor != null) {
			return doseFactor.floatValue();
		}
		// Without a dose grid scaling the pixels are taken as unscaled.
		return 1;
	}

	public Integer getCurrentMinDoseDisplayed() {
		return currentMinDoseDisplayed;
	}

	public Integer getCurrentMinDoseInPercentDisplayed() {
		// Conversion to prevent error when division by 0
		return getPrescribedDoseInPixel() <= 0 ? 0 : (int) Math.round(100.0 * getCurrentMinDoseDisplayed()
				/ getPrescribedDoseInPixel());
	}

	public void setCurrentMinDoseDisplayed(Integer currentMinDoseDisplayed) {
		this.currentMinDoseDisplayed = currentMinDoseDisplayed;
	}

	public Integer getCurrentMaxDoseDisplayed() {
		return currentMaxDoseDisplayed;
	}

	public Integer getCurrentMaxDoseInPercentDisplayed() {
		// Conversion to prevent error when division by 0
		return getPrescribedDoseInPixel() <= 0 ? 100 : (int) Math.round(100.0 * getCurrentMaxDoseDisplayed()
				/ getPrescribedDoseInPixel());
	}

	public void setCurrentMaxDoseDisplayed(Integer currentMaxDoseDisplayed) {
		// Values of zero or below are ignored, so the previous maximum is kept.
		if (currentMaxDoseDisplayed > 0) {
			this.currentMaxDoseDisplayed = currentMaxDoseDisplayed;
		}

	}

	/**
	 * Convert a pixel brute value to an effective pixel dose value: remove the pixels out of range.
	 * 
	 * @param pixel
	 * @return 0 if out of range, pixel otherwise.
	 */
	public int getPixelValue(int pixel) {
		int result;
		// Remove pixels out of range
		if (currentMinDoseDisplayed == 0 || currentMaxDoseDisplayed == 0
				|| !(getCurrentMinDoseDisplayed() > pixel || pixel > getCurrentMaxDoseDisplayed())) {
			result = pixel;
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * The prescribed dose in gray is converted as pixel.
	 * 
	 * @return The prescribed dose in pixel in the dose volume.
	 */
	public Integer getPrescribedDoseInPixel() {
		return getPixelValueFromUnit(prescribedDoseInGray);
	}

	/**
	 * The type of dose summation used to compute the prescribed dose.
	 * 
	 * @return The summation type used to compute the prescribed dose
	 */
	public DoseSummationType getPrescribedDoseType() {
		return doseSummationType;
	}

	public float getPrescribedDoseInGray() {
		return prescribedDoseInGray;
	}

}
